/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.api.internal.emvl2.type;

/** A CA public key as the kernel holds it, in fixed-size fields. */
public class capk {
    public byte[] usRid = new byte[5];
    public int ucIndex;
    public byte[] usKeyModulus = new byte[248];
    public int ucModLen;
    public byte[] usExponent = new byte[3];
    public byte[] usHashValue = new byte[20];
    public byte[] usExpiredDate = new byte[4];
    public byte ucPkAlgorithm;
    public byte ucHashAlgorithm;
}
