/*
 * Plain holder for one side-menu row. The caller fills in the title, icon and id, and
 * MainActivity.onSelected switches on that id to decide what the row does.
 */
package com.co.aldefen.models;

import android.graphics.drawable.Drawable;

/**
 * サイドメニューの1行
 */
public class SideMenuModel {

    private String title;
    /**
     * Stays 0 until setId is called.
     */
    private int id;
    private Drawable icon;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

}
