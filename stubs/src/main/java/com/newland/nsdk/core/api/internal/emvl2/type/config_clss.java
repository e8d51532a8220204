/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.api.internal.emvl2.type;

/** The contactless terminal configuration. */
public class config_clss {
    public byte ucEcIndicator;
    public byte[] usTacDefault = new byte[5];
    public byte[] usTacOnline = new byte[5];
    public byte[] usTacDenial = new byte[5];
    public byte[] usThresholdValue = new byte[4];
    public byte ucMaxTargetPercent;
    public byte ucTargetPercent;
    public byte[] usTransRefConv = new byte[4];
    public byte[] usIcs = new byte[7];
    public byte ucStatus;
    public byte ucDataExchangeSupport;
    public byte ucKernelConfig;
    public byte ucMaxNumTornLog;
    public byte ucDrlStatus;
    public byte ucIOOption;
    public byte ucTerminalAidLen;
    public byte[] usTerminalAid = new byte[16];
    public byte ucSelectAidListFlag;
    public byte ucTransMod;
    public byte ucCardNo;
    public byte ucTransBranch;
}
