/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.api.internal.emvl2.listener;

import com.newland.nsdk.core.api.internal.emvl2.type.aidlist_clss;
import com.newland.nsdk.core.api.internal.emvl2.type.candidate_clss;
import com.newland.nsdk.core.api.internal.emvl2.type.capk;
import com.newland.nsdk.core.api.internal.emvl2.type.crlEntry;

import java.util.ArrayList;

/** What the level-2 kernel asks of the level-3 library while a transaction runs. */
public interface EmvJNIListener {
    int emvDebug(byte[] debug, int size);

    int powerDown();

    int exchangeAPDU(byte[] inApdu, int[] inApduLen, byte[] outApdu, int outApduLen);

    int candidate(ArrayList<candidate_clss> candidates);

    int getOnlinePIN();

    int get_apdu_data(int type, byte[] param, int paramLen, byte[] result, int resultLen);

    /** Fills buffer with the stored TLV parameters of the AID; len[0] receives their length. */
    int getAidTlvList(aidlist_clss aid, byte[] buffer, int[] len);

    /** 1 when the card (PAN as BCD, and its sequence number) is in the exception file. */
    int checkExceptionList(byte[] cardPan, int panSn);

    /** 0 with oCapk filled, or -1 when no key exists for the RID and index. */
    int getCapk(capk oCapk, byte[] rid, int keyIndex);

    /** 1 when the certificate is in the revocation list. */
    int checkCRL(crlEntry oCrl);

    int after_final_select(byte[] dfName, int length, byte[] pdolInTlv, int[] pdolInTlvLen);

    int dek_det(byte type, byte[] data, int[] len);
}
