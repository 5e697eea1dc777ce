/*
 * Serializable holder for one game role's account, server and progress values. Each setter stores
 * its argument as given and each getter returns it, with no checks or conversions, so null strings
 * and zero ints pass through unchanged.
 */
package com.sydedex.sdk.bean;

import java.io.Serializable;

public class RoleInfo implements Serializable {

    /**
     * serializable id.
     */
    private static final long serialVersionUID = -8369514575122178343L;

    private String userNAME;

    /**
     * Server id is kept as an int while role id is a String, so callers supply the two kinds of id
     * in different types.
     */
    private int serverID;

    private String serverNAME;

    private String roleID;

    private String roleNAME;

    /**
     * Plain int with no range check; which values are accepted is left to the code that reads it.
     */
    private int dataType;

    private int roleLevel;

    /**
     * Stored as an int, so an amount is limited to the int range.
     */
    private int moneyNum;

    /**
     * Both times are kept as Strings and never parsed here, so whatever format the caller passes
     * is stored and returned unchanged.
     */
    private String roleCreateTime;

    private String roleLevelUpTime;

    /**
     * Unlike roleLevel, the VIP level is a String, so non-numeric values are accepted as well.
     */
    private String vipLevel;

    public String getUserNAME() {
        return userNAME;
    }

    public void setUserNAME(final String userNAME) {
        this.userNAME = userNAME;
    }

    public int getServerID() {
        return serverID;
    }

    public void setServerID(final int serverID) {
        this.serverID = serverID;
    }

    public String getServerNAME() {
        return serverNAME;
    }

    public void setServerNAME(final String serverNAME) {
        this.serverNAME = serverNAME;
    }

    public String getRoleID() {
        return roleID;
    }

    public void setRoleID(final String roleID) {
        this.roleID = roleID;
    }

    public String getRoleNAME() {
        return roleNAME;
    }

    public void setRoleNAME(final String roleNAME) {
        this.roleNAME = roleNAME;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(final int dataType) {
        this.dataType = dataType;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(final int roleLevel) {
        this.roleLevel = roleLevel;
    }

    public int getMoneyNum() {
        return moneyNum;
    }

    public void setMoneyNum(final int moneyNum) {
        this.moneyNum = moneyNum;
    }

    public String getRoleCreateTime() {
        return roleCreateTime;
    }

    public void setRoleCreateTime(final String roleCreateTime) {
        this.roleCreateTime = roleCreateTime;
    }

    public String getRoleLevelUpTime() {
        return roleLevelUpTime;
    }

    public void setRoleLevelUpTime(final String roleLevelUpTime) {
        this.roleLevelUpTime = roleLevelUpTime;
    }

    public String getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(final String vipLevel) {
        this.vipLevel = vipLevel;
    }

}
