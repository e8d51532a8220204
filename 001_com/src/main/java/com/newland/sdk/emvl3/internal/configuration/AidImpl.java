/*
 * Java wrapper over native storage for application (AID) records and the single
 * terminal-configuration record. Each operation is chosen by the mode argument to EmvConfigUtils:
 * 0 update, 1 get, 2 remove and 3 flush, as the log tags show. Inputs are TLV byte arrays that are
 * checked for a 9F06 tag before they reach native code. Reads use fixed 2000-byte buffers whose
 * used length comes back in a one-element int array, and the result is then trimmed to that
 * length. Every call carries the handle given at construction. getAIDList walks the stored file
 * record by record from address 0x08 rather than relying on the count.
 */
package com.newland.sdk.emvl3.internal.configuration;

import com.newland.sdk.emvl3.api.common.ErrorCode;
import com.newland.sdk.emvl3.api.common.configuration.AIDEntry;
import com.newland.sdk.emvl3.api.common.util.BytesUtils;
import com.newland.sdk.emvl3.api.common.util.EmvTLV;
import com.newland.sdk.emvl3.api.common.util.LoggerUtils;
import com.newland.sdk.emvl3.api.common.util.TLVUtils;
import com.newland.sdk.emvl3.api.internal.configuration.AID;
import com.newland.sdk.emvl3.internal.util.EmvConfigUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class AidImpl implements AID {
    /**
     * Native handle passed unchanged to every AID and terminal-configuration call; it is set only
     * in the constructor.
     */
    private int handle;

    public AidImpl(int hdl) {
        this.handle = hdl;
    }

    @Override
    public int loadTerminalConfig(byte[] terminalTLVData) {
        if (terminalTLVData == null || terminalTLVData.length == 0) {
            return ErrorCode.L3_ERR_PARAM;
        }

        // The whole input is parsed so the 9F06 marker can be checked before anything reaches
        // native code; input with no parseable TLV is rejected.
        EmvTLV tlvList[] = TLVUtils.getTLVList(terminalTLVData);
        if (tlvList.length == 0) {
            return ErrorCode.L3_ERR_PARAM;
        }

        // 终端配置以16字节全零的9F06作为标识，不满足则直接返回错误码
        byte[] tagBytes = TLVUtils.getValueFromTLVlist(0x9f06, tlvList);
        if (tagBytes == null || !Arrays.equals(tagBytes, new byte[16])) {
            return ErrorCode.L3_ERR_PARAM;
        }


        // The native call takes the length through a one-element array, the same shape it uses to
        // return a length in getTerminalConfig; here it carries the full input length, and mode 0
        // stores the data.
        int[] tlvLen = new int[1];
        tlvLen[0] = terminalTLVData.length;
        LoggerUtils.d("111 config len=" + tlvLen[0]);
        LoggerUtils.d("111 config:" + BytesUtils.bytesToHex(terminalTLVData));
        // The native code is returned unchanged: 0 on success, other native codes on failure.
        int result = EmvConfigUtils.jniLoadTerminalConfig(handle, terminalTLVData, tlvLen, 0);
        LoggerUtils.d("111 jniLoadTerminalConfig->CONFIG_UPT,ret=" + result);
        return result;
    }

    @Override
    public byte[] getTerminalConfig() {
        // Mode 1 reads into this fixed 2000-byte buffer and reports the filled length in
        // bufLen[0]; a nonzero result yields null rather than a partial buffer.
        byte[] buf = new byte[2000];
        int[] bufLen = new int[1];
        int result = EmvConfigUtils.jniLoadTerminalConfig(handle, buf, bufLen, 1);
        LoggerUtils.d("111 jniLoadTerminalConfig->CONFIG_GET,ret=" + result);
        if (result != 0) {
            return null;
        }

        LoggerUtils.d("111 config len=" + bufLen[0]);
        // Only the reported length is copied, so callers get exactly the stored bytes; for
        // example, 350 filled bytes give a 350-byte array.
        byte[] ret = new byte[bufLen[0]];
        System.arraycopy(buf, 0, ret, 0, bufLen[0]);
        return ret;
    }

    @Override
    public int loadAID(byte[] aidTLVData) {
        if (aidTLVData == null || aidTLVData.length == 0) {
            return ErrorCode.L3_ERR_PARAM;
        }
        EmvTLV tlvList[] = TLVUtils.getTLVList(aidTLVData);
        if (tlvList.length == 0) {
            return ErrorCode.L3_ERR_PARAM;
        }
        // Unlike loadTerminalConfig, any 9F06 value is accepted here; only its presence is
        // required.
        byte[] aidBytes = TLVUtils.getValueFromTLVlist(0x9f06, tlvList);
        if (aidBytes == null) {
            return ErrorCode.L3_ERR_PARAM;
        }

        int tlvLen[] = new int[1];
        tlvLen[0] = aidTLVData.length;
        LoggerUtils.d("111 config len=" + tlvLen[0]);
        LoggerUtils.d("111 config:" + BytesUtils.bytesToHex(aidTLVData));
        // No AIDEntry is passed in update mode; the TLV bytes, checked above to contain 9F06, are
        // the only input.
        int result = EmvConfigUtils.jniLoadAIDConfig(handle, null, aidTLVData, tlvLen, 0);
        LoggerUtils.d("111 jniLoadAIDConfig->CONFIG_UPT,ret=" + result);
        return result;
    }

    @Override
    public byte[] getAID(AIDEntry data) {
        byte[] buf = new byte[2000];
        int[] bufLen = new int[1];
        if (data == null) {
            return null;
        }
        // The entry selects which stored AID is read; the result is trimmed to bufLen[0] as in
        // getTerminalConfig.
        int result = EmvConfigUtils.jniLoadAIDConfig(handle, data, buf, bufLen, 1);
        LoggerUtils.d("111 jniLoadAIDConfig->CONFIG_GET,ret=" + result);

        if (result != 0) {

            return null;
        }

        LoggerUtils.d("111 config len=" + bufLen[0]);
        byte[] ret = new byte[bufLen[0]];
        System.arraycopy(buf, 0, ret, 0, bufLen[0]);
        return ret;
    }

    @Override
    public boolean remove(AIDEntry pAid) {
        // Rejects a missing AID and the 16 zero-byte value that loadTerminalConfig requires as the
        // terminal-configuration marker.
        if (pAid == null || pAid.getAid() == null || Arrays.equals(pAid.getAid(), new byte[16])) {
            return false;
        }
        // A zero length is filled in from the array, so a 7-byte AID with aidLen 0 goes to native
        // code with aidLen 7; this changes the caller's entry.
        if (pAid.getAidLen() == 0) {
            pAid.setAidLen(pAid.getAid().length);
        }

        int result = EmvConfigUtils.jniLoadAIDConfig(handle, pAid, null, null, 2);
        LoggerUtils.d("111 jniLoadAIDConfig->CONFIG_RMV,ret=" + result);
        return result == 0;
    }

    @Override
    public boolean flush() {
        // The AID store is flushed first and then the terminal store; the second call runs even if
        // the first fails, and true comes back only when the sum of both codes is zero.
        int result = 0;
        int result1 = EmvConfigUtils.jniLoadAIDConfig(handle, null, null, null, 3);
        LoggerUtils.d("111 jniLoadAIDConfig->CONFIG_FLUSH,ret=" + result1);
        result += result1;
        int result2 = EmvConfigUtils.jniLoadTerminalConfig(handle, null, null, 3);
        LoggerUtils.d("111 jniLoadTerminalConfig->CONFIG_FLUSH,ret=" + (result + result2));
        result += result2;
        return result == 0;
    }

    @Override
    public boolean flushAID() {
        int result = EmvConfigUtils.jniLoadAIDConfig(handle, null, null, null, 3);
        LoggerUtils.d("111 jniLoadAIDConfig->CONFIG_FLUSH,ret=" + result);
        return result == 0;
    }

    @Override
    public boolean flushTerminalConfig() {
        int result = 0;
        int result2 = EmvConfigUtils.jniLoadTerminalConfig(handle, null, null, 3);
        LoggerUtils.d("111 jniLoadTerminalConfig->CONFIG_FLUSH,ret=" + result2);
        result += result2;
        return result == 0;
    }

    @Override
    public int getAidCount() {
        // Negative native codes and an empty store both come back as 0, so a caller cannot tell
        // them apart here.
        int aidNum = EmvConfigUtils.jniGetAidCount(handle);
        LoggerUtils.d("111 jniGetAidCount->ret=" + aidNum);
        if (aidNum <= 0) {
            return 0;
        }
        return aidNum;
    }

    @Override
    public ArrayList<AIDEntry> getAIDList() {
        ArrayList<AIDEntry> ret = new ArrayList<AIDEntry>();
        int aidNum = getAidCount();
        LoggerUtils.d("111 aidNum=" + aidNum);
        // The count only decides whether to start; the loop below ends on -5005, not after aidNum
        // records.
        if (aidNum < 1) {
            return ret;
        }

        //循环读取，直到返回-5005
        //aid文件地址
        int addr = 0x08;
        // Buffers and the entry are fresh on each pass, so no bytes or fields carry over from the
        // previous record.
        while (true) {
            byte[] aidTlvData = new byte[2000];
            int[] aidTlvLen = new int[1];
            int[] aidLen = new int[1];
            AIDEntry data = new AIDEntry();
            int result = EmvConfigUtils.jniGetAidFromFile(handle, aidTlvData, aidTlvLen, aidLen, addr);


            if (result < 0) {
                if (result == -5005) {
                    return ret;
                } else if (result == -5010) {
                    // A record reported as -5010 is stepped over by its length like a normal one
                    // and left out of the list; for example, aidLen 40 at 0x08 moves the address
                    // to 0x33.
                    addr += (aidLen[0] + 3);
                    continue;
                } else {
                    LoggerUtils.d("111 GetAidFromFile fail, ret=" + result);
                    // Any other negative code aborts the whole listing with null, discarding
                    // records already read.
                    return null;
                }
            }


            LoggerUtils.d("111 aidTlvLen=" + aidTlvLen[0]);
            LoggerUtils.d("111 aidTlvData=" + BytesUtils.bytesToHex(aidTlvData, 0, aidTlvLen[0]));

            // Only the filled part of the buffer is parsed, not all 2000 bytes.
            EmvTLV[] tlv = TLVUtils.getTLVList(aidTlvData, 0, aidTlvLen[0]);
            for (int i = 0; i < tlv.length; i++) {
                int tag = tlv[i].getTag();
                switch (tag) {
                    case 0x9f06:
                        data.setAid(tlv[i].getValue());
                        if (tlv[i].getValue() != null) {
                            data.setAidLen(tlv[i].getValue().length);
                        }
                        break;
                    // For 1F8101 and DF7D only the first value byte is kept.
                    case 0x1F8101:
                        data.setExternCheckFlag(tlv[i].getValue()[0]);
                        break;
                    case 0xDF37:
                        data.setKernelId(tlv[i].getValue());
                        break;
                    case 0xDF7D:
                        data.setTransactionType(tlv[i].getValue()[0]);
                        break;
                    default:
                        break;
                }
            }

            // Each record yields an entry even when it holds none of these tags, in which case
            // those fields stay unset.
            ret.add(data);
            // The next record starts aidLen + 3 bytes further on; for example, aidLen 100 at 0x08
            // moves the address to 0x6F.
            addr += (aidLen[0] + 3);
        }
    }

    /**
     * Reads a single raw record at a caller-chosen address, the same call getAIDList loops over.
     * bufLen needs at least one element because its first entry is read for the log, and the
     * native code is returned unchecked.
     */
    public int getConfigFromFile(byte[] buf, int[] bufLen, int[] cfgLen, int cfgAddress) {
        int result = EmvConfigUtils.jniGetAidFromFile(handle, buf, bufLen, cfgLen, cfgAddress);
        LoggerUtils.d("111 aid tlv data:" + BytesUtils.bytesToHex(buf, 0, bufLen[0]));
        return result;
    }
}
