/*
 * Holds one category entry for display: its id, title, order number, file name and update time as
 * strings, plus an icon, a checked state and a tag that can hold any object. The constructor fills
 * the five strings with empty values and sets titleLabelName through its setter; icon and tag
 * start null and isChecked starts false. The id, title, order, file name and update time setters
 * go through Utils.nullToEmplty, while the title label, icon, checked and tag setters store their
 * argument as is.
 */
package com.co.aldefen.models;

import android.graphics.drawable.Drawable;

import com.co.aldefen.utils.Utils;

import java.io.Serializable;

public class KindModel implements Serializable {

    private static final long serialVersionUID = -3241461639850193437L;
    private String kindid;
    private String title;
    private String orderno;
    private String filename;
    private String updateTime;
    private String titleLabelName;
    private Drawable icon;
    private boolean isChecked;
    /**
     * getTag returns the stored object as a plain Object, so callers cast it back to whatever type
     * they stored.
     */
    private Object tag;

    public KindModel() {
        this.kindid = "";
        this.title = "";
        this.orderno = "";
        this.filename = "";
        this.updateTime = "";

        // The setter stores the empty string directly, because setTitleLabelName does not call
        // Utils.nullToEmplty.
        setTitleLabelName("");
    }

    public String getKindId() {
        return kindid;
    }

    public void setKindId(String kindId) {
        this.kindid = Utils.nullToEmplty(kindId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = Utils.nullToEmplty(title);
    }

    public String getOrderno() {
        return orderno;
    }

    public void setOrderno(String orderno) {
        this.orderno = Utils.nullToEmplty(orderno);
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = Utils.nullToEmplty(filename);
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = Utils.nullToEmplty(updateTime);
    }

    public String getTitleLabelName() {
        return titleLabelName;
    }

    public void setTitleLabelName(String titleLabelName) {
        this.titleLabelName = titleLabelName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

}
