/*
 * Holds one DRL entry for the Amex Express path: an on/off flag, an id, a limit-exist marker,
 * three limits and reserved bytes. toByteArray packs these into a byte record through StructUtils.
 * The order of the Limit list sets the order of the fields in that record.
 */
package com.newland.sdk.emvl3.api.common.configuration;

import com.newland.sdk.emvl3.api.common.util.StructUtils;

import java.util.ArrayList;

public class DRLAmexExpress {

    /**
     *  0x00：DRL功能关
     *  0x01：DRL功能开
     */
    private byte drlEnable;
    private byte drlID;
    private byte limitExist;

    private byte[] clTransLimit;
    private byte[] clFloorLimit;
    private byte[] clCvmLimit;
    private byte[] reserve;

    public byte getDrlEnable() {
        return drlEnable;
    }

    public void setDrlEnable(byte drlEnable) {
        this.drlEnable = drlEnable;
    }

    public byte getDrlID() {
        return drlID;
    }

    public void setDrlID(byte drlID) {
        this.drlID = drlID;
    }

    /**
     * Widens the stored byte with sign extension, so a stored 0xFF reads back as -1.
     */
    public int getLimitExist() {
        return limitExist;
    }

    public void setLimitExist(byte limitExist) {
        this.limitExist = limitExist;
    }

    public byte[] getClTransLimit() {
        return clTransLimit;
    }

    /**
     * Keeps the caller's array itself, so later changes to that array show up in toByteArray. The
     * same holds for the other array setters.
     */
    public void setClTransLimit(byte[] clTransLimit) {
        this.clTransLimit = clTransLimit;
    }

    public byte[] getClFloorLimit() {
        return clFloorLimit;
    }

    public void setClFloorLimit(byte[] clFloorLimit) {
        this.clFloorLimit = clFloorLimit;
    }

    public byte[] getClCvmLimit() {
        return clCvmLimit;
    }

    public void setClCvmLimit(byte[] clCvmLimit) {
        this.clCvmLimit = clCvmLimit;
    }

    public byte[] getReserve() {
        return reserve;
    }

    public void setReserve(byte[] reserve) {
        this.reserve = reserve;
    }

    /**
     * Each string repeats a field name of this class, so renaming a field means changing the
     * matching string too. The number gives an array's byte length in the record: 6 for each limit
     * and 3 for reserve.
     */
    public byte[] toByteArray() {
        ArrayList<StructUtils.Limit> limits = new ArrayList<StructUtils.Limit>();
        limits.add(new StructUtils.Limit("drlEnable"));//（byte）
        limits.add(new StructUtils.Limit("drlID"));//（byte）

        limits.add(new StructUtils.Limit("limitExist"));
        limits.add(new StructUtils.Limit("clTransLimit", 6));
        limits.add(new StructUtils.Limit("clFloorLimit", 6));
        limits.add(new StructUtils.Limit("clCvmLimit", 6));
        limits.add(new StructUtils.Limit("reserve", 3));
        return StructUtils.toByteArray(DRLAmexExpress.class, this, limits, false);
    }

}
