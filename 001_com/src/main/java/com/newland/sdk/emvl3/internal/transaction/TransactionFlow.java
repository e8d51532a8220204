/*
 * Runs a contact EMV transaction on top of an L2 kernel service and a UI callback holder.
 * initTransaction resets the kernel tag store and all per-transaction state. startTransaction
 * powers the card, builds the terminal AID list from the configuration file, lets the kernel build
 * candidates, selects an application and loads that AID's stored parameters, then drives the
 * kernel up to the first GENERATE AC. generateSecondAc finishes the transaction from the host
 * reply. ConfigData and terminalStatus hold terminal-side parameters shared by these steps and by
 * getConfigValue/setConfigValue, so setCallback and initTransaction must run before
 * startTransaction.
 */
package com.newland.sdk.emvl3.internal.transaction;

import android.annotation.SuppressLint;

import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.nsdk.core.api.internal.crypto.Crypto;
import com.newland.nsdk.core.api.internal.emvl2.type.aidlist_emv;
import com.newland.nsdk.core.api.internal.emvl2.type.candidate_emv;
import com.newland.nsdk.core.api.internal.emvl2.type.emvTagAttr;
import com.newland.nsdk.core.api.internal.emvl2.type.publickey;
import com.newland.nsdk.core.internal.NSDKModuleManagerImpl;
import com.newland.nsdk.core.internal.emvl2.EMVL2ServiceImpl;
import com.newland.sdk.emvl3.api.common.ErrorCode;
import com.newland.sdk.emvl3.api.common.listener.Candidate;
import com.newland.sdk.emvl3.api.common.util.BytesUtils;
import com.newland.sdk.emvl3.api.common.util.EmvTLV;
import com.newland.sdk.emvl3.api.common.util.LoggerUtils;
import com.newland.sdk.emvl3.api.common.util.TLVUtils;
import com.newland.sdk.emvl3.api.common.util.TimeUtils;
import com.newland.sdk.emvl3.internal.configuration.AidImpl;
import com.newland.sdk.emvl3.internal.configuration.ExceptionFileImpl;
import com.newland.sdk.emvl3.internal.util.EmvConfigUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds one transaction's state between calls: the kernel lists, the selected AID's parameters and
 * the card's cryptogram result. Its public methods expect setCallback and initTransaction to have
 * run first.
 */
class TransactionFlow {
    private EMVL2ServiceImpl emvService;
    private UiListenerHolder callback;
    /**
     * Reader for the AID configuration file; buildAidList walks its records and loadConfigFromFile
     * rereads one record by the file offset remembered in aidEntries.
     */
    private AidImpl aidConfig = new AidImpl(2);

    /**
     * Set by cardholderVerify for CVM codes 0x03, 0x05 and 0x1E; initTransaction resets it to
     * false.
     */
    private boolean signatureRequired = false;
    /**
     * One-element out parameter that the kernel's GENERATE AC calls fill in; isTransactionApproved
     * reads element 0, so it is null until initTransaction runs.
     */
    private int[] cryptogramStatus = null;

    /**
     * 80-byte buffer for the card response of the second GENERATE AC; generateSecondAc passes its
     * capacity in cardResponseLength, and getResponseData copies only the length the kernel
     * reports back.
     */
    private byte[] cardResponse = null;
    private int[] cardResponseLength = null;

    /**
     * Candidates written by the kernel's BuildCandidateList; selection indexes into this list.
     */
    private ArrayList<candidate_emv> candidateList;
    /**
     * Terminal-supported AIDs passed to the kernel; aidEntries holds the same objects, each paired
     * with the file offset of its record.
     */
    private ArrayList<aidlist_emv> aidLists;
    private ArrayList<AidEntry> aidEntries;

    /**
     * Seven-byte DF24 value whose bits gate optional steps through isBitSet. It stays null until a
     * DF24 value is read or set, and isBitSet then reports every bit as clear.
     */
    private byte[] terminalStatus;
    /**
     * Recreated by initTransaction, so parameters from an earlier transaction are dropped.
     */
    private ConfigData config;

    /**
     * Static, so the sequence counter is shared by every instance; setTransactionData advances it
     * once per call and writes it to 9F41.
     */
    static int terminalAtc = 1;

    /**
     * Fixed-size buffers for terminal-side parameters; df44Length and df45Length record how much
     * of each 252-byte buffer is in use, and appVersions holds up to 10 two-byte versions, counted
     * by appVersionCount.
     */
    private class ConfigData {
        byte[] df44Data;
        int df44Length;
        byte[] df45Data;
        int df45Length;
        byte[] tacDefault;
        byte[] tacDenial;
        byte[] tacOnline;
        int targetPercentage;
        int maxTargetPercentage;
        byte[] floorLimit;
        byte[] thresholdValue;
        byte[] transFlowOptions;
        int appVersionCount;
        byte[] appVersions;

        private ConfigData() {
            this.df44Data = new byte[252];
            this.df45Data = new byte[252];
            this.tacDefault = new byte[5];
            this.tacDenial = new byte[5];
            this.tacOnline = new byte[5];
            this.floorLimit = new byte[4];
            this.thresholdValue = new byte[4];
            this.transFlowOptions = new byte[4];
            this.appVersions = new byte[20];
        }
    }

    /**
     * Only stores the kernel service; the lists, config and result buffers are created by
     * initTransaction.
     */
    public TransactionFlow(EMVL2ServiceImpl service) {
        this.emvService = service;
    }

    /**
     * Walks the configuration file one record at a time, advancing each step by nextOffset[0] + 3,
     * and turns each AID record into an aidlist_emv remembered with its file offset. A record for
     * which hasZeroAid holds is not added; its DF24 becomes terminalStatus instead. Returns 0 at
     * end of file (-5005), -34 when the file has no AIDs, and -1 on any other read error.
     */
    private int buildAidList() {
        int ret = 0;
        // Records start at offset 8. For example, if the first record reports nextOffset 40, the
        // next read starts at 8 + 40 + 3 = 51.
        int offset = 8;

        int aidCount = this.aidConfig.getAidCount();
        LoggerUtils.d("" + aidCount);
        if(aidCount < 1) {
            return -34;
        }

        // Cleared so that a second call does not append duplicate AIDs and stale offsets.
        this.aidLists.clear();
        this.aidEntries.clear();

        while(true) {
            // A new buffer for each record, because the parsed TLVs and aidlist_emv objects may
            // keep data read from it.
            byte[] output = new byte[2000];
            int[] outLen = new int[1];
            int[] nextOffset = new int[1];

            ret = this.aidConfig.getConfigFromFile(output, outLen, nextOffset, offset);
            if(ret < 0) {
                // End of file is the only way the loop returns success.
                if(ret == -5005) {
                    return 0;
                }

                // A record reported as -5010 is skipped, but the offset still moves past it, so
                // one bad record does not stop the walk.
                if(ret == -5010) {
                    offset = offset + nextOffset[0] + 3;
                    continue;
                }

                LoggerUtils.d("111 GetAidFromFile faill, ret=" + ret);

                return -1;
            }

            EmvTLV[] list = TLVUtils.getTLVList(output, 0, outLen[0]);

            aidlist_emv tmpAidList = new aidlist_emv();
            AidEntry entry = new AidEntry();

            byte[] tmpBuf;
            // A record of this kind carries terminal settings rather than an application, so it
            // reaches neither aidLists nor aidEntries.
            if(hasZeroAid(list)) {
                tmpBuf = TLVUtils.getValueFromTLVlist(0xDF24, list);
                this.terminalStatus = tmpBuf;
                // terminalStatus is replaced even when this record has no DF24, which leaves it
                // null; the kernel bits are only pushed when a value exists.
                if(tmpBuf != null) {
                    applyConfigBits(tmpBuf);
                }
            } else {
                for(int i = 0; i < list.length; ++i) {
                    switch(list[i].getTag()) {
                        // The value packs fixed 28-byte definitions of seven 4-byte integers each:
                        // tag, template1, template2, source, format, minLen and maxLen. A 56-byte
                        // value gives 2 definitions; a 60-byte value also gives 2, and the last 4
                        // bytes are ignored.
                        case 0x1F811F:
                            tmpAidList.tagDefCount = list[i].getLen() / 28;
                            LoggerUtils.d("list[i].getLen()=" + list[i].getLen());
                            LoggerUtils.d("list[i].getTag()=" + list[i].getTag());
                            LoggerUtils.d("tmpAidList.tagDefCount=" + tmpAidList.tagDefCount);
                            LoggerUtils.d("list[i].getValue()=" + BytesUtils.bytesToHex(list[i].getValue()));
                            // each tag definition takes 28 bytes
                            for(int j = 0; j < tmpAidList.tagDefCount; ++j) {
                                emvTagAttr tmp = new emvTagAttr();
                                tmp.tag = BytesUtils.bytesToInt(list[i].getValue(), j * 28, 4);
                                LoggerUtils.d("tmp.tag=" + BytesUtils.bytesToInt(list[i].getValue(), j * 28, 4));
                                tmp.template1 = BytesUtils.bytesToInt(list[i].getValue(), j * 28 + 4, 4);
                                LoggerUtils.d("tmp.template1 =" + BytesUtils.bytesToInt(list[i].getValue(), j * 28 + 4, 4));
                                tmp.template2 = BytesUtils.bytesToInt(list[i].getValue(), j * 28 + 8, 4);
                                LoggerUtils.d("tmp.template2=" + BytesUtils.bytesToInt(list[i].getValue(), j * 28 + 8, 4));
                                tmp.source = BytesUtils.bytesToInt(list[i].getValue(), j * 28 + 12, 4);
                                LoggerUtils.d("tmp.source=" + BytesUtils.bytesToInt(list[i].getValue(), j * 28 + 12, 4));
                                tmp.format = BytesUtils.bytesToInt(list[i].getValue(), j * 28 + 16, 4);
                                LoggerUtils.d("tmp.format=" + BytesUtils.bytesToInt(list[i].getValue(), j * 28 + 16, 4));
                                tmp.minLen = BytesUtils.bytesToInt(list[i].getValue(), j * 28 + 20, 4);
                                LoggerUtils.d("tmp.minLen=" + BytesUtils.bytesToInt(list[i].getValue(), j * 28 + 20, 4));
                                tmp.maxLen = BytesUtils.bytesToInt(list[i].getValue(), j * 28 + 24, 4);
                                LoggerUtils.d("tmp.maxLen=" + BytesUtils.bytesToInt(list[i].getValue(), j * 28 + 24, 4));
                                tmpAidList.tagDefs[j] = tmp;
                            }
                            break;
                        case 0xDF01:
                            // Only the first byte of DF01 is kept as the AID option byte.
                            tmpAidList.aidOpt = list[i].getValue()[0];
                            break;
                        case 0x9F40:
                            // Takes bytes 3 and 4 of 9F40, so the value must be at least 5 bytes
                            // long.
                            System.arraycopy(list[i].getValue(), 3, tmpAidList.codeTable, 0, 2);
                            break;
                        case 0x9F06:
                            // The whole value is copied and its length kept, and isSameAid later
                            // compares both.
                            System.arraycopy(list[i].getValue(), 0, tmpAidList.aid, 0, list[i].getLen());
                            tmpAidList.aidLen = list[i].getLen();
                            break;
                        default:
                            break;
                    }
                }

                this.aidLists.add(tmpAidList);
                entry.aidList = tmpAidList;
                // The offset at which this record was read, so loadConfigFromFile can reread it
                // after selection.
                entry.fileOffset = offset;
                this.aidEntries.add(entry);
            }

            offset = offset + nextOffset[0] + 3;
        }
    }

    private boolean hasZeroAid(EmvTLV[] list) {
        // Returns false when the record has no 9F06. Otherwise it compares the first five bytes of
        // 9F06 with a fixed pattern.
        byte[] tmpBuf = TLVUtils.getValueFromTLVlist(0x9F06, list);
        return tmpBuf != null? BytesUtils.compareBytes(tmpBuf, new byte[]{}, 5):false;
    }

    /**
     * Picks a candidate, by prompting through the callback or by defaulting to index 0, and asks
     * the kernel to select it. A kernel result of -11 sends it back round with the prompt forced
     * on. On success it writes the selected AID's file offset into fileOffset[0]. fileOffset[0]
     * keeps its old value if no entry in aidEntries matches.
     */
    private int selectApplication(boolean isAlwaysSelect, boolean isCardholdConfirm, boolean isAutoSelect, int[] fileOffset) {
        int selection;
        int nRet = 0;
        boolean selectAgain = false;
        int candidateCount = this.candidateList.size();
        LoggerUtils.d("111 candaditeNum=" + candidateCount);
        LoggerUtils.d("111 isAlwaysSelect=" + isAlwaysSelect);
        LoggerUtils.d("111 isCardholdConfirm=" + isCardholdConfirm);
        LoggerUtils.d("111 isAutoSelect=" + isAutoSelect);

        while(true) {
            selection = 0;
            // The prompt is shown when one candidate needs cardholder confirmation, when several
            // exist and auto-select is off, when always-select is configured, or on a retry. For
            // example, 3 candidates with isAutoSelect false prompt; 1 candidate with neither flag
            // set goes straight to index 0.
            if(candidateCount == 1 && isCardholdConfirm || candidateCount > 1 && !isAutoSelect || isAlwaysSelect || selectAgain) {
                selection = this.selectCandidate();
                if(selection < 0) {
                    // Timeout, cancel and no-supported-application pass through unchanged so the
                    // caller can tell them apart; every other negative callback result becomes
                    // -10.
                    if(selection == ErrorCode.L3_ERR_TIMEOUT || selection == ErrorCode.L3_ERR_CANCEL || selection == ErrorCode.L3_ERR_NO_SUPPORT_APPLICATION) {
                        return selection;
                    }

                    return -10;
                }

                // The UI event after a choice can abort selection: any nonzero result is returned
                // as is.
                nRet = this.callback.uiEvent(1, null);
                if(nRet != 0) {
                    return nRet;
                }
            }

            LoggerUtils.d("111 index=" + selection);
            nRet = this.emvService.NAPIEMVL2SelectApplication(selection, this.candidateList);
            LoggerUtils.d("" + nRet);
            if(nRet == 0x00) {
                break;
            }

            LoggerUtils.d("" + this.getLastErrorCode());
            // Only -11 retries; any other kernel failure ends selection with that code.
            if(nRet != -11) {
                return nRet;
            }

            LoggerUtils.d("111 ----Select Again----");
            selectAgain = true;
        }

        // The kernel's candidate carries a reference to its terminal AID record, which is matched
        // back to aidEntries by AID bytes and length to find the config record.
        aidlist_emv tmpAidList = this.candidateList.get(selection).aidList;
        LoggerUtils.d("" + tmpAidList);
        LoggerUtils.d("" + BytesUtils.bytesToHex(tmpAidList.aid, 0, tmpAidList.aidLen));

        for(int i = 0; i < this.aidEntries.size(); ++i) {
            AidEntry entry = this.aidEntries.get(i);
            if(this.isSameAid(tmpAidList, entry.aidList)) {
                fileOffset[0] = entry.fileOffset;
                LoggerUtils.d("111 fileOffset[0]=" + fileOffset[0]);
                break;
            }
        }

        return 0;
    }

    private boolean isSameAid(aidlist_emv aidA, aidlist_emv aidB) {
        // Both lengths must match before the bytes are compared, so an AID that is a prefix of
        // another does not match it.
        return aidA.aidLen == aidB.aidLen && BytesUtils.compareBytes(aidA.aid, aidB.aid, aidA.aidLen);
    }


    // bit: high byte is the byte index, low byte is the mask
    private boolean isBitSet(int bit, byte[] data) {
        // For example, bit 0x0280 tests byte 2 with mask 0x80. Every bit in the mask must be set
        // for a true result, and a null array or a byte index past its end gives false.
        int byteIndex = bit >> 8;
        byte mask = (byte) (bit & 0xFF);
        if (data == null || byteIndex < 0 || byteIndex >= data.length) {
            return false;
        }
        return (data[byteIndex] & mask) == mask;
    }

    /**
     * Pushes ten DF24 bits into kernel config switches as 1 or 0. For example, byte 2 mask 0x80
     * (0x0280) drives switch 0x301 and byte 4 mask 0x08 (0x0408) drives switch 0x502. Callers run
     * it only when DF24 is first read or changes.
     */
    private void applyConfigBits(byte[] statusBits) {
        emvService.NAPIEMVL2SetConfig(1, isBitSet(0x0080, statusBits) ? 1 : 0);
        emvService.NAPIEMVL2SetConfig(2, isBitSet(0x0040, statusBits) ? 1 : 0);
        emvService.NAPIEMVL2SetConfig(0x301, isBitSet(0x0280, statusBits) ? 1 : 0);
        emvService.NAPIEMVL2SetConfig(0x302, isBitSet(0x0208, statusBits) ? 1 : 0);
        emvService.NAPIEMVL2SetConfig(0x304, isBitSet(0x0240, statusBits) ? 1 : 0);
        emvService.NAPIEMVL2SetConfig(0x401, isBitSet(0x0380, statusBits) ? 1 : 0);
        emvService.NAPIEMVL2SetConfig(0x402, isBitSet(0x0340, statusBits) ? 1 : 0);
        emvService.NAPIEMVL2SetConfig(0x404, isBitSet(0x0320, statusBits) ? 1 : 0);
        emvService.NAPIEMVL2SetConfig(0x501, isBitSet(0x0420, statusBits) ? 1 : 0);
        emvService.NAPIEMVL2SetConfig(0x502, isBitSet(0x0408, statusBits) ? 1 : 0);
    }

    /**
     * Copies each kernel candidate into a Candidate for the UI callback, including 9F0A taken out
     * of the candidate's custom TLV data when that data exists. Returns the callback's status when
     * it is nonzero, otherwise the index the callback wrote into outIndex.
     */
    private int selectCandidate() {
        int[] outIndex = new int[1];
        ArrayList<Candidate> listCandidate = new ArrayList<>();

        for(int i = 0; i < this.candidateList.size(); ++i) {
            Candidate candidate = new Candidate();
            candidate_emv emvCandidate = this.candidateList.get(i);
            candidate.setAID(emvCandidate.adfName);
            candidate.setLabel(emvCandidate.label);
            candidate.setPreferName(emvCandidate.apn);
            candidate.setIssuerCodeTableIndex(emvCandidate.codeTable);
            candidate.setPriority(emvCandidate.api);
            candidate.setTerminalCodeTable(emvCandidate.aidList.codeTable);
            candidate.setLanguagePreference(emvCandidate.language);
            candidate.setCustomTagData(emvCandidate.tagData);
            if (candidate.getCustomTagData() != null) {
                LoggerUtils.d("setCustomTagData=" + BytesUtils.bytesToHex(candidate.getCustomTagData()));
                LoggerUtils.d("setCustomTagData=" + candidate.getCustomTagData().length);
                // Parses the custom tag data as TLV and keeps only 9F0A; it stays null when the
                // tag is absent.
                candidate.setTag9F0A(TLVUtils.getValueFromTLVlist(0x9F0A, TLVUtils.getTLVList(candidate.getCustomTagData(), 0, candidate.getCustomTagData().length)));
                if (candidate.getTag9F0A() != null) {
                    LoggerUtils.d(BytesUtils.bytesToHex(candidate.getTag9F0A()));
                }
            }

            listCandidate.add(candidate);
        }

        int ret = this.callback.selectCandidate(listCandidate, outIndex);
        LoggerUtils.d("111 selectCandidateList, ret=" + ret);
        if(ret != 0) {
            return ret;
        } else {
            LoggerUtils.d("111 select[0]=" + outIndex[0]);
            return outIndex[0];
        }
    }

    /**
     * Rereads the selected AID's record and splits it. Kernel tags go to the kernel with fixed
     * lengths, and terminal-side parameters are copied into config. A read error is returned
     * unchanged; any tag not listed is ignored.
     */
    private int loadConfigFromFile(int fileOffset) {
        int ret;
        byte[] output = new byte[2000];
        int[] outLen = new int[1];

        ret = this.aidConfig.getConfigFromFile(output, outLen, null, fileOffset);
        if (ret < 0) {
            LoggerUtils.e("111 getConfigFromFile error,ret=" + ret);
            return ret;
        }

        EmvTLV[] list = TLVUtils.getTLVList(output, 0, outLen[0]);
        for(int i = 0; i < list.length; ++i) {
            int tag = list[i].getTag();
            int tlen = list[i].getLen();
            byte[] buf = list[i].getValue();
            switch(tag) {
                case 0x5F2A:
                    // Each kernel tag is written with a fixed length, so the record's value must
                    // be at least that long; for example 9F16 always passes 15 bytes. 9F1D and
                    // 9F4E use their own lengths.
                    this.emvService.NAPIEMVL2SetData(tag, buf, 2);
                    break;
                case 0x5F36:
                    this.emvService.NAPIEMVL2SetData(tag, buf, 1);
                    break;
                case 0x9F01:
                    this.emvService.NAPIEMVL2SetData(tag, buf, 6);
                    break;
                case 0x9F09:
                    this.emvService.NAPIEMVL2SetData(tag, buf, 2);
                    break;
                case 0x9F15:
                    this.emvService.NAPIEMVL2SetData(tag, buf, 2);
                    break;
                case 0x9F16:
                    this.emvService.NAPIEMVL2SetData(tag, buf, 15);
                    break;
                case 0x9F1A:
                    this.emvService.NAPIEMVL2SetData(tag, buf, 2);
                    break;
                case 0x9F1B:
                    this.emvService.NAPIEMVL2SetData(tag, buf, 4);
                    break;
                case 0x9F1C:
                    this.emvService.NAPIEMVL2SetData(tag, buf, 8);
                    break;
                case 0x9F1D:
                    this.emvService.NAPIEMVL2SetData(tag, buf, tlen);
                    break;
                case 0x9F1E:
                    this.emvService.NAPIEMVL2SetData(tag, buf, 8);
                    break;
                case 0x9F33:
                    this.emvService.NAPIEMVL2SetData(tag, buf, 3);
                    break;
                case 0x9F35:
                    this.emvService.NAPIEMVL2SetData(tag, buf, 1);
                    break;
                case 0x9F3C:
                    this.emvService.NAPIEMVL2SetData(tag, buf, 2);
                    break;
                case 0x9F3D:
                    this.emvService.NAPIEMVL2SetData(tag, buf, 1);
                    break;
                case 0x9F40:
                    this.emvService.NAPIEMVL2SetData(tag, buf, 5);
                    break;
                case 0x9F4E:
                    this.emvService.NAPIEMVL2SetData(tag, buf, tlen);
                    break;
                case 0xDF11:
                    // TAC values are copied as exactly 5 bytes, matching the 5-byte buffers.
                    System.arraycopy(buf, 0, this.config.tacDefault, 0, 5);
                    break;
                case 0xDF12:
                    System.arraycopy(buf, 0, this.config.tacOnline, 0, 5);
                    break;
                case 0xDF13:
                    System.arraycopy(buf, 0, this.config.tacDenial, 0, 5);
                    break;
                case 0xDF15:
                    // Copied at the record's own length, so a value longer than the 4-byte buffer
                    // would overflow it; shorter values overwrite only the leading bytes.
                    System.arraycopy(buf, 0, this.config.floorLimit, 0, tlen);
                    break;
                case 0xDF16:
                    // The first byte is stored as a signed byte, so a value of 0x90 would read
                    // back as -112.
                    this.config.maxTargetPercentage = buf[0];
                    break;
                case 0xDF17:
                    this.config.targetPercentage = buf[0];
                    break;
                case 0xDF22:
                    System.arraycopy(buf, 0, this.config.thresholdValue, 0, tlen);
                    break;
                case 0xDF24:
                    // Only a DF24 that differs in its first seven bytes is stored and pushed to
                    // the kernel, so an unchanged setting costs no kernel calls. Arrays.copyOf
                    // pads a shorter value with zeros to seven bytes.
                    if ( !BytesUtils.compareBytes(buf, this.terminalStatus, 7) )
                    {
                        terminalStatus = Arrays.copyOf(buf, 7);
                        applyConfigBits(terminalStatus);
                    }
                    break;
                case 0xDF44:
                    // An empty DF44 keeps the previous value and length instead of clearing them.
                    if (tlen != 0) {
                        this.config.df44Length = tlen;
                        System.arraycopy(buf, 0, this.config.df44Data, 0, tlen);
                    }
                    break;
                case 0xDF45:
                    if (tlen != 0) {
                        this.config.df45Length = tlen;
                        System.arraycopy(buf, 0, this.config.df45Data, 0, tlen);
                    }
                    break;
                case 0x1F8120:
                    LoggerUtils.e("111 getConfigFromFile 0x1F8120 Len=" + tlen);
                    System.arraycopy(buf, 0, this.config.transFlowOptions, 0, tlen);
                    LoggerUtils.d(BytesUtils.bytesToHex(this.config.transFlowOptions));
                    break;
                case 0x1F812B:
                    // Each version is two bytes, so a 6-byte value gives appVersionCount 3. More
                    // than 20 bytes would overflow appVersions.
                    System.arraycopy(buf, 0, this.config.appVersions, 0, tlen);
                    this.config.appVersionCount = tlen / 2;
                    break;
                default:
                    break;
            }
        }

        return 0;
    }

    /**
     * Must be set before startTransaction, because selection, PIN entry, final select and the
     * online steps all call through it.
     */
    public void setCallback(UiListenerHolder listener) {
        this.callback = listener;
    }

    /**
     * Loads the caller's transaction TLVs into the kernel, accepting each known tag only at its
     * expected length. It then writes the combined amounts, fills in date and time when the caller
     * gave none, draws a 4-byte unpredictable number and advances the sequence counter. It runs
     * once per pass of the selection loop in startTransaction.
     */
    @SuppressLint("DefaultLocale")
    private void setTransactionData(EmvTLV[] configTlv)
    {
        long fAmountAuth = 0;
        long fAmountOther = 0;
        boolean bIsOtherExist = false;	//whether "amount, other" was supplied
        byte ucTransDateTimeExist  = 0;	//status of transdatetime
        int nTLVTag;
        int nTLVLen;

        for(int i = 0; i < configTlv.length; i++)
        {
            nTLVLen = configTlv[i].getLen();
            nTLVTag = configTlv[i].getTag();
            switch(nTLVTag)
            {
                // Bit 0x01 records a supplied date and bit 0x02 a supplied time; the checks after
                // the loop fill in only the missing ones.
                case 0x9A:	//transaction date
                    if(nTLVLen==3){ucTransDateTimeExist|=0x01;this.emvService.NAPIEMVL2SetData(nTLVTag, configTlv[i].getValue(),nTLVLen);}
                    break;
                case 0x9C:	//transaction type
                    if(nTLVLen==1)
                        this.emvService.NAPIEMVL2SetData(nTLVTag, configTlv[i].getValue(),nTLVLen);
                    break;
                case 0x5F2A:
                    if(nTLVLen==2)
                        this.emvService.NAPIEMVL2SetData(nTLVTag, configTlv[i].getValue(),nTLVLen);
                    break;
                case 0x5F36:
                    if(nTLVLen==1)
                        this.emvService.NAPIEMVL2SetData(nTLVTag, configTlv[i].getValue(),nTLVLen);
                    break;
                case 0x5F57:
                    if(nTLVLen==1)
                        this.emvService.NAPIEMVL2SetData(nTLVTag, configTlv[i].getValue(),nTLVLen);
                    break;
                case 0x9F02:	//amount, authorised
                    // The 6-byte BCD amount is read as decimal digits of its hex text: 00 00 00 01
                    // 23 45 becomes 12345. It is not sent to the kernel here, because it is
                    // rewritten after the other amount is added.
                    if(nTLVLen==6) fAmountAuth = Long.parseLong(BytesUtils.bytesToHex(configTlv[i].getValue()));
                    break;
                case 0x9F03:	//amount, other
                    if(nTLVLen==6)
                    {
                        // The other amount goes to the kernel as given and is also kept to be
                        // added into the authorised amount.
                        this.emvService.NAPIEMVL2SetData(nTLVTag, configTlv[i].getValue(),nTLVLen);
                        fAmountOther = Long.parseLong(BytesUtils.bytesToHex(configTlv[i].getValue()));
                        bIsOtherExist = true;
                    }
                    break;
                case 0x9F21:	//transaction time
                    if(nTLVLen==3){ucTransDateTimeExist|=0x02;this.emvService.NAPIEMVL2SetData(nTLVTag, configTlv[i].getValue(),nTLVLen);}
                    break;
                case 0x9F53:
                    if(nTLVLen==1)
                        this.emvService.NAPIEMVL2SetData(nTLVTag, configTlv[i].getValue(),nTLVLen);
                    break;
                default:
                    //tags not handled by the L3 layer itself go to the kernel
                    if(!EmvL3Impl.isKnownTag(nTLVTag))
                        this.emvService.NAPIEMVL2SetData(nTLVTag, configTlv[i].getValue(),nTLVLen);
                    break;
            }
        }

        //amount, authorised includes amount, other
        fAmountAuth += fAmountOther;
        // Tag 81 is the binary form of the sum as 4 bytes. For example, authorised 12345 plus
        // other 500 gives 12845, written as 00 00 32 2D.
        this.emvService.NAPIEMVL2SetData(0x81, BytesUtils.intToBytes((int) fAmountAuth,4), 4);
        this.emvService.NAPIEMVL2SetData(0x9F02, BytesUtils.hexToBytes(String.format("", fAmountAuth)), 6);
        // When no other amount was given, 9F03 is set to six zero bytes.
        if(!bIsOtherExist)
            this.emvService.NAPIEMVL2SetData(0x9F03,new byte[]{0x00,0x00,0x00,0x00,0x00,0x00},6);

        //set transaction date time,when not set before
        if((ucTransDateTimeExist&0x01)==0x00)
        {
            String strCurTime = TimeUtils.getCurrentTime("");
            LoggerUtils.d("111 data:" + strCurTime);
            this.emvService.NAPIEMVL2SetData(0x9A, BytesUtils.hexToBytes(strCurTime), 3);
        }
        if((ucTransDateTimeExist&0x02)==0x00)	//transaction time was not set
        {
            String strCurTime = TimeUtils.getCurrentTime("");
            LoggerUtils.d("111 time:" + strCurTime);
            this.emvService.NAPIEMVL2SetData(0x9F21, BytesUtils.hexToBytes(strCurTime), 3);
        }

        //unpredictable number
        Crypto cipherModule = (Crypto)NSDKModuleManagerImpl.getInstance().getModule("CRYPTO");
        byte[] tmpbuf = null;
        try {
            tmpbuf = cipherModule.getRandom(4);
        } catch (NSDKException e) {
            LoggerUtils.d("111 cipherModule.getRandom:"+e.getCode());
            e.printStackTrace();
        }
        if(tmpbuf == null)
        {
            tmpbuf= new byte[4];
            new SecureRandom().nextBytes(tmpbuf);
        }
        this.emvService.NAPIEMVL2SetData(0x9F37, tmpbuf,4);

        //T9F41, Transaction Sequence Counter
        if(terminalAtc++ > 99999)
            terminalAtc=1;
        LoggerUtils.d("nTerminalATC:" + terminalAtc);
        String strAtc = String.format("", terminalAtc);
        LoggerUtils.d("" + strAtc);
        // The formatted counter is converted to BCD and always written to 9F41 with length 4.
        tmpbuf = BytesUtils.str2bcd(strAtc, false);
        LoggerUtils.d("usTerminalATC:" + BytesUtils.bytesToHex(tmpbuf));
        this.emvService.NAPIEMVL2SetData(0x9F41, tmpbuf,4);
    }
    private byte[] getAidBytes()
    {
        // Tries 4F, then 84, then 9F06, and returns the first one the kernel holds, or null if it
        // holds none of them.
        byte[] aid=getCardData(0x4F);	//AID
        if(aid==null)
        {
            aid=getCardData(0x84);	//DF name
            if(aid==null)
            {
                aid=getCardData(0x9F06);	//terminal AID
            }
        }

        return aid;
    }
    /**
     * Hands the selected AID to the final-select callback and writes every TLV it returns into the
     * kernel. Returns -10000 without an AID and L3_ERR_PARAM when returned bytes parse to no TLVs.
     * Otherwise it returns the callback's own result, after applying any returned TLVs even if
     * that result is an error.
     */
    private int finishSelection()
    {
        int ret;
        int[] pOutLength = new int[1];

        byte[] aid=getAidBytes();
        if(aid==null)
            return -10000;

        byte[] pOutData = new byte[2000];

        ret = this.callback.onFinalSelect(2, aid, pOutData, pOutLength);
        if (pOutLength[0] > 0) {
            EmvTLV[] list = TLVUtils.getTLVList(pOutData, 0, pOutLength[0]);
            if(list.length==0)
                return ErrorCode.L3_ERR_PARAM;
            for (EmvTLV emvTLV : list) {
                this.emvService.NAPIEMVL2SetData(emvTLV.getTag(), emvTLV.getValue(), emvTLV.getLen());
            }
        }
        return ret;
    }
    /**
     * Returns the account-selection callback's result, logging it when nonzero.
     */
    private int selectAccount()//check account type
    {
        int ret;
        if((ret=this.callback.selectAccount())!=0)
        {
            LoggerUtils.d("111 selectAccount, ret="+ret);
            return ret;
        }
        return 0;
    }
    /**
     * Maps the AID's first five bytes to a small association code by comparing them with fixed
     * patterns in turn; the first match wins. Returns -1 without an AID and -2 when nothing
     * matches. startTransaction uses code 1 in its fallback decision.
     */
    private int getCardAssociation()
    {
        byte[] aid=this.getAidBytes();
        if(aid==null)
            return -1;

        if(BytesUtils.compareBytes(aid, new byte[]{},5))
        {
            return 1;
        }
        if(BytesUtils.compareBytes(aid, new byte[]{},5))
        {
            return 2;
        }
        if(BytesUtils.compareBytes(aid, new byte[]{},5))
        {
            return 5;
        }
        if(BytesUtils.compareBytes(aid, new byte[]{},5))
        {
            return 3;
        }
        if(BytesUtils.compareBytes(aid, new byte[]{},5))
        {
            return 6;
        }

        return -2;
    }
    /**
     * A kernel error code of 0 is turned into L3_ERR_KERNEL_ERR, so a failed step never reaches
     * the caller as success.
     */
    private int getErrorCode()
    {
        int ret=this.getLastErrorCode();
        LoggerUtils.d("" + ret);
        if(ret == 0)
            return ErrorCode.L3_ERR_KERNEL_ERR;
        else
            return ret;
    }
    /**
     * Runs the kernel's CVM loop. Each kernel call returns the next method in CVMResult[0]; this
     * code performs it, writes the outcome into CVMStatus[0] and calls the kernel again. It
     * returns 0 when the kernel reports method 0x00 or one early-exit case, -10 on a kernel -10,
     * or one of the two CDCVM error codes. Codes 0x01, 0x03, 0x04 and 0x05 leave the switch and go
     * to offline PIN entry.
     */
    private int cardholderVerify()
    {
        byte[] CVMResult = new byte[1];      		// CVM id
        byte[] CVMStatus = new byte[10]; 		// [0] is the status reported back to the kernel
        byte[] pinVerifyResult = new byte[16];	// status words returned by the offline PIN callback
        byte[] bTmp;
        int requestPinType;
        publickey pinPK=null;
        byte numOfVerifyPinTry;

        int ret;
        CVMResult[0] = 0;
        while(true)
        {
            ret = this.emvService.NAPIEMVL2CardholderVerification(CVMResult, CVMStatus);
            LoggerUtils.v("111 NAPIEMVL2CardholderVerification ret: " + ret);
            LoggerUtils.v("" + BytesUtils.bytesToHex(CVMResult));
            // -10 is the only kernel return that ends the loop directly; other returns are judged
            // by CVMResult.
            if(-10==ret)
                return -10;
            // Early exit: 9F34 holds 3 bytes whose last byte is 0x01 and the kernel left status
            // 19.
            if((bTmp = getCardData(0x9F34))!=null && bTmp.length==3 && bTmp[2]==0x01 && CVMStatus[0]==19)
            {
                LoggerUtils.v("");
                return 0;
            }
            LoggerUtils.v("" + CVMResult[0]);

            switch(CVMResult[0])
            {
                case 0x00:
                    LoggerUtils.v("");
                    return 0;
                case 0x01:
                case 0x04:
                    break;
                case 0x02:
                    LoggerUtils.v("111 ---online pin---");
                    // Online PIN outcome codes: 10 when a PIN was entered, 2 when bypassed, 3 on
                    // cancel or timeout, 1 on any other failure. The kernel then moves on.
                    ret = this.callback.getPin(0,0, null, null);
                    LoggerUtils.v("111 getPIN, nRet=" + ret);
                    if(ret == 0)
                        CVMStatus[0] = 10;
                    else if(ret == ErrorCode.L3_ERR_BYPASS)
                        CVMStatus[0] = 2;
                    else if(ret != ErrorCode.L3_ERR_CANCEL && ret != ErrorCode.L3_ERR_TIMEOUT)
                        CVMStatus[0] = 1;
                    else
                        CVMStatus[0] = 3;
                    continue;
                case 0x03:
                case 0x05:
                    // Signature is noted here, and the case also breaks to offline PIN entry.
                    this.signatureRequired = true;
                    break;
                case 0x1E:
                    this.signatureRequired = true;
                    // Signature alone: it is recorded and status 0 is sent back without any PIN
                    // step.
                    CVMStatus[0] = 0;
                    continue;
                case 0x1F:
                    LoggerUtils.d("111 CUSTOM_CONDITION=" + BytesUtils.bytesToHex(CVMStatus));
                    // This branch runs only when isCdcvmRequired holds and the kernel's status has
                    // both bits 0x21; otherwise it answers 18. DF45 is read straight from the
                    // card; without it the answer is 19, and with bit 0x10 of its first byte clear
                    // the not-enrolled error is returned.
                    if(this.isCdcvmRequired() && (CVMStatus[0] & 0x21) == 0x21)
                    {
                        byte[] transOptions = this.getEmvDataFromCard(0xDF45);
                        LoggerUtils.d(""+BytesUtils.bytesToHex(transOptions));
                        if(transOptions==null)
                        {
                            CVMStatus[0] = 19;
                            continue;
                        }
                        if( (transOptions[0]&0x10)!=0x10 )//No Enrolled
                        {
                            LoggerUtils.d("111 L3_ERR_DISCOVER_CDCVM_NO_ENROLLED");
                            return ErrorCode.L3_ERR_DISCOVER_CDCVM_NO_ENROLLED;
                        }
                        byte[] capacityValue = this.getEmvDataFromCard(0x9F52);
                        LoggerUtils.d(""+BytesUtils.bytesToHex(capacityValue));
                        // A 9F52 of 7 or more bytes decides the result. Byte 4 bit 0x20 sets bit
                        // 0x20 in TVR byte 2 and answers 19. Byte 6 bit 0x02 clear returns the
                        // CDCVM error. Byte 6 bit 0x01 answers 19. Otherwise 9F34 is written and
                        // verification ends. A missing or shorter 9F52 answers 19.
                        if(capacityValue!=null && capacityValue.length>=7)
                        {
                            if((capacityValue[4]&0x20)==0x20)
                            {
                                byte[] tvr = this.getCardData(0x95);
                                LoggerUtils.d(""+BytesUtils.bytesToHex(tvr));
                                if(tvr!=null && tvr.length==5)
                                {
                                    tvr[2] = (byte) (tvr[2] | 0x20);
                                    LoggerUtils.d("111 ---TVR after---:" + BytesUtils.bytesToHex(tvr));
                                    this.setCardData(0x95, tvr);
                                }
                                CVMStatus[0] = 19;
                                continue;
                            }
                            if((capacityValue[6]&0x02)==0)
                            {
                                LoggerUtils.d(""+BytesUtils.bytesToHex(capacityValue));
                                LoggerUtils.d("111 L3_ERR_DISCOVER_CDCVM");
                                return ErrorCode.L3_ERR_DISCOVER_CDCVM;
                            }
                            if((capacityValue[6]&0x01)==0x01)
                            {
                                CVMStatus[0] = 19;
                                continue;
                            }
                            bTmp = new byte[3];
                            // The new 9F34 keeps the first two status bytes and ends in 0x02, and
                            // the method returns 0 without calling the kernel again.
                            System.arraycopy(CVMStatus, 0, bTmp, 0, 2);
                            bTmp[2] = 0x02;
                            this.setCardData(0x9F34, bTmp);
                            LoggerUtils.d("111 ---set CVMResult---:" + (BytesUtils.bytesToHex(bTmp)));
                            return 0;
                        }
                        CVMStatus[0] = 19;
                        continue;
                    }
                    CVMStatus[0] = 18;
                    continue;
                case 0x20:
                {
                    byte[] credentialType;
                    byte[] credentials;
                    // A missing 9F62 gives a one-byte zero type so the callback always gets a type
                    // byte; 9F61 may still be null.
                    if((credentialType = this.getCardData(0x9F62)) == null)
                    {
                        credentialType=new byte[1];
                    }
                    credentials = this.getCardData(0x9F61);

                    // Accepted credentials answer 0, rejected ones 19.
                    if(this.callback.checkCredentials(credentialType[0], credentials) == 0)
                        CVMStatus[0] = 0;
                    else
                        CVMStatus[0] = 19;
                    continue;
                }
                default:
                    // Any CVM code not handled above is answered with 18.
                    CVMStatus[0] = 18;
                    continue;
            }

            //offline PIN entry
            if(CVMResult[0]!=0x03 && CVMResult[0]!=0x01)
            {
                requestPinType = 2;
                pinPK = new publickey();
                this.emvService.NAPIEMVL2GetPinpk(pinPK);
            }
            else
            {
                requestPinType = 1;
            }
            // The kernel's status byte at this point is passed to the callback as the remaining
            // try count.
            numOfVerifyPinTry = CVMStatus[0];
            LoggerUtils.v("111 ---offline pin---");
            LoggerUtils.v("111 pinType=" + requestPinType + ",pinTryCount=" + numOfVerifyPinTry);
            if(pinPK != null)
                LoggerUtils.v("111 pinPK.pk_mod_len = " + pinPK.pk_mod_len);
            ret = this.callback.getPin(requestPinType, numOfVerifyPinTry, pinPK, pinVerifyResult);
            LoggerUtils.v("111 getPIN, nRet=" + ret);
            LoggerUtils.v(""+BytesUtils.bytesToHex(pinVerifyResult));
            if(ret == 0)
            {
                // The callback returns the card's status word in bytes 0 and 1; -112 is 0x90 as a
                // signed byte, so only 90 00 counts as a verified PIN (status 4).
                if(-112 == pinVerifyResult[0] && 0x00==pinVerifyResult[1])
                {
                    LoggerUtils.d("111 --EMVL2_CVS_OFFLINEPIN_VERIFICATION_OK---");
                    CVMStatus[0] = 4;
                }
                else
                {
                    LoggerUtils.d("111 --EMVL2_CVS_OFFLINEPIN_VERIFICATION_FAIL---");
                    CVMStatus[0] = 5;
                    // On failure the card's two status bytes travel back to the kernel in
                    // CVMStatus[1] and [2] along with status 5.
                    CVMStatus[1] = pinVerifyResult[0];
                    CVMStatus[2] = pinVerifyResult[1];
                }
            }
            else if(ret == ErrorCode.L3_ERR_BYPASS)
                CVMStatus[0] = 2;
            else if(ret != ErrorCode.L3_ERR_CANCEL && ret != ErrorCode.L3_ERR_TIMEOUT)
                CVMStatus[0] = 1;
            else
                CVMStatus[0] = 3;
        }	//end of while(true)
    }
    private String getPan()
    {
        String strPan;
        // 5A is preferred; track 2 equivalent data in 57 is used only when 5A yields nothing.
        strPan = getPanFromTag5A();
        if(strPan==null)
            strPan = getPanFromTag57();
        return strPan;
    }
    private String getPanFromTag5A()
    {
        byte[] tagdata=this.getCardData(0x5A);
        if(tagdata==null)
        {
            LoggerUtils.e("111 5A is null");
            return null;
        }

        // The PAN is the hex text up to the first F pad digit. For example 12 34 56 78 90 12 34 5F
        // gives "123456789012345". The 19-digit limit is checked only when no pad digit is found.
        String strTmpPan = BytesUtils.bytesToHex(tagdata);
        int panLength;
        for(panLength = 0; panLength < strTmpPan.length(); panLength++)
        {
            if(strTmpPan.charAt(panLength)=='f' || strTmpPan.charAt(panLength)=='F')	//padding
                return strTmpPan.substring(0, panLength);
        }
        if(panLength>19)
        {
            LoggerUtils.e("" + panLength + " exceed max len 19");
            return null;
        }
        return strTmpPan.substring(0, panLength);
    }
    private String getPanFromTag57()
    {
        byte[] tagdata=this.getCardData(0x57);		//Track 2 equivalent data
        if(tagdata==null)
            return null;
        String strTmp = BytesUtils.bytesToHex(tagdata);
        int panLength = 0;

        // Digits before the D separator form the PAN. For example "1234567890123456D2512..." gives
        // 16 digits; with no separator the whole text is used, and more than 19 digits return
        // null.
        for(panLength=0; panLength<strTmp.length(); panLength++)
        {
            if(strTmp.charAt(panLength)=='D' || strTmp.charAt(panLength)=='d')
                break;
        }
        if(panLength>19)
        {
            LoggerUtils.e("" + panLength + "exceed Max len 19");
            return null;
        }
        return strTmp.substring(0,panLength);
    }
    private byte[] getCardData(int tag)
    {
        // Reads into a 256-byte buffer and returns a copy trimmed to the length the kernel
        // reports; a length of 0 or less means absent and gives null.
        byte[] tagData=new byte[256];
        int len =this.emvService.NAPIEMVL2GetData(tag, tagData,256);
        if(len<=0)
            return null;
        byte[] outputData=new byte[len];
        System.arraycopy(tagData, 0, outputData, 0, len);
        return outputData;
    }
    private int setCardData(int tag,  byte[] value)
    {
        // The length comes from the array, so the whole array is written; a null value would
        // throw.
        return this.emvService.NAPIEMVL2SetData(tag, value,value.length);
    }
    private int getLastErrorCode()
    {
        return this.emvService.NAPIEMVL2GetErrorCode();
    }
    /**
     * Returns 1 when the PAN and PAN sequence number are listed in the exception file, else 0; the
     * result feeds risk management. The check runs only when DF24 bit 0x0308 (byte 3, mask 0x08)
     * is set, and a missing PAN counts as not listed.
     */
    private int checkBlackList()
    {
        String strPan;
        byte[] panSeqNumberData;
        byte panSeqNumber;

        if( !isBitSet(0x0308, this.terminalStatus) )
            return 0;

        strPan = this.getPan();
        if(strPan==null)
            return 0;

        // Without 5F34 the lookup uses 0xFF as the sequence number.
        panSeqNumber = (byte)0xff;
        if( (panSeqNumberData=getCardData(0x5F34))!=null )
        {
            panSeqNumber = panSeqNumberData[0];
        }

        if( new ExceptionFileImpl().isExist(strPan,panSeqNumber) )
            return 1;
        return 0;
    }
    /**
     * Works out the reply type for the second GENERATE AC and writes the matching response code to
     * 8A. With a host reply, 8A takes the host code; one fixed code returns 1, a second fixed code
     * returns 1 only when DF24 bit 0x0510 is set and the voice referral callback returns 0, and
     * anything else returns 0.
     */
    private int handleOnlineResult(boolean reqOnLineResult, byte[] responseCode, int nAppReplyType)
    {
        byte[] tvr;
        int i;
        if(reqOnLineResult)
        {
            this.emvService.NAPIEMVL2SetData(0x8A, responseCode, 2);
            if(BytesUtils.compareBytes(responseCode, new byte[] {}, 2))
                return 1;
            if(BytesUtils.compareBytes(responseCode, new byte[] {}, 2))
            {
                if(isBitSet(0x0510, this.terminalStatus) && this.callback.voiceReferrals()==0)
                    return 1;
                return 0;
            }
            return 0;
        }

        LoggerUtils.d("111 --------Online Fail------");
        // A reply type of 1 forces the decline code and 0 even when the offline-approval test
        // below would pass.
        if(nAppReplyType==1)
        {
            LoggerUtils.v("111 ----Unable go online, then Force decline---");
            responseCode = new byte[]{0x5a,0x33}; //Force decline
            this.setCardData(0x8A, responseCode);
            return 0;
        }
        // Offline approval when the host cannot be reached is tried only when TVR byte 3 bit 0x08
        // is clear and both DF24 bits 0x0420 and 0x0408 are set.
        if( ((tvr=this.getCardData(0x95))[3] & 0x08) == 0 &&
                isBitSet(0x0420, this.terminalStatus) && isBitSet(0x0408, this.terminalStatus)	)
        {
            byte[] iacDefault = getCardData(0x9F0D);
            // Without a card IAC-default, all five bytes are taken as FF, so any set TVR bit
            // blocks approval.
            if(iacDefault == null)
                iacDefault=new byte[]{(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff};

            // Stops at the first byte where the IAC-default or the TAC-default shares a bit with
            // the TVR. An all-zero TVR runs to i = 5 and approves; a TVR with 0x80 in byte 0 and
            // IAC FF stops at i = 0 and declines.
            for(i=0; i<5 && (iacDefault[i]&tvr[i])==0 && (this.config.tacDefault[i] & tvr[i])==0; i++)
            {
            }
            LoggerUtils.v("111 IAC-default:" + BytesUtils.bytesToHex(iacDefault));
            LoggerUtils.v("111 TAC-default:" + BytesUtils.bytesToHex(this.config.tacDefault));
            LoggerUtils.v(""+BytesUtils.bytesToHex(tvr));
            if(i==5)
            {
                LoggerUtils.v("--------Unable go online, Offline Approve--------");
                responseCode = new byte[]{0x59,0x33}; //Offline Approve
                this.setCardData(0x8A, responseCode);
                return 1;
            }
        }
        responseCode = new byte[]{0x5a,0x33}; //decline
        this.setCardData(0x8A, responseCode);
        return 0;
    }
    private boolean isCdcvmRequired()
    {
        // True only for an AID of at least five bytes that matches one of four fixed five-byte
        // prefixes.
        byte[] aid = getAidBytes();
        LoggerUtils.d("" + aid);
        if( aid == null || aid.length < 5)
            return false;

        if( !BytesUtils.compareBytes(aid, new byte[]{}, 5) &&
                !BytesUtils.compareBytes(aid, new byte[]{}, 5) &&
                !BytesUtils.compareBytes(aid, new byte[]{}, 5) &&
                !BytesUtils.compareBytes(aid, new byte[]{}, 5))
            return false;
        return true;
    }

    /**
     * Reads one data object straight from the card, outside the kernel's tag store, by sending a
     * command built from the tag. The reply must have at least 2 bytes and end in 9000; the status
     * word is stripped and the TLVs parsed. Only the value whose tag equals the requested tag is
     * returned; any failure gives null.
     */
    private byte[] getEmvDataFromCard(int tag)
    {
        String c = "" + Integer.toHexString(tag).toUpperCase()+"00";	//tag followed by Le
        LoggerUtils.d("getEmvDataFromCard c:"+c);

        byte[] bufCommand = BytesUtils.hexToBytes(c);

        byte[] responseData = new byte[256];
        LoggerUtils.d("getEmvDataFromCard: " + tag);

        int[] responseLength = new int[1];
        int ret = EmvConfigUtils.jniGetICCardData(0, 0, bufCommand.length, bufCommand, responseLength, responseData);
        LoggerUtils.d("getEmvDataFromCard: " + "ret: " +ret);
        if (ret != 0)
            return null;

        LoggerUtils.d("getEmvDataFromCard: " + "responseLength: " +responseLength[0]);
        byte[] response = new byte[responseLength[0]];
        System.arraycopy(responseData, 0, response, 0, responseLength[0]);
        LoggerUtils.d("getEmvDataFromCard: " + "response: " + BytesUtils.bytesToHex(response));

        if(responseLength[0]<2)
            return null;
        if(!BytesUtils.bytesToHex(response).endsWith("9000"))
            return null;

        byte[] responseValue = new byte[responseLength[0]-2];
        // For example, a reply DF 45 01 10 90 00 leaves DF 45 01 10, which parses to tag DF45 with
        // value 10.
        System.arraycopy(response, 0, responseValue, 0, responseLength[0]-2);
        LoggerUtils.d("getEmvDataFromCard: " + "response value: " + BytesUtils.bytesToHex(responseValue));

        EmvTLV[] tlvArr = TLVUtils.getTLVList(responseValue, 0, responseValue.length);
        if(tlvArr.length==0)
            return null;
        for(EmvTLV item:tlvArr)
        {
            if(item.getTag() == tag)
                return item.getValue();
        }

        return null;
    }

    /**
     * Pairs a terminal AID with the file offset of its record; the placeholder aidlist_emv made
     * here is replaced in buildAidList.
     */
    private class AidEntry {
        aidlist_emv aidList;
        int fileOffset;

        private AidEntry() {
            this.aidList = new aidlist_emv();
        }
    }

    /**
     * Must run before each startTransaction: it clears the kernel's tag data and recreates the
     * lists, config and result buffers. terminalStatus is not reset here and keeps its last value
     * until a DF24 is read or set.
     */
    public int initTransaction() {
        LoggerUtils.d("111 contact initTransaction->");
        this.emvService.NAPIEMVL2InitTagData();// re-init before start
        this.config = new ConfigData();
        this.candidateList = new ArrayList<>();
        this.aidLists = new ArrayList<>();
        this.aidEntries = new ArrayList<>();

        this.signatureRequired = false;
        this.cryptogramStatus = new int[1];

        this.cardResponse = new byte[80];
        this.cardResponseLength = new int[1];
        return 0;
    }

    /**
     * Runs the transaction up to the first GENERATE AC and reports the path in nTransFlow[0]. It
     * sets 0 when the simple flow stops after reading data, 5 or 4 after the first AC returns -14
     * or -12 (returning 0), and 3 for -13 with an error. Everything else gives 1 with an error.
     * The flow-control buffer and the four-byte recovery parameter from configTlv steer fallback,
     * prompts and PAN confirmation.
     */
    public int startTransaction(EmvTLV[] configTlv, int[] nTransFlow) {
        int ret = 0;
        boolean isAutoSelect = false;
        boolean isCardholdConfirm = false;
        boolean isAlwaysSelect = false;
        // Byte 0 equal to 1 turns fallback off. Bits 0x20, 0x40 and 0x80 of byte 1 allow fallback
        // when the kernel's last error is -5, -18 or -6. The default 0x1F allows none of them.
        byte[] bufPBOCTransFlow = new byte[]{0x0,0x1f,0x0};
        byte riskManagementOption = 0;
        int paymentMethod = 0;
        byte transactionType = 0;
        boolean isSimpleFlow = false;

        // Byte 0 bit 0x80 forces the selection prompt and bit 0x40 asks for PAN confirmation; byte
        // 2 bit 0x08 raises UI event 1 after the card powers on.
        byte[] paypassTerminalParamRecovery = new byte[]{(byte)0x40,(byte)0x00,(byte)0x38,(byte)0x00};

        //parse config params
        for(int i =0; i < configTlv.length; i++)
        {
            int tlvLength = configTlv[i].getLen();
            int tlvTag = configTlv[i].getTag();
            switch(tlvTag)
            {
                case 0x9C:
                    if(tlvLength == 1)
                        transactionType = configTlv[i].getValue()[0];
                    break;
                case 0x1F8122:
                {
                    if(tlvLength == 3)
                        System.arraycopy(configTlv[i].getValue(), 0, bufPBOCTransFlow, 0, 3);
                    break;
                }
                case 0x1F8126:
                {
                    if(tlvLength == 1)
                        riskManagementOption = configTlv[i].getValue()[0];
                    break;
                }
                case 0x1F8128:
                {
                    // Only the first byte is checked, without the length test the other options
                    // use.
                    if(configTlv[i].getValue()[0] == 0x1)
                        isSimpleFlow = true;
                    break;
                }
                case 0x1F8164:
                {
                    if(tlvLength==1)
                    {
                        // Both 1F8164 and 1F8165 set isAlwaysSelect, so whichever comes later in
                        // configTlv wins.
                        isAlwaysSelect = false;
                        if((configTlv[i].getValue()[0]&0x80)==0x80)
                            isAlwaysSelect = true;
                    }
                    break;
                }
                case 0x1F8165:
                {
                    if(tlvLength==4)
                    {
                        System.arraycopy(configTlv[i].getValue(), 0, paypassTerminalParamRecovery, 0, 4);
                        isAlwaysSelect = false;
                        if((paypassTerminalParamRecovery[0]&0x80)==0x80)
                            isAlwaysSelect = true;
                    }
                    break;
                }
                default:
                    break;
            }
        }

        LoggerUtils.d("111 fallbackCtrl:" + BytesUtils.bytesToHex(bufPBOCTransFlow));
        // Set to 1 first so that every early error return reports the normal path.
        nTransFlow[0] = 1;
        ret = CardDetector.getInstance().powerOnCard();
        LoggerUtils.d("111 cardActivate ret:"+ret);
        if(ret!=0)
        {
            // A power-on failure reports an activation error when byte 0 is 1; otherwise it asks
            // the caller to fall back.
            if(bufPBOCTransFlow[0]==0x01)
                return ErrorCode.L3_ERR_ACTIVATE;
            else
                return ErrorCode.L3_ERR_FALLBACK;
        }

        if( (paypassTerminalParamRecovery[2]&0x08)==0x08 )
        {
            ret=this.callback.uiEvent(1, null);
            if(ret!=0)
                return ret;
        }

        //read AID settings from file and build the AID list
        ret = buildAidList();
        if (ret < 0)
        {
            LoggerUtils.e("111 buildAidList fail, ret=" + ret);
            return ret;
        }

        LoggerUtils.d("111 candidate_l2:" + this.candidateList.isEmpty());
        LoggerUtils.d("" + this.aidLists.isEmpty());

        // -200 and -201 are not failures: they switch on auto-select or cardholder confirmation,
        // and selection goes ahead. For example, with last error -5 and the default byte 1 of
        // 0x1F, 0x1F & 0x20 is 0, so the last error is returned; with byte 1 of 0x3F the caller is
        // told to fall back.
        ret = this.emvService.NAPIEMVL2BuildCandidateList(this.candidateList, this.aidLists);
        LoggerUtils.d("" + ret);
        if(ret!=0)
        {
            LoggerUtils.d("" + this.getLastErrorCode());
            if(ret==-200)
            {
                isAutoSelect=true;
            }
            else if(ret==-201)
            {
                isCardholdConfirm=true;
            }
            else if(ret!=-2				//not empty application
                    && bufPBOCTransFlow[0]!=1 && (-5!=this.getLastErrorCode() || (bufPBOCTransFlow[1]&0x20)!=0) && (-18!=this.getLastErrorCode() || (bufPBOCTransFlow[1]&0x40)!=0) && (-6!=this.getLastErrorCode() || (bufPBOCTransFlow[1]&0x80)!=0))
            {
                LoggerUtils.d("111 ---FALLBACK---");
                return ErrorCode.L3_ERR_FALLBACK;
            }
            else
                return this.getLastErrorCode();
        }

        //display candidate list and prompt user to select
        int[] fileOffset = new int[1];
        // The loop repeats selection, config loading, transaction data and final select whenever
        // InitiateApplication returns -11. Each pass calls setTransactionData again and so
        // advances the sequence counter again.
        while(true)
        {
            //select application
            ret = this.selectApplication(isAlwaysSelect, isCardholdConfirm, isAutoSelect, fileOffset);
            if (0 != ret)
            {
                if(ret == ErrorCode.L3_ERR_CANCEL)
                {
                    return ret;
                }
                else if(ret == ErrorCode.L3_ERR_TIMEOUT)
                    return ret;

                // The same fallback test as after candidate building, without the -6 clause.
                if(bufPBOCTransFlow[0]!=1 && (-5!=this.getLastErrorCode() || (bufPBOCTransFlow[1]&0x20)!=0) && (-18!=this.getLastErrorCode() || (bufPBOCTransFlow[1]&0x40)!=0))
                {
                    LoggerUtils.d("111 ---FALLBACK---");
                    return ErrorCode.L3_ERR_FALLBACK;
                }
                else
                {
                    return this.getLastErrorCode();
                }
            }

            //load the configuration stored for the selected AID
            ret = this.loadConfigFromFile(fileOffset[0]);
            if(ret!=0)
                return ret;

            //set transaction data
            this.setTransactionData(configTlv);

            //Final Select
            ret = this.finishSelection();
            if(ret!=0)
            {
                LoggerUtils.d("111 onFinalSelect, ret="+ret);
                return ret;
            }

            byte[] tmpBuf;
            // DF24 byte 0 bit 0x08 turns on language selection, with the card's 5F2D passed to the
            // callback.
            if(isBitSet(0x0008, this.terminalStatus))
            {
                tmpBuf = getCardData(0x5F2D);
                if ((ret = this.callback.selectLanguage(tmpBuf)) != 0) {
                    LoggerUtils.d("111 select language, ret=" + ret);
                    return ret;
                }
            }

            //select account
            if (isBitSet(0x0680, this.terminalStatus)) {
                if ((ret = this.selectAccount()) != 0)
                {
                    LoggerUtils.d("111 onSelectAccount, ret=" + ret);
                    return ret;
                }
            }

            int nCardAssociation = this.getCardAssociation();
            LoggerUtils.d("111 CardAssociation=" + nCardAssociation);

            ret = this.emvService.NAPIEMVL2InitiateApplication(this.candidateList);
            LoggerUtils.d(""+ret);
            if (ret == 0)
                break;

            if(ret == -11)
                continue;

            // A failure other than -11 becomes fallback only for association code 1 with byte 0 of
            // the flow-control buffer equal to 0.
            if(nCardAssociation == 1 && bufPBOCTransFlow[0] == 0)
            {
                LoggerUtils.d("111 ---FALLBACK(VISA)---");
                return ErrorCode.L3_ERR_FALLBACK;
            }
            return this.getErrorCode();
        }

        //Read AP Data from ICC(mainly for read TLVs)
        ret = this.emvService.NAPIEMVL2ReadApplicationData();
        LoggerUtils.d("" + ret);
        if(ret!=0)
            return this.getErrorCode();

        // Refund (9C 0x20) with flow option bit 0x80, or void (9C 0x02) with bit 0x40, stops after
        // reading application data and reports path 0.
        if(transactionType == (byte)0x20)
        {
            if((this.config.transFlowOptions[0] & 0x80)!=0x0)
            {
                LoggerUtils.d("111 ---Simple flow for CT Refund---");
                //Simple flow
                nTransFlow[0]=0;
                return 0;
            }
        }
        else if(transactionType == (byte)0x02)
        {
            if((this.config.transFlowOptions[0] & 0x40)!=0x0)
            {
                LoggerUtils.d("111 ---Simple flow for CT Void---");
                //Simple flow
                nTransFlow[0]=0;
                return 0;
            }
        }
        if(isSimpleFlow)
        {
            LoggerUtils.d("111 ---Simple flow ---");
            //Simple flow
            nTransFlow[0]=0;
            return 0;
        }

        //use the card's application version when it is in the configured list
        {
            byte[] cardAppVersion,terminalAppVersion,appVersion;
            // When the card's 9F08 differs from the terminal's 9F09 and appears in the configured
            // list, 9F09 is overwritten with it. For example, a list of 00 8C 00 96 and a card
            // version of 00 96 match at the second entry.
            if(this.config.appVersionCount>0 && ((cardAppVersion=getCardData(0x9F08)) != null )&&!BytesUtils.compareBytes(terminalAppVersion=getCardData(0x9F09), cardAppVersion, 2))
            {
                if(terminalAppVersion!=null)
                    LoggerUtils.d("111 jniNAPIEMVL2OfflineDataAuthentication, ret=" + BytesUtils.bytesToHex(terminalAppVersion));
                LoggerUtils.d("111 jniNAPIEMVL2OfflineDataAuthentication, ret=" + BytesUtils.bytesToHex(cardAppVersion));
                LoggerUtils.d("111 jniNAPIEMVL2OfflineDataAuthentication, ret=" + BytesUtils.bytesToHex(this.config.appVersions));
                appVersion=new byte[2];
                for(int i=0, iOffset=0; i<this.config.appVersionCount; i++, iOffset+=2){
                    System.arraycopy(this.config.appVersions, iOffset, appVersion, 0, 2);
                    if(BytesUtils.compareBytes(appVersion, cardAppVersion, 2))
                    {
                        this.setCardData(0x9F09, cardAppVersion);
                        break;
                    }
                }
            }
        }

        //pan confirmation
        if((paypassTerminalParamRecovery[0]&0x40)==0x40)
        {
            String strPan = getPan();
            if( (ret = this.callback.confirmPan(strPan)) != 0 )
            {
                // A rejected PAN reports path 1 together with the callback's result.
                nTransFlow[0]=1;
                return ret;
            }
        }

        //offline data authentication
        ret = this.emvService.NAPIEMVL2OfflineDataAuthentication(this.config.df44Data,this.config.df44Length);
        LoggerUtils.d("111 jniNAPIEMVL2OfflineDataAuthentication, ret=" + ret);
        if(ret!=0)
        {
            // Kernel result -300 with DF24 bit 0x0120 raises UI event 2, but the transaction still
            // ends with the error.
            if(ret == -300 && isBitSet(0x0120, this.terminalStatus))
            {
                this.callback.uiEvent(2, null);
            }
            return this.getErrorCode();
        }

        //Restrictions Processing
        ret = this.emvService.NAPIEMVL2ProcessingRestrictions();
        LoggerUtils.d("111 jniNAPIEMVL2ProcessingRestrictions, ret=" + ret);
        if(ret!=0)
        {
            return this.getErrorCode();
        }

        //cardholder verification
        ret = this.cardholderVerify();
        LoggerUtils.d("111 cardHolderVerfication, ret=" + ret);
        if(ret!=0)
        {
            if(ret==ErrorCode.L3_ERR_DISCOVER_CDCVM||ret==ErrorCode.L3_ERR_DISCOVER_CDCVM_NO_ENROLLED)
                return ret;
            return this.getErrorCode();
        }

        //black list check
        int blackCard = checkBlackList();
        LoggerUtils.d("111 blackCard=" + blackCard);
        byte[] riskManagementData = new byte[6];

        //Risk Management
        ret = this.emvService.NAPIEMVL2RiskManagement(blackCard, riskManagementOption, riskManagementData, this.config.targetPercentage,this.config.maxTargetPercentage, this.config.floorLimit);
        LoggerUtils.d("" + ret);
        if(ret!=0)
        {
            return this.getErrorCode();
        }
        LoggerUtils.d("transFlowOptions()=" + BytesUtils.bytesToHex(this.config.transFlowOptions));
        LoggerUtils.d("ucTransType()="+transactionType);
        // A refund with flow option bit 0x20 sets TAC-denial to all FF, so any TVR bit drives the
        // terminal to decline.
        if(transactionType == (byte)0x20)
        {
            if((this.config.transFlowOptions[0] & 0x20)!=0x0)
            {
                LoggerUtils.d("111 ---Request AAC For Refund---");
                byte[] aacval = new byte []{(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff};
                System.arraycopy(aacval, 0, this.config.tacDenial, 0, 5);
            }
        }

        LoggerUtils.d("transFlowOptions()=" + BytesUtils.bytesToHex(this.config.transFlowOptions));
        //terminal action analyze
        int[] ucScriptExist=new int[1];
        ret=this.emvService.NAPIEMVL2TerminalActionAnalysis(ucScriptExist,this.config.tacDenial,this.config.tacOnline,this.config.tacDefault,paymentMethod,this.config.df45Data,this.config.df45Length);
        LoggerUtils.d("111 jniNAPIEMVL2TerminalActionAnalysis, ret=" + ret);
        if(ret!=0)
        {
            return this.getErrorCode();
        }
        // With no script flag and flow option byte 1 bit 0x80, TVR byte 0 bit 0x80 is cleared
        // unless bit 0x04 of that byte is also set. For example, 0x80 becomes 0x00, while 0x84
        // stays as is.
        if(0==ucScriptExist[0] && (this.config.transFlowOptions[1] & 0x80)==0x80 )
        {
            byte[] tvr=this.getCardData(0x95);
            LoggerUtils.d(""+BytesUtils.bytesToHex(tvr));
            if(tvr!=null && tvr.length==5 && (tvr[0] & 0x80)==0x80 && (tvr[0]&0x04)==0x00)
            {
                tvr[0]=(byte)(tvr[0]&0x7f);
                this.setCardData(0x95, tvr);
                LoggerUtils.d("" + BytesUtils.bytesToHex(tvr));
            }
        }
        if(transactionType == (byte)0x20)
        {
            if((this.config.transFlowOptions[0] & 0x20)!=0x0)
            {
                LoggerUtils.d("111 ---Request AAC For Refund---");
                // For that refund case the first AC is requested with the script flag cleared.
                ucScriptExist[0] = 0;
            }
        }

        //1st GEN AC
        ret=this.emvService.NAPIEMVL2GenerateAC1st(this.cryptogramStatus, ucScriptExist[0]);
        LoggerUtils.d("" + ret);
        // On -15 the kernel result is replaced by an immediate second GENERATE AC with reply type
        // 0 and no host data, and the switch below judges that result.
        if(ret == -15)
        {
            ret=this.emvService.NAPIEMVL2GenerateAC2nd(this.cryptogramStatus, 0x0, null, 0, null, 0, null, null);
            LoggerUtils.d("" + ret);
        }

        byte[] tmpBuf;
        if ((tmpBuf = getCardData(0x9B)) != null) {
            LoggerUtils.v("" + BytesUtils.bytesToHex(tmpBuf));
        }

        switch(ret)
        {
            case -14:
                nTransFlow[0] = 5;
                break;
            case -13:
                nTransFlow[0] = 3;
                return this.getErrorCode();
            case -12:
                nTransFlow[0] = 4;
                break;
            default:
                nTransFlow[0] = 1;
                return this.getErrorCode();
        }
        return 0;
    }

    /**2nd Generate AC
     * reqOnLineResult: true if the online authorisation succeeded, false otherwise
     * onlineResult2: host response data as TLVs
     * nTransFlow[0]: receives the final status of the transaction
     * */
    public int generateSecondAc(boolean reqOnLineResult, EmvTLV[] onlineResult2, int[] nTransFlow)
    {
        // Splits the host TLVs: issuer script templates 71 and 72 are repacked separately, a
        // 2-byte 8A becomes the response code, 91 goes straight to the kernel, and 1F8112 gives
        // the reply type. handleOnlineResult turns these into the reply type for the second
        // GENERATE AC. Path 4 with 0 is returned for kernel result -12, path 3 with an error for
        // -13, and path 1 with an error otherwise.
        int ret=0;
        byte[] responseCode = new byte[]{0x00,0x00};
        int nAppReplyType=0;
        byte[] respData;
        byte[] extData;
        TLVUtils tlvUtils = new TLVUtils();
        TLVUtils.PackTLV respTemp = tlvUtils.newPackTLV();
        TLVUtils.PackTLV extTemp = tlvUtils.newPackTLV();

        //parse hostData
        for(int i =0; i < onlineResult2.length; i++)
        {
            int tlvLength = onlineResult2[i].getLen();
            int tlvTag = onlineResult2[i].getTag();
            switch(tlvTag)
            {
                case 0x0071:
                {
                    respTemp.append(onlineResult2[i].getTag(),
                            onlineResult2[i].getValue());
                    break;
                }
                case 0x0072:
                {
                    extTemp.append(onlineResult2[i].getTag(),
                            onlineResult2[i].getValue());
                    break;
                }
                case 0x8A:
                {
                    if(tlvLength==2)
                        System.arraycopy(onlineResult2[i].getValue(), 0, responseCode, 0, 2);
                    break;
                }
                case 0x91:
                {
                    this.emvService.NAPIEMVL2SetData(0x91, onlineResult2[i].getValue(), tlvLength);
                    break;
                }
                case 0x1F8112:
                {
                    if(tlvLength==1)
                        nAppReplyType = onlineResult2[i].getValue()[0];
                    break;
                }
                default:
                    break;
            }
        }
        // The reply type from the host data is consumed here and replaced by the one to send to
        // the card.
        nAppReplyType = handleOnlineResult(reqOnLineResult,responseCode,nAppReplyType);
        LoggerUtils.d("111 reqAcType=" + nAppReplyType);

        // The capacity is reset before each call so the kernel knows how much of cardResponse it
        // may fill.
        cardResponseLength[0] = cardResponse.length;
        respData = respTemp.pack();
        extData = extTemp.pack();
        ret=this.emvService.NAPIEMVL2GenerateAC2nd(cryptogramStatus, nAppReplyType, respData, respData.length, extData, extData.length, cardResponse, cardResponseLength);
        LoggerUtils.d("" + ret);
        if(ret == -13)
        {
            nTransFlow[0] = 3;
            return this.getErrorCode();
        }
        if(ret == -12)
        {
            nTransFlow[0] = 4;
            return 0;
        }
        nTransFlow[0] = 1;
        return this.getErrorCode();
    }

    public int freeGlobals() {
         this.emvService.NAPIEMVL2FreeGlobalVariable();
        return 0;
    }

    /**
     * True for exactly the tags that getConfigValue and setConfigValue keep in this class rather
     * than in the kernel.
     */
    public boolean isLocalTag(int tag) {
        switch(tag) {
            case 0xDF11:
            case 0xDF12:
            case 0xDF13:
            case 0xDF15:
            case 0xDF16:
            case 0xDF17:
            case 0xDF22:
            case 0xDF24:
            case 0xDF44:
            case 0xDF45:
            case 0x1F8120:
            case 0x1F812B:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the live internal arrays for the TACs, floor limit, threshold, DF24 and flow
     * options, so changing them changes the config. DF44, DF45 and the version list come back as
     * trimmed copies, or null when empty; unknown tags give null.
     */
    public byte[] getConfigValue(int tag) {
        byte[] value = null;
        switch(tag) {
            case 0xDF11:
                value = this.config.tacDefault;
                break;
            case 0xDF12:
                value = this.config.tacOnline;
                break;
            case 0xDF13:
                value = this.config.tacDenial;
                break;
            case 0xDF15:
                value = this.config.floorLimit;
                break;
            case 0xDF16:
                value = new byte[1];
                value[0] = (byte)this.config.maxTargetPercentage;
                break;
            case 0xDF17:
                value = new byte[1];
                value[0] = (byte)this.config.targetPercentage;
                break;
            case 0xDF22:
                value = this.config.thresholdValue;
                break;
            case 0xDF24:
                value = this.terminalStatus;
                break;
            case 0xDF44:
                if(this.config.df44Length > 0) {
                    value = new byte[this.config.df44Length];
                    System.arraycopy(this.config.df44Data, 0, value, 0, this.config.df44Length);
                }
                break;
            case 0xDF45:
                if(this.config.df45Length > 0) {
                    value = new byte[this.config.df45Length];
                    System.arraycopy(this.config.df45Data, 0, value, 0, this.config.df45Length);
                }
                break;
            case 0x1F8120:
                value = this.config.transFlowOptions;
                break;
            case 0x1F812B:
                if(this.config.appVersionCount > 0) {
                    value = new byte[this.config.appVersionCount * 2];
                    System.arraycopy(this.config.appVersions, 0, value, 0, this.config.appVersionCount * 2);
                }
                break;
            default:
                break;
        }

        return value;
    }

    /**
     * Returns L3_ERR_PARAM for a TAC that is not exactly 5 bytes, for a DF24 that is not 7, or for
     * a floor limit, threshold or flow option over 4 bytes. A version list over 20 bytes is
     * refused too. Shorter values overwrite only the leading bytes, so 2 bytes written to DF15
     * leave bytes 2 and 3 as they were. Unknown tags return 0.
     */
    public int setConfigValue(int tag, byte[] value) {
        int ret = 0;
        switch(tag) {
            case 0xDF11:
                if(value.length != 5) {
                    ret = ErrorCode.L3_ERR_PARAM;
                } else {
                    System.arraycopy(value, 0, this.config.tacDefault, 0, value.length);
                }
                break;
            case 0xDF12:
                if(value.length != 5) {
                    ret = ErrorCode.L3_ERR_PARAM;
                } else {
                    System.arraycopy(value, 0, this.config.tacOnline, 0, value.length);
                }
                break;
            case 0xDF13:
                if(value.length != 5) {
                    ret = ErrorCode.L3_ERR_PARAM;
                } else {
                    System.arraycopy(value, 0, this.config.tacDenial, 0, value.length);
                }
                break;
            case 0xDF15:
                if(value.length > 4) {
                    ret = ErrorCode.L3_ERR_PARAM;
                } else {
                    System.arraycopy(value, 0, this.config.floorLimit, 0, value.length);
                }
                break;
            case 0xDF16:
                this.config.maxTargetPercentage = value[0];
                break;
            case 0xDF17:
                this.config.targetPercentage = value[0];
                break;
            case 0xDF22:
                if(value.length > 4) {
                    ret = ErrorCode.L3_ERR_PARAM;
                } else {
                    System.arraycopy(value, 0, this.config.thresholdValue, 0, value.length);
                }
                break;
            case 0xDF24:
                LoggerUtils.d("" + BytesUtils.bytesToHex(value));
                if(value.length != 7) {
                    ret = ErrorCode.L3_ERR_PARAM;
                } else {
                    // Kernel switches are pushed only when DF24 actually changes, but the stored
                    // copy is always refreshed.
                    if(!BytesUtils.compareBytes(value, this.terminalStatus, 7))
                        this.applyConfigBits(value);
                    this.terminalStatus = Arrays.copyOf(value, 7);
                }
                break;
            case 0xDF44:
                this.config.df44Length = value.length;
                System.arraycopy(value, 0, this.config.df44Data, 0, value.length);
                break;
            case 0xDF45:
                this.config.df45Length = value.length;
                System.arraycopy(value, 0, this.config.df45Data, 0, value.length);
                break;
            case 0x1F8120:
                if(value.length > 4) {
                    ret = ErrorCode.L3_ERR_PARAM;
                } else {
                    System.arraycopy(value, 0, this.config.transFlowOptions, 0, value.length);
                }
                break;
            case 0x1F812B:
                if(value.length > 20) {
                    ret = ErrorCode.L3_ERR_PARAM;
                } else {
                    this.config.appVersionCount = value.length / 2;
                    System.arraycopy(value, 0, this.config.appVersions, 0, value.length);
                }
                break;
            default:
                ret = 0;
        }

        return ret;
    }


    public boolean isTransactionApproved() {
        // Reads the status the kernel wrote during GENERATE AC; a value of 1 counts as approved.
        return this.cryptogramStatus[0] == 1;
    }

    // the card's last GENERATE AC answered with a TC or an AAC, not an ARQC
    public boolean isTransCompleted() {
        byte[] cid = getCardData(0x9F27);
        // The top two bits of 9F27 carry the cryptogram type: 0x40 counts as completed and 0x80
        // does not, and a missing 9F27 gives false.
        return cid != null && (cid[0] & 0xC0) != 0x80;
    }

    public byte[] getPreferredName() {
        byte[] name = getCardData(0x9F12);
        // The preferred name 9F12 wins; the application label 50 is used only without it.
        return name != null ? name : getCardData(0x50);
    }


    public boolean isSignatureRequired() {
        return signatureRequired;
    }


    public byte[] getResponseData() {
        // Returns null until a second GENERATE AC has written a positive length; otherwise it
        // returns a copy of just that many bytes.
        if(cardResponseLength[0]<=0)
            return null;
        byte[] outputData=new byte[cardResponseLength[0]];
        System.arraycopy(cardResponse, 0, outputData, 0, cardResponseLength[0]);
        return outputData;
    }

}
