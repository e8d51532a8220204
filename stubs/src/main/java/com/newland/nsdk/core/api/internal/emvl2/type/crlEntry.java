/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.api.internal.emvl2.type;

/** An issuer certificate to look up in the revocation list. */
public class crlEntry {
    public byte[] rid;
    public int capkIndex;
    public byte[] csn;
}
