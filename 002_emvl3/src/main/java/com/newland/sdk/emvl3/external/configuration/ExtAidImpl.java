/*
 * Adapts the ExtAID interface to the external AID and terminal configuration modules. Both modules
 * are created in the constructor, and configType is fixed there, so every call of one instance
 * that reaches a module carries the same configuration type. Before a lookup or removal, the SDK's
 * AIDEntry is copied field by field into an ExtAIDEntry. Results are copied back into AIDEntry
 * objects when listing.
 */
package com.newland.sdk.emvl3.external.configuration;

import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.nsdk.core.external.command.emv.aid.ExtAIDEntry;
import com.newland.nsdk.core.external.command.emv.aid.ExternalAidModule;
import com.newland.nsdk.core.external.command.emv.terminalconfiguration.ExternalTerminalConfigModule;
import com.newland.sdk.emvl3.api.common.configuration.AIDEntry;
import com.newland.sdk.emvl3.api.common.util.LoggerUtils;
import com.newland.sdk.emvl3.api.external.configuration.ExtAID;

import java.util.ArrayList;

public class ExtAidImpl implements ExtAID {
    private ExternalAidModule aidModule ;
    private ExternalTerminalConfigModule terminalConfigModule;
    /**
     * Defaults to 2, and keeps that value for any constructor type other than 2 or 4.
     */
    private int configType = 2;
    public ExtAidImpl(int type){
        aidModule = new ExternalAidModule();
        terminalConfigModule = new ExternalTerminalConfigModule();

        // 根据终端类型选择配置类型
        if(type==2){
            configType = 1;

        }else if(type==4){
            configType = 2;
        }
    }
    @Override
    public void loadAID(byte[] aidEntryData) throws NSDKException {

        aidModule.updateAIDConfiguration(configType, aidEntryData);
    }

    @Override
    public byte[] getAID(AIDEntry aid) throws NSDKException {
        // Only the aid, extern check flag, kernel id and transaction type are copied into the
        // lookup entry. Any other AIDEntry field is not sent to the module.
        ExtAIDEntry aidEntry = new ExtAIDEntry();
        aidEntry.setAid(aid.getAid());
        aidEntry.setExternCheckFlag(aid.getExternCheckFlag());
        aidEntry.setKernelId(aid.getKernelId());
        aidEntry.setTransactionType(aid.getTransactionType());


        return aidModule.getAIDConfiguration(configType, aidEntry);
    }

    @Override
    public void remove(AIDEntry aid) throws NSDKException {
        // Builds the entry the same way as getAID, so a removal is addressed by the same four
        // fields as a lookup.
        ExtAIDEntry aidEntry = new ExtAIDEntry();
        aidEntry.setAid(aid.getAid());
        aidEntry.setExternCheckFlag(aid.getExternCheckFlag());
        aidEntry.setKernelId(aid.getKernelId());
        aidEntry.setTransactionType(aid.getTransactionType());
        aidModule.removeAID(configType, aidEntry);
    }

    @Override
    public void flush() throws NSDKException {
        // Removes all AIDs through the module, passing this instance's configType.
        aidModule.removeAllAID(configType);
    }

    @Override
    public void flushAID() throws NSDKException {

    }

    @Override
    public void flushTerminalConfig() throws NSDKException {

    }

    @Override
    public ArrayList<AIDEntry> getAIDList() throws NSDKException {
        // Each returned entry carries only the aid and kernel id. Every other AIDEntry field stays
        // at its default.
        ArrayList<AIDEntry> entries = new ArrayList<>();

        ArrayList<ExtAIDEntry> aidList = aidModule.getAIDList(configType);

        for (int i = 0; i < aidList.size(); i++) {
            AIDEntry entry = new AIDEntry();
            ExtAIDEntry aid = aidList.get(i);
            entry.setAid(aid.getAid());
            entry.setKernelId(aid.getKernelId());

            entry.setAid(aid.getAid());
            entry.setAid(aid.getAid());
            entries.add(entry);
        }

        return entries;
    }

    @Override
    public void loadTerminalConfig(byte[] terminal) throws NSDKException {
        terminalConfigModule.updateTerminalConfiguration(configType,terminal);
    }

    @Override
    public byte[] getTerminalConfig() throws NSDKException {
        return terminalConfigModule.getTerminalConfiguration(configType);
    }

    @Override
    public int getAidCount() throws NSDKException {
        // Counts by fetching the whole AID list from the module. The guard below returns 0 for an
        // empty list.
        int count=aidModule.getAIDList(configType).size();
        LoggerUtils.d("111 externalAidModule.getAIDList ->count="+count);

        if(count<=0){
            return 0;
        }
        return count;
    }
}
