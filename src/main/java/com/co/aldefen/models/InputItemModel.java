/*
 * Describes one input field of a form: its kind, labels, ordering, numeric limits, choice list,
 * unit and default value, mostly held as strings. The kind codes are String constants, so they are
 * compared to the String itemkind field with equals, not ==. Every string setter passes its
 * argument through Utils.nullToEmplty, while the two int setters store their argument directly.
 */
package com.co.aldefen.models;

import com.co.aldefen.utils.Utils;

public class InputItemModel {

    // 分類種別定図定数
    public static final String TEXT_MODE = "0";		//テキスト
    public static final String TEXT_MODE_MIC = "1";		//テキスト(マイク）
    public static final String NUMBER_MODE = "2";	//数字
    public static final String DATETIME_MODE = "3";  //日付時間
    public static final String SPINNER_MODE = "4";	//ドロップダウンリスト
    public static final String LIST_MODE = "5";	//リストボックス
    public static final String CHECKLIST_MODE = "6";	//チェックリスト
    public static final String ADDRESS_MODE = "7";	    //住所
    public static final String BLOCK_MODE = "8";	//ブロックテキスト
    public static final String LABEL_MODE = "9";	//見出し・ヘルプ
    /**
     * From TIME_MODE on the codes have two digits, so sorting these strings as text puts "10"
     * before "2".
     */
    public static final String TIME_MODE = "10";	//時刻
    public static final String ADDRESS_MODE2 = "11";	    //住所
    public static final String URL_MODE = "12";	    //URL

    //----------------------------------
    // プロパティテーブルのフィールド
    //----------------------------------
    private String id;
    private String itemkind;
    private String title;
    private String comment;
    private String orderno;
    private String datakind;
    /**
     * max, min and decimaldigits are held as text; nothing here parses them or checks that max is
     * at least min, so a caller has to convert them before comparing numbers.
     */
    private String max;
    private String min;
    private String decimaldigits;
    private String selectlist;
    private String selectno;
    private String unit;
    /**
     * def is never assigned by the constructor, so getDef returns null on a fresh model, while
     * every other string field starts with a value.
     */
    private String def;
    /**
     * blankcheck is also left out of the constructor and keeps Java's default of 0.
     */
    private int blankcheck;
    private int multiline;

    /**
     * multiline is set to 0 explicitly, blankcheck reaches the same 0 by default, and def stays
     * null.
     */
    public InputItemModel(){
        this.id = "";
        this.itemkind = "";
        this.title = "";
        this.comment = "";
        this.orderno = "";
        this.datakind = "";
        this.max = "";
        this.min = "";
        this.decimaldigits = "";
        this.selectlist = "";
        // selectno starts at "0" rather than empty, so a new model reports choice number 0 before
        // any setter runs.
        this.selectno = "0";
        this.unit = "";
        this.multiline = 0;
    }

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = Utils.nullToEmplty(id);
    }
    public String getItemkind() {
        return itemkind;
    }
    public void setItemkind(String itemkind){
        this.itemkind = Utils.nullToEmplty(itemkind);
    }

    public String getTitle() {
        return title;
    }
    public void setTitle(String title){
        this.title = Utils.nullToEmplty(title);
    }

    public String getComment() {
        return comment;
    }
    public void setComment(String comment){
        this.comment = Utils.nullToEmplty(comment);
    }

    public String getOrderno() {
        return orderno;
    }
    public void setOrderno(String orderno){
        this.orderno = Utils.nullToEmplty(orderno);
    }

    public String getDatakind() {
        return datakind;
    }
    public void setDatakind(String datakind){
        this.datakind = Utils.nullToEmplty(datakind);
    }

    public String getMax() {
        return max;
    }
    public void setMax(String max){
        this.max = Utils.nullToEmplty(max);
    }

    public String getMin() {
        return min;
    }
    public void setMin(String min){
        this.min = Utils.nullToEmplty(min);
    }

    public String getDecimaldigits() {
        return decimaldigits;
    }
    public void setDecimaldigits(String decimaldigits){
        this.decimaldigits = Utils.nullToEmplty(decimaldigits);
    }

    public String getSelectlist() {
        return selectlist;
    }
    public void setSelectlist(String selectlist){
        this.selectlist = Utils.nullToEmplty(selectlist);
    }

    public String getSelectno() {
        return selectno;
    }
    public void setSelectno(String selectno) {
        this.selectno = Utils.nullToEmplty(selectno);
    }

    public String getUnit() {
        return unit;
    }
    public void setUnit(String unit) {
        this.unit  = Utils.nullToEmplty(unit);
    }

    public String getDef() {
        return def;
    }

    public void setDef(String def) {
        this.def  = Utils.nullToEmplty(def);
    }

    public int getBlankcheck() {
        return blankcheck;
    }

    public void setBlankcheck(int blankcheck) {
        this.blankcheck  = blankcheck;
    }

    public int getMultiline() {
        return multiline;
    }

    public void setMultiline(int multiline) {
        this.multiline = multiline;
    }

}
