/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.api.internal.emvl2.type;

/** Contactless transaction data: amounts, date and time, and the chosen AID and kernel. */
public class rf_transdata {
    public long nAmount;
    public long nAmountOther;
    public byte[] usDate = new byte[7];
    public byte[] usAid = new byte[16];
    public int nAidLen;
    public byte[] usKernelId = new byte[8];
}
