/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.api.internal.emvl2.type;

public class emvTagAttr {
    public int tag;
    public int template1;
    public int template2;
    public int source;
    public int format;
    public int minLen;
    public int maxLen;
}
