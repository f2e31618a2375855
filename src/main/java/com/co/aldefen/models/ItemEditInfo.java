/*
 * Plain holder of an item's editable values in public fields, with no methods. The constructor
 * sets the strings to empty, Lat and Lon to fixed nonzero values and Alt to zero; selectedDataKind
 * is not assigned and stays 0.
 */
package com.co.aldefen.models;

public class ItemEditInfo {

    public String mode;
    public String id;
    public String title;
    public String keyword;
    public float Lat;
    public float Lon;
    public float Alt;
    public String datetime;
    public String updatetime;
    public String comment;
    public int selectedDataKind;
    public String createUser;
    public String createUserId;
    public String editUser;
    public String editUserId;

    public ItemEditInfo(){
        this.mode = "";
        this.id = "";
        this.title = "";
        this.keyword = "";
        this.comment = "";
        this.Lat = 33.582085f;
        this.Lon = 130.40192f;
        this.Alt = 0.0f;
        this.datetime = "";
        this.updatetime = "";
        this.createUser = "";
        this.createUserId = "";
        this.editUser = "";
        this.editUserId = "";
    }
}
