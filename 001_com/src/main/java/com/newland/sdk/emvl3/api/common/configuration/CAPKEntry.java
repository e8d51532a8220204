package com.newland.sdk.emvl3.api.common.configuration;

/**
 * A CA public key, identified by RID and index. moduleLen is the used length of modulus, filled
 * in by the store.
 */
public class CAPKEntry {
    private byte[] rid;
    private int index;
    private byte[] modulus;
    private int moduleLen;
    private byte[] exponent;
    private byte[] hash;
    private byte[] expiredDate;
    private byte algorithmIndicator;
    private byte hashAlgorithm;

    public byte[] getRID() {
        return rid;
    }

    public void setRID(byte[] rid) {
        this.rid = rid;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public byte[] getModulus() {
        return modulus;
    }

    public void setModulus(byte[] modulus) {
        this.modulus = modulus;
    }

    public int getModuleLen() {
        return moduleLen;
    }

    public byte[] getExponent() {
        return exponent;
    }

    public void setExponent(byte[] exponent) {
        this.exponent = exponent;
    }

    public byte[] getHash() {
        return hash;
    }

    public void setHash(byte[] hash) {
        this.hash = hash;
    }

    public byte[] getExpiredDate() {
        return expiredDate;
    }

    public void setExpiredDate(byte[] expiredDate) {
        this.expiredDate = expiredDate;
    }

    public byte getAlgorithmIndicator() {
        return algorithmIndicator;
    }

    public void setAlgorithmIndicator(byte algorithmIndicator) {
        this.algorithmIndicator = algorithmIndicator;
    }

    public byte getHashAlgorithm() {
        return hashAlgorithm;
    }

    public void setHashAlgorithm(byte hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }
}
