/*
 * Serializable bundle of one item's values in public fields: location, acceleration and
 * orientation readings, text, user ids and names, and a list of SerializableFileInfo entries. The
 * constructor gives every field a starting value except fileSize, which keeps Java's default of 0.
 */
package com.co.aldefen.models;

import java.io.Serializable;
import java.util.ArrayList;

public class SerializableItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String itemid;
    public String sid;
    public String sendId;
    public String mode;
    public boolean mapviewflg;
    public boolean readmode;
    public String createuserid;
    public String createUser;
    public String edituserid;
    public String editUser;
    public String fileName;
    public boolean addExistsFile;
    public String filetype;
    public int fileSize;
    public float latitude;
    public float longitude;
    public float altitude;
    public float acceleration1;
    public float acceleration2;
    public float acceleration3;
    public float orientation1;
    public float orientation2;
    public float orientation3;
    public String title;
    public String comment;
    public String keyword;
    public String datetime;
    public String updatetime;
    public int itemKind;
    public String ac;
    // ファイル情報
    public ArrayList<SerializableFileInfo> fileInfoList;

    public SerializableItem() {
        this.itemid = "0";
        this.sid = "0";
        // sendId starts at "0" here, while the sendid strings in DBItem and ItemModel start empty.
        this.sendId = "0";
        this.mode = "";
        this.mapviewflg = false;
        this.readmode = false;
        this.createuserid = "";
        this.createUser = "";
        this.edituserid = "";
        this.editUser = "";
        this.fileName = "";
        this.addExistsFile = false;
        this.filetype = "";
        // Latitude and longitude start at fixed nonzero values, which are not the same ones
        // ItemEditInfo uses.
        this.latitude = 35.68138f;
        this.longitude = 139.76608f;
        this.altitude = 0.0f;
        this.acceleration1 = 0.0f;
        this.acceleration2 = 0.0f;
        this.acceleration3 = 0.0f;
        this.orientation1 = 0.0f;
        this.orientation2 = 0.0f;
        this.orientation3 = 0.0f;
        this.title = "";
        this.comment = "";
        this.keyword = "";
        this.datetime = "";
        this.updatetime = "";
        // itemKind starts at -1, unlike the 0 that ItemModel and DBItem use, so a kind that was
        // never assigned can be told apart from kind 0.
        this.itemKind = -1;
        this.ac = "";
        // Each item gets a new list, and since ArrayList and SerializableFileInfo are both
        // Serializable, the file entries are written out with the item.
        fileInfoList = new ArrayList<SerializableFileInfo>();
    }
}
