/*
 * Wraps native exception-file (blacklist) storage through jniLoadExceptionFile, where each record
 * is a PAN plus a PAN sequence number and the mode selects update, lookup, remove or flush.
 */
package com.newland.sdk.emvl3.internal.configuration;

import com.newland.sdk.emvl3.api.common.configuration.ExceptionFileEntry;
import com.newland.sdk.emvl3.api.common.util.LoggerUtils;
import com.newland.sdk.emvl3.api.internal.configuration.ExceptionFile;
import com.newland.sdk.emvl3.internal.util.EmvConfigUtils;

public class ExceptionFileImpl implements ExceptionFile {
    public int load(ExceptionFileEntry data) {
        int result = EmvConfigUtils.jniLoadExceptionFile(data, 0);
        LoggerUtils.d("111 jniLoadExceptionFile->CONFIG_UPT, ret=" + result);
        return result;
    }

    public boolean isExist(String pan, byte panSn) {
        // The PAN is masked in the log; only null or a fixed placeholder is written.
        LoggerUtils.d("111 pan:" + (pan == null ? null : "****"));
        // A PAN longer than 19 characters counts as not listed, and no native lookup is made.
        if (pan == null || pan.length() > 19) {
            return false;
        }
        // The PAN becomes bytes in the platform default charset, and the byte sequence number is
        // widened to int, so (byte)0xFF arrives as -1.
        return isExist(pan.getBytes(), panSn);
    }

    public boolean isExist(byte[] pan, int panSn) {
        ExceptionFileEntry data = new ExceptionFileEntry();
        data.setPan(pan);
        data.setPanLen(pan.length);
        data.setPanSN(panSn);
        int result = EmvConfigUtils.jniLoadExceptionFile(data, 1);
        LoggerUtils.d("111 jniLoadExceptionFile->CONFIG_GET, ret=" + result);
        // Only negative codes mean absent; zero and positive codes mean listed.
        if (result < 0) {
            return false;
        }
        return true;
    }

    public boolean remove(String pan, byte panSn) {
        LoggerUtils.d("111 pan:" + (pan == null ? null : "****"));
        ExceptionFileEntry data = new ExceptionFileEntry();
        data.setPan(pan.getBytes());
        // The length here is the character count, which equals the byte count for ASCII digit
        // PANs.
        data.setPanLen(pan.length());
        data.setPanSN(panSn);

        int result = EmvConfigUtils.jniLoadExceptionFile(data, 2);
        LoggerUtils.d("111 jniLoadExceptionFile->CONFIG_RMV, ret=" + result);
        return result == 0;
    }

    public boolean flush() {
        int result = EmvConfigUtils.jniLoadExceptionFile(null, 3);
        LoggerUtils.d("111 jniLoadExceptionFile->CONFIG_FLUSH, ret=" + result);
        return result == 0;
    }
}
