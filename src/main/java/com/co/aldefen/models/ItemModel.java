/*
 * Mutable item record that implements Serializable, so the whole object, attached file list
 * included, can pass through Java serialization. id and sid are Strings that start at "0", other
 * strings start empty and numbers start at zero. Most string setters run their argument through
 * Utils.nullToEmplty, but setCreateUser, setEditUser and setEditUserId store it unchanged.
 * fileInfoList is a public ArrayList of SerializableFileInfo created by the constructor, and
 * callers fill it directly because there is no setter for it.
 */
package com.co.aldefen.models;

import com.co.aldefen.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;

public class ItemModel implements Serializable{
    /**
     * The version is fixed at 1; changing it makes Java reject previously serialized instances
     * with InvalidClassException when they are read back.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * sid is a String here but an int in DBItem, so moving a value between the two classes needs
     * parsing or formatting.
     */
    private String sid;
    private String mode;
    private String sendid;
    private String fileType;
    private String filename;
    private String fileSize;
    private String datetime;
    /**
     * datetimeV is a second date-time string beside datetime; each is set on its own, and neither
     * is derived from the other here.
     */
    private String datetimeV;
    private String setdatetime;
    private String updatetime;
    private String title;
    private String comment;
    private String keyword;
    private float latitude;
    private float longitude;
    private float altitude;
    private float ortx;
    private float orty;
    private float ortz;
    private String address;
    private String createloginid;
    private String entyloginid;
    private String createuserid;
    /**
     * itemKind starts at 0 here, whereas SerializableItem starts its itemKind at -1.
     */
    private int itemKind;
    private int itemid;
    /**
     * orderno is an int here, while InputItemModel and KindModel keep their orderno as a String.
     */
    private int orderno;
    private String ac;
    private String createUser;
    private String editUser;
    private String editUserId;

    // ファイル表示用
    public ArrayList<SerializableFileInfo> fileInfoList;

    /**
     * Each instance gets its own new fileInfoList, so two items share a list only if a caller
     * assigns the same list to both.
     */
    public ItemModel() {
        this.id = "0";
        this.sid = "0";
        this.mode = "";
        this.sendid = "";
        this.fileType = "";
        this.filename = "";
        this.fileSize = "";
        this.datetime = "";
        this.datetimeV = "";
        this.setdatetime = "";
        this.updatetime = "";
        this.title = "";
        this.comment = "";
        this.keyword = "";
        this.latitude = 0;
        this.longitude = 0;
        this.altitude = 0;
        this.ortx = 0;
        this.orty = 0;
        this.ortz = 0;
        this.address = "";
        this.createloginid = "";
        this.entyloginid = "";
        this.createuserid = "";
        this.itemKind = 0;
        this.itemid = 0;
        this.orderno = 0;
        this.ac = "";
        this.createUser = "";
        this.editUser = "";
        this.editUserId = "";

        // The list starts empty; because the field is public, callers can also replace it
        // outright.
        fileInfoList = new ArrayList<SerializableFileInfo>();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        // A null id passed here goes to Utils.nullToEmplty and does not fall back to the "0" the
        // constructor set.
        this.id = Utils.nullToEmplty(id);
    }

    public String getSid() {
        return this.sid;
    }

    public void setSid(String sid) {
        // sid follows the same rule as id: the stored value comes from Utils.nullToEmplty, not
        // from the "0" starting value.
        this.sid = Utils.nullToEmplty(sid);
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = Utils.nullToEmplty(mode);
    }

    public String getSendid() {
        return sendid;
    }

    public void setSendid(String sendid) {
        this.sendid = Utils.nullToEmplty(sendid);
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = Utils.nullToEmplty(fileType);
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = Utils.nullToEmplty(filename);
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = Utils.nullToEmplty(fileSize);
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = Utils.nullToEmplty(datetime);
    }

    public String getDatetimeV() {
        return datetimeV;
    }

    public void setDatetimeV(String datetimeV) {
        this.datetimeV = Utils.nullToEmplty(datetimeV);
    }

    public String getSetdatetime() {
        return setdatetime;
    }

    public void setSetdatetime(String setdatetime) {
        this.setdatetime = Utils.nullToEmplty(setdatetime);
    }

    public String getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = Utils.nullToEmplty(updatetime);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = Utils.nullToEmplty(title);
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = Utils.nullToEmplty(comment);
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = Utils.nullToEmplty(keyword);
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        // The float is stored unchanged, with no range check.
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public float getAltitude() {
        return altitude;
    }

    public void setAltitude(float altitude) {
        this.altitude = altitude;
    }

    public float getOrtx() {
        return ortx;
    }

    public void setOrtx(float ortx) {
        this.ortx = ortx;
    }

    public float getOrty() {
        return orty;
    }

    public void setOrty(float orty) {
        this.orty = orty;
    }

    public float getOrtz() {
        return ortz;
    }

    public void setOrtz(float ortz) {
        this.ortz = ortz;
    }

    /**
     * @return the address
     */
    public String getAddress() {
        return address;
    }

    /**
     * @param address
     *            the address to set
     */
    public void setAddress(String address) {
        // The address passes through Utils.nullToEmplty like the other text setters.
        this.address = Utils.nullToEmplty(address);
    }

    /**
     * @return the createloginid
     */
    public String getCreateloginid() {
        return createloginid;
    }

    /**
     * @param createloginid
     *            the createloginid to set
     */
    public void setCreateloginid(String createloginid) {
        this.createloginid = Utils.nullToEmplty(createloginid);
    }

    /**
     * @return the entyloginid
     */
    public String getEntyloginid() {
        return entyloginid;
    }

    /**
     * @param entyloginid
     *            the entyloginid to set
     */
    public void setEntyloginid(String entyloginid) {
        this.entyloginid = Utils.nullToEmplty(entyloginid);
    }

    public void setCreateuserid(String createuserid) {
        this.createuserid = Utils.nullToEmplty(createuserid);
    }

    public String getCreateuserid() {
        return this.createuserid;
    }

    /**
     * @return the itemKind
     */
    public int getItemKind() {
        return itemKind;
    }

    /**
     * @param itemKind
     *            the itemKind to set
     */
    public void setItemKind(int itemKind) {
        this.itemKind = itemKind;
    }

    /**
     * @return the itemid
     */
    public int getItemid() {
        return itemid;
    }

    /**
     * @param itemid
     *            the itemid to set
     */
    public void setItemid(int itemid) {

        this.itemid = itemid;
    }

    /**
     * @return the orderno
     */
    public int getOrderno() {
        return orderno;
    }

    /**
     * @param orderno
     *            the orderno to set
     */
    public void setOrderno(int orderno) {
        this.orderno = orderno;
    }

    public String getAc() {
        return ac;
    }

    public void setAc(String ac) {
        // Here ac goes through Utils.nullToEmplty, unlike DBItem's setAc, which stores its
        // argument as given.
        this.ac = Utils.nullToEmplty(ac);
    }

    /**
     * @return the createUser
     */
    public String getCreateUser() {
        return createUser;
    }

    /**
     * @param createUser the createUser to set
     */
    public void setCreateUser(String createUser) {
        // Stored as given, so a null argument replaces the empty string the constructor set.
        this.createUser = createUser;
    }

    /**
     * @return the editUser
     */
    public String getEditUser() {
        return editUser;
    }

    /**
     * @param editUser the editUser to set
     */
    public void setEditUser(String editUser) {
        // The edit user name is assigned directly, without Utils.nullToEmplty.
        this.editUser = editUser;
    }

    /**
     * @return the editUserId
     */
    public String getEditUserId() {
        return editUserId;
    }

    /**
     * @param editUserId the editUserId to set
     */
    public void setEditUserId(String editUserId) {
        // The edit user id is assigned directly as well; a null stays null.
        this.editUserId = editUserId;
    }
}
