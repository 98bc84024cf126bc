/*
 * Holds the fields of one attribute certificate as plain values: issuer, holder, start and end
 * date strings, serial number, a two-dimensional array of role content and a revocation flag. Each
 * field has a setter and getter with no checks, and every reference field stays null until it is
 * set.
 */
package com.talvevo.attr;

public class GAACInfo {

    //属性证书的颁发者
    private String gaACIssuer = null;
    //属性证书的持有者
    private String gaACHolder = null;


    //属性证书的生效日期
    private String gaACStartDate = null;
    //属性证书的终止日期
    private String gaACEndDate = null;
    //属性证书的序列号
    private String gaACSerialNumber = null;

    //证书的内容
    private String[][] gaACRoles = null;

    //证书是否吊销
    private boolean gaACRevoke = false;

    /**
     * Keeps the caller's array itself, so later changes the caller makes to it show through
     * getGAACRoles.
     */
    public void setGAACRoles(String[][] gaACRoles) {
        this.gaACRoles = gaACRoles;
    }

    public String[][] getGAACRoles() {
        return gaACRoles;
    }

    public void setGAACStartDate(String gaACStartDate) {
        this.gaACStartDate = gaACStartDate;
    }

    public String getGAACStartDate() {
        return gaACStartDate;
    }

    public void setGAACEndDate(String gaACEndDate) {
        this.gaACEndDate = gaACEndDate;
    }

    public String getGAACEndDate() {
        return gaACEndDate;
    }

    public void setGAACIssuer(String gaACIssuer) {
        this.gaACIssuer = gaACIssuer;
    }

    public String getGAACIssuer() {
        return gaACIssuer;
    }

    public void setGAACHolder(String gaACHolder) {
        this.gaACHolder = gaACHolder;
    }

    public String getGAACHolder() {
        return gaACHolder;
    }

    public void setGAACSerialNumber(String gaACSerialNumber) {
        this.gaACSerialNumber = gaACSerialNumber;
    }

    public String getGAACSerialNumber() {
        return gaACSerialNumber;
    }

    public void setGAACRevoke(boolean gaACRevoke) {
        this.gaACRevoke = gaACRevoke;
    }

    /**
     * Reports false until setGAACRevoke(true) is called.
     */
    public boolean getGAACRevoke() {
        return gaACRevoke;
    }
}
