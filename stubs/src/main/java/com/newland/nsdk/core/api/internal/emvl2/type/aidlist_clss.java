/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.api.internal.emvl2.type;

/** One terminal AID of the contactless entry point. */
public class aidlist_clss {
    public byte[] usAid = new byte[16];
    public int ucAidLen;
    public byte ucPartialMatch;
    public byte[] usDF20_CLlimit = new byte[6];
    public byte ucLimitExist;
    public byte ucKernelConfig;
    public byte[] usKernelId = new byte[8];
    public byte ucZeroAmtFlag;
    public byte ucExtendAidSupport;
    public byte ucTerminalPriority;
    public byte ucTransTypeCheckFlag;
    public byte ucTransType;
}
