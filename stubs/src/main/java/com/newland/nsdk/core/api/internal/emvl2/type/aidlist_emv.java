/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.api.internal.emvl2.type;

/** One terminal AID of the contact kernel. */
public class aidlist_emv {
    public byte[] aid = new byte[16];
    public int aidLen;
    public byte aidOpt;
    public byte[] codeTable = new byte[2];
    public int tagDefCount;
    public emvTagAttr[] tagDefs = new emvTagAttr[72];
}
