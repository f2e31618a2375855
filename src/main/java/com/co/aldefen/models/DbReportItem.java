/*
 * Carries one report entry, which links a login number and an item number to a report type,
 * contents, a date-time string and a URI string. The constructor sets the ints to zero and the
 * strings to empty. Every setter stores its argument unchanged, so a null string passed in is kept
 * and returned by the matching getter.
 */
package com.co.aldefen.models;

public class DbReportItem {
    private int id;
    private int loginid;
    private int itemid;
    private String reporttype;
    private String reportcontents;
    private String reportdatetime;
    private String afteruri;

    /**
     * These starting values make a new report read as zeros and empty text until its fields are
     * filled.
     */
    public DbReportItem(){
        this.id = 0;
        this.loginid = 0;
        this.itemid = 0;
        this.reporttype = "";
        this.reportcontents = "";
        this.reportdatetime = "";
        this.afteruri = "";
    }

    public void setId(int id){
        this.id = id;
    }
    public int getId(){
        return id;
    }

    public void setLoginid(int loginid){
        this.loginid = loginid;
    }
    public int getLoginid(){
        return loginid;
    }

    public void setItemid(int itemid){
        this.itemid = itemid;
    }
    public int getItemid(){
        return itemid;
    }

    public void setReporttype(String reporttype){
        this.reporttype = reporttype;
    }
    public String getReporttype(){
        return reporttype;
    }

    public void setReportcontents(String reportcontents){
        this.reportcontents = reportcontents;
    }
    public String getReportcontents(){
        return reportcontents;
    }

    public void setReportdatetime(String reportdatetime){
        this.reportdatetime = reportdatetime;
    }
    public String getReportdatetime(){
        return reportdatetime;
    }

    public void setAfteruri(String afteruri){
        this.afteruri = afteruri;
    }
    public String getAfteruri(){
        return afteruri;
    }
}
