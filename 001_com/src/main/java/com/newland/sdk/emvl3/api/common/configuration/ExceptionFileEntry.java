/*
 * Holds one exception-file entry: a PAN in a fixed 19-byte buffer with its used length, a sequence
 * number, and 4 reserved bytes. The setters copy into the preallocated buffers instead of
 * replacing them. Bytes past the end of shorter input keep their earlier values.
 */
package com.newland.sdk.emvl3.api.common.configuration;

import com.newland.sdk.emvl3.api.common.util.LoggerUtils;

public class ExceptionFileEntry {

    private byte[] pan = new byte[19];
    private int panLen;
    private int panSN;
    private byte[] rfu = new byte[4];

    public byte[] getPan() {
        return pan;
    }

    public void setPan(byte[] pan) {
        // Null input or input over 19 bytes is only logged, and the stored PAN stays unchanged.
        if (pan != null && pan.length <= 19) {
            System.arraycopy(pan, 0, this.pan, 0, pan.length);
        } else {
            LoggerUtils.w("setPan wrong length: " + pan);
        }
    }

    public int getPanLen() {
        return panLen;
    }

    public void setPanLen(int panLen) {
        // A length over 19 is logged and ignored, and panLen keeps its old value.
        if (panLen > pan.length) {
            LoggerUtils.w("setPanLen wrong length: " + pan);
        } else {
            this.panLen = panLen;
        }
    }

    public int getPanSN() {
        return panSN;
    }

    public void setPanSN(int panSN) {
        this.panSN = panSN;
    }

    public byte[] getRfu() {
        return rfu;
    }

    public void setRfu(byte[] rfu) {
        // Null input or input over 4 bytes is dropped without a log.
        if (rfu != null && rfu.length <= 4) {
            System.arraycopy(rfu, 0, this.rfu, 0, rfu.length);
        }
    }

    /**
     * 同时设置pan和panLen值.
     * @param panStr
     */
    public void setCardNumStr(String panStr) {
        if (panStr != null) {
            // The string is encoded with the platform default charset. For example,
            // "4761739001010119" gives 16 bytes and panLen 16. A 20-character string is rejected
            // by both setters, so pan and panLen stay as they were.
            this.setPan(panStr.getBytes());
            this.setPanLen(panStr.length());
        }
    }
}
