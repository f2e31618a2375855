/*
 * Serializable record for one attached file, with public fields for its identifiers, name, type,
 * size, times, title and owning item number. It also carries delFlg, addFlg and updateFlg marks
 * and the orderNo that FileInfoComparator sorts by. The constructor sets the strings to empty and
 * the flags to false, and fileSize, itemid and orderNo keep Java's default of 0.
 */
package com.co.aldefen.models;

import java.io.Serializable;

public class SerializableFileInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * ファイル情報を保有するクラス
     */
        public String id;
        public String sid;
        public String fileName;
        public String fileType;
        public int fileSize;
        public String dateTime;
        public String setDateTime;
        public String upDateTime;
        public String title;
        public int itemid;
        public SerializableFileInfo() {
            this.id = "";
            this.sid = "";
            this.fileName = "";
            this.fileType = "";
            this.dateTime = "";
            this.setDateTime = "";
            this.upDateTime = "";
            this.title = "";
            this.delFlg = false;
            this.addFlg = false;
            this.updateFlg = false;
            this.sendid = "";
        }
        public boolean delFlg;
        public boolean addFlg;
        public boolean updateFlg;
        public String sendid;
        public int  orderNo;
}
