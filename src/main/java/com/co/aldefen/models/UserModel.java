/*
 * Mutable holder for the logged-in user's identifiers, credentials, admin and mode values, plus
 * one boolean flag. It is filled through setters and read back through getters. Every string
 * setter stores the result of the same helper applied to its argument, not the argument itself.
 */
package com.co.aldefen.models;

import com.co.aldefen.utils.Utils;

/**
 * ログインユーザ情報
 */
public class UserModel {

    private String id;
    private String loginid;
    private String account;
    private String password;
    private String admin;
    private String userName;
    private String mode;
    /**
     * This is the only field that is not a String. A new instance has it false, and it gets no
     * normalisation.
     */
    private boolean isAnalyticsXML;

    /**
     * Every String starts as "", and the setters store null as "", so callers may compare
     * getAdmin() and the others without a null check.
     */
    public UserModel() {
        this.id = "";
        this.loginid = "";
        this.account = "";
        this.password = "";
        this.admin = "";
        this.userName = "";
        this.mode = "";
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = Utils.nullToEmplty(id);
    }

    public String getLoginid() {
        return loginid;
    }

    public void setLoginid(String loginid) {
        this.loginid = Utils.nullToEmplty(loginid);
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = Utils.nullToEmplty(account);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = Utils.nullToEmplty(password);
    }

    public String getAdmin() {
        return admin;
    }

    public void setAdmin(String admin) {
        this.admin = Utils.nullToEmplty(admin);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = Utils.nullToEmplty(userName);
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = Utils.nullToEmplty(mode);
    }

    public boolean isAnalyticsXML() {
        return isAnalyticsXML;
    }

    /**
     * Unlike the string setters, this assigns the value as given.
     */
    public void setAnalyticsXML(boolean isAnalyticsXML) {
        this.isAnalyticsXML = isAnalyticsXML;
    }

}
