/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.external.command.emv.aid;

import com.newland.nsdk.core.api.common.emv.EMVErrorCode;
import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.nsdk.core.internal.card.PresentedCard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The external module's AID records, one store per configuration type (1 contact, 2 contactless),
 * kept in memory and shared by every instance. A record is BER-TLV with its AID (9F06), extern
 * check flag (1F8101), kernel ID (DF37) and transaction type (DF7D): these four find it, and a
 * record loaded with the same four replaces it.
 */
public class ExternalAidModule {
    private static final Map<Integer, Map<String, byte[]>> STORES = new ConcurrentHashMap<Integer, Map<String, byte[]>>();

    private static Map<String, byte[]> store(int type) {
        return STORES.computeIfAbsent(type, t -> new LinkedHashMap<String, byte[]>());
    }

    public void updateAIDConfiguration(int type, byte[] record) {
        store(type).put(entry(record).key(), record.clone());
    }

    public byte[] getAIDConfiguration(int type, ExtAIDEntry entry) throws NSDKException {
        byte[] record = store(type).get(entry.key());
        if (record == null) {
            throw new NSDKException(EMVErrorCode.EMV_ERR_NOT_FOUND, "no such AID");
        }
        return record.clone();
    }

    public void removeAID(int type, ExtAIDEntry entry) {
        store(type).remove(entry.key());
    }

    public void removeAllAID(int type) {
        store(type).clear();
    }

    public ArrayList<ExtAIDEntry> getAIDList(int type) {
        ArrayList<ExtAIDEntry> list = new ArrayList<ExtAIDEntry>();
        for (byte[] record : store(type).values()) {
            list.add(entry(record));
        }
        return list;
    }

    private static ExtAIDEntry entry(byte[] record) {
        Map<Integer, byte[]> tags = new HashMap<Integer, byte[]>();
        PresentedCard.parse(record, tags::put);
        ExtAIDEntry entry = new ExtAIDEntry();
        entry.setAid(tags.get(0x9F06));
        entry.setExternCheckFlag(tags.containsKey(0x1F8101) ? tags.get(0x1F8101)[0] : 0);
        entry.setKernelId(tags.get(0xDF37));
        entry.setTransactionType(tags.containsKey(0xDF7D) ? tags.get(0xDF7D)[0] : 0);
        return entry;
    }
}
