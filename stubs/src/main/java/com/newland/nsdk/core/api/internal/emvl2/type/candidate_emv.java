/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.api.internal.emvl2.type;

/** One card application that matches a terminal AID. */
public class candidate_emv {
    public byte[] adfName;
    public byte[] label;
    public byte[] apn;
    public byte codeTable;
    public byte api;
    public byte[] language;
    public byte[] tagData;
    public aidlist_emv aidList;
}
