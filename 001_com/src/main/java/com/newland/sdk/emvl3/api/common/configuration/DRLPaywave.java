/*
 * Holds one DRL entry keyed by an application ID, with a limit-exist marker and three limits.
 * toByteArray packs it through StructUtils in the order of the Limit list. Setters store the
 * caller's arrays without copying them.
 */
package com.newland.sdk.emvl3.api.common.configuration;

import com.newland.sdk.emvl3.api.common.util.StructUtils;

import java.util.ArrayList;

public class DRLPaywave {
    private byte[] applicationID;
    private byte limitExist;

    private byte[] clTransLimit;
    private byte[] clFloorLimit;
    private byte[] clCvmLimit;

    public byte[] getApplicationID() {
        return applicationID;
    }

    public void setApplicationID(byte[] applicationID) {
        this.applicationID = applicationID;
    }

    /**
     * Widens the byte with sign extension, so a stored 0x80 reads back as -128.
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

    public void setClTransLimit(byte[] clTransLimit) {
        this.clTransLimit = clTransLimit;
    }

    public byte[] getClCvmLimit() {
        return clCvmLimit;
    }

    public void setClCvmLimit(byte[] clCvmLimit) {
        this.clCvmLimit = clCvmLimit;
    }

    public byte[] getClFloorLimit() {
        return clFloorLimit;
    }

    public void setClFloorLimit(byte[] clFloorLimit) {
        this.clFloorLimit = clFloorLimit;
    }

    public byte[] toByteArray(){
        ArrayList<StructUtils.Limit> limits = new ArrayList<StructUtils.Limit>();
        // applicationID takes 16 bytes in the record, and each limit takes 6. The strings must
        // stay equal to the field names of this class.
        limits.add(new StructUtils.Limit("applicationID",16,1));
        limits.add(new StructUtils.Limit("limitExist"));
        limits.add(new StructUtils.Limit("clTransLimit", 6));
        limits.add(new StructUtils.Limit("clFloorLimit", 6));
        limits.add(new StructUtils.Limit("clCvmLimit", 6));
        return StructUtils.toByteArray(DRLPaywave.class, this,limits,false);
    }
}
