/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.external.command.emv.terminalconfiguration;

import com.newland.nsdk.core.api.common.emv.EMVErrorCode;
import com.newland.nsdk.core.api.common.exception.NSDKException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The external module's terminal configuration, one per configuration type, kept in memory. */
public class ExternalTerminalConfigModule {
    private static final Map<Integer, byte[]> CONFIGS = new ConcurrentHashMap<Integer, byte[]>();

    public void updateTerminalConfiguration(int type, byte[] config) {
        CONFIGS.put(type, config.clone());
    }

    public byte[] getTerminalConfiguration(int type) throws NSDKException {
        byte[] config = CONFIGS.get(type);
        if (config == null) {
            throw new NSDKException(EMVErrorCode.EMV_ERR_NOT_FOUND, "no terminal configuration");
        }
        return config.clone();
    }
}
