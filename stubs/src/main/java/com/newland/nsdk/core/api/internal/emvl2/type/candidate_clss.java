/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.api.internal.emvl2.type;

public class candidate_clss {
    public byte[] usAid;
    public byte[] usLable;
    public byte[] usPreferredName;
    public byte ucPriority;
    public byte[] usKernelId;
    public byte[] usExtendAid;
    public byte ucTerminalPriority;
    public byte[] us9F0A;
}
