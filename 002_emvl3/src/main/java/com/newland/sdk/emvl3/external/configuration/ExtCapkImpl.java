/*
 * Adapts ExtCAPK to the external CAPK module by converting between the SDK's CAPKEntry and the
 * module's ExtCapkEntry. The module is created in the constructor, and every method uses it
 * directly. load and get copy the same eight fields in opposite directions: modulus, hash,
 * exponent, expiry date, RID, index, hash algorithm and algorithm indicator. The list method
 * copies only RID and index.
 */
package com.newland.sdk.emvl3.external.configuration;

import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.nsdk.core.external.command.emv.capk.ExtCapkEntry;
import com.newland.nsdk.core.external.command.emv.capk.ExternalCapkModule;
import com.newland.sdk.emvl3.api.common.configuration.CAPKEntry;
import com.newland.sdk.emvl3.api.common.util.LoggerUtils;
import com.newland.sdk.emvl3.api.external.configuration.ExtCAPK;

import java.util.ArrayList;

public class ExtCapkImpl implements ExtCAPK {
    /**
     * Assigned once, in the constructor at the end of the class. Every method dereferences it
     * without a check.
     */
    private ExternalCapkModule capkModule ;

    @Override
    public void load(CAPKEntry entry) throws NSDKException {
            // Copies all eight key fields. A field added to CAPKEntry has to be added both here
            // and in get, or it will not round-trip.
            ExtCapkEntry capk = new ExtCapkEntry();
            capk.setModulus(entry.getModulus());
           capk.setHash(entry.getHash());
            capk.setExponent(entry.getExponent());
            capk.setExpiredDate(entry.getExpiredDate());

            capk.setRid(entry.getRID());
            capk.setIndex(entry.getIndex());
            capk.setHashAlgorithm(entry.getHashAlgorithm());
            capk.setAlgorithmIndicator(entry.getAlgorithmIndicator());
            capkModule.loadCAPK(capk);
    }

    @Override
    public CAPKEntry get(byte[] rid, int index) throws NSDKException {
        CAPKEntry entry = new CAPKEntry();
        ExtCapkEntry capk = capkModule.getCAPK(rid,index);
        entry.setModulus(capk.getModulus());
        entry.setHash(capk.getHash());
        entry.setExponent(capk.getExponent());
        entry.setExpiredDate(capk.getExpiredDate());

        entry.setRID(capk.getRid());
        entry.setIndex(capk.getIndex());
        entry.setHashAlgorithm(capk.getHashAlgorithm());
        entry.setAlgorithmIndicator(capk.getAlgorithmIndicator());

        return entry;
    }

    @Override
    public void remove(byte[] rid, int index) throws NSDKException {
            capkModule.removeCAPK(rid,index);
    }

    @Override
    public void flush() throws NSDKException {
        capkModule.removeAllCAPK();
    }

    @Override
    public ArrayList<CAPKEntry> getCAPKList() throws NSDKException {
        ArrayList<CAPKEntry> entries = new ArrayList<>();

        ArrayList<ExtCapkEntry> capkList = capkModule.getCAPKList();

        // Listed entries hold only RID and index. To read a full key, call get with those two
        // values.
        for (int i = 0; i < capkList.size(); i++) {
            CAPKEntry entry = new CAPKEntry();
            ExtCapkEntry capk = capkList.get(i);
            entry.setRID(capk.getRid());
            entry.setIndex(capk.getIndex());

            entries.add(entry);
        }

        return entries;
    }

    @Override
    public int getCapkCount() throws NSDKException {
        ArrayList<ExtCapkEntry> capkList = capkModule.getCAPKList();
        int count = 0;
        // A null list from the module counts as zero keys. For example, null gives 0 and a list of
        // three entries gives 3.
        if (capkList != null) {
            count = capkList.size();
        }
        LoggerUtils.d("111 externalCapkModule.getCAPKList() count="+count);

        if(count<=0){
            return 0;
        }
        return count;
    }
    public ExtCapkImpl(){
        capkModule= new ExternalCapkModule();
    }
}
