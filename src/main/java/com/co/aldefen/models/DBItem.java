/*
 * Holds one item record as private fields with paired getters and setters, plus a public Bitmap.
 * No setter reads or changes any other field, so the methods can be called in any order. The
 * constructor gives every field a starting value: zero for numbers, an empty string for text and
 * null for Image. Most string setters pass their argument through Utils.nullToEmplty before
 * storing it, while setAc, setCreateuser, setEdituserid and setEdituser store the argument
 * unchanged.
 */
package com.co.aldefen.models;

import android.graphics.Bitmap;

import com.co.aldefen.utils.Utils;

public class DBItem {

    /**
     * id and sid are ints here, whereas ItemModel keeps its id and sid as Strings, so copying
     * between the two classes needs a conversion in each direction.
     */
    private int id;
    private int sid;
    private String mode;
    private String sendid;
    private String fileType;
    private String filename;
    private String fileSize;
    private String datetime;
    private String setdatetime;
    private String updatetime;
    private String title;
    private String comment;
    private String keyword;
    /**
     * Latitude, longitude and altitude start at 0 and their setters store any float without a
     * range check, so a stored 0 looks the same as a coordinate that was never set.
     */
    private float latitude;
    private float longitude;
    private float altitude;
    /**
     * The three orientation components are set and read one by one; nothing in this class keeps
     * them consistent with each other.
     */
    private float ortx;
    private float orty;
    private float ortz;
    /**
     * Image is public and is also exposed through getImage and setImage, so code can read or
     * replace the bitmap either way; this class is not Serializable, unlike ItemModel.
     */
    public Bitmap Image;
    private String address;
    private String createloginid;
    private String entyloginid;
    private String createuserid;
    private String createuser;
    private String edituserid;
    private String edituser;
    private String tempfilename;
    private int itemKind;
    private int itemid;
    private int orederno;
    /**
     * nofileflag is an int, and its setter accepts any value; nothing here limits it to 0 and 1.
     */
    private int nofileflag;
    private String ac;

    /**
     * Every field is assigned explicitly, so a fresh instance returns an empty string, not null,
     * from each string getter until one of the setters that skip Utils.nullToEmplty stores a null.
     */
    public DBItem(){
        this.id = 0;
        this.sid = 0;
        this.mode = "";
        this.sendid = "";
        this.fileType = "";
        this.filename = "";
        this.fileSize = "";
        this.datetime = "";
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
        this.Image = null;
        this.address = "";
        this.createloginid = "";
        this.entyloginid = "";
        this.createuserid = "";
        this.createuser = "";
        this.edituserid = "";
        this.edituser = "";
        this.tempfilename = "";
        this.itemKind = 0;
        this.itemid = 0;
        this.orederno = 0;
        this.nofileflag = 0;
        this.ac = "";
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSid() {
        return this.sid;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        // Mode is stored only in the form returned by Utils.nullToEmplty, the same path that most
        // of the string setters below follow.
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

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = Utils.nullToEmplty(fileSize);
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = Utils.nullToEmplty(filename);
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = Utils.nullToEmplty(datetime);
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

    public Bitmap getImage() {
        return Image;
    }

    public void setImage(Bitmap image) {
        // Only the reference is stored, so this item and the caller share one Bitmap object, and a
        // later change to that bitmap is seen through getImage.
        Image = image;
    }

    /**
     * @return the address
     */
    public String getAddress() {
        return address;
    }

    /**
     * @param address the address to set
     */
    public void setAddress(String address) {
        // Address goes through Utils.nullToEmplty, like the other string setters in the
        // javadoc-style block.
        this.address = Utils.nullToEmplty(address);
    }

    /**
     * @return the createloginid
     */
    public String getCreateloginid() {
        return createloginid;
    }

    /**
     * @param createloginid the createloginid to set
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
     * @param entyloginid the entyloginid to set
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

    public void setTempfilename(String tempfilename) {
        // The temporary file name is kept separately from filename; the two setters never touch
        // each other's field.
        this.tempfilename = Utils.nullToEmplty(tempfilename);
    }

    public String getTempfilename() {
        return this.tempfilename;
    }

    /**
     * @return the itemKind
     */
    public int getItemKind() {
        return itemKind;
    }

    /**
     * @param itemKind the itemKind to set
     */
    public void setItemKind(int itemKind) {
        this.itemKind = itemKind;
    }

    /**
     * @return the orederno
     */
    public int getOrederno() {
        return orederno;
    }

    /**
     * @param orederno the orederno to set
     */
    public void setOrederno(int orederno) {
        this.orederno = orederno;
    }

    /**
     * @return the itemid
     */
    public int getItemid() {
        return itemid;
    }

    /**
     * @param itemid the itemid to set
     */
    public void setItemid(int itemid) {
        this.itemid = itemid;
    }

    public int getNofileflag() {
        return nofileflag;
    }

    public void setNofileflag(int nofileflag) {
        // Any int is stored as given.
        this.nofileflag = nofileflag;
    }

    public String getAc() {
        return ac;
    }

    public void setAc(String ac) {
        // Unlike most string setters here, ac is stored exactly as passed, so a null argument is
        // kept and getAc returns it, even though the constructor starts the field at empty;
        // ItemModel's setAc does use Utils.nullToEmplty.
        this.ac = ac;
    }

    /**
     * @param createuser the createuser to set
     */
    public void setCreateuser(String createuser) {
        // Stored as given, without Utils.nullToEmplty, so a null replaces the empty string the
        // constructor set.
        this.createuser = createuser;
    }

    /**
     * @return the createuser
     */
    public String getCreateuser() {
        return createuser;
    }
    /**
     * @param editUserid  set
     */
    public void setEdituserid(String editUserid) {
        // The edit user id is assigned directly; a null argument stays null.
        this.edituserid = editUserid;
    }

    /**
     * @return the editUserId
     */
    public String getEdituserid() {
        return edituserid;
    }

    /**
     * @param editUser the editUser to set
     */
    public void setEdituser(String editUser) {
        // The edit user name is assigned directly, the same as setCreateuser.
        this.edituser = editUser;
    }

    /**
     * @return the editUser
     */
    public String getEdituser() {
        return edituser;
    }

}
