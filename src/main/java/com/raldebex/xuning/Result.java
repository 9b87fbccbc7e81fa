/*
 * Database row for one soil reading, stored through LitePal's base class. Every measured value is
 * kept as the text shown on screen, not as a number, so nothing here parses or checks units. The
 * export later adds units to these strings.
 */
package com.raldebex.xuning;

import org.litepal.crud.LitePalSupport;

/**
 * One saved reading, stored by LitePal and exported by MainActivity.outputData.
 */
public class Result extends LitePalSupport {

    /**
     * Assigned by LitePal when the row is saved and has no setter; the export writes it as the
     * sheet's first column, as a number.
     */
    private long id;
    private String time;
    /**
     * The user's description from the save dialog; the tests expect "-" here when the box was left
     * empty.
     */
    private String des;
    private String temp;
    private String water;
    private String elect;
    private String ph;
    private String n;
    private String p;
    private String k;
    private String salt;

    public long getId() {
        return id;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public String getTemp() {
        return temp;
    }

    public void setTemp(String temp) {
        this.temp = temp;
    }

    public String getWater() {
        return water;
    }

    public void setWater(String water) {
        this.water = water;
    }

    public String getElect() {
        return elect;
    }

    public void setElect(String elect) {
        this.elect = elect;
    }

    public String getPh() {
        return ph;
    }

    public void setPh(String ph) {
        this.ph = ph;
    }

    public String getN() {
        return n;
    }

    public void setN(String n) {
        this.n = n;
    }

    public String getP() {
        return p;
    }

    public void setP(String p) {
        this.p = p;
    }

    public String getK() {
        return k;
    }

    public void setK(String k) {
        this.k = k;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }
}
