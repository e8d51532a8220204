/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.api.internal.emvl2.type;

/** The ICC PIN encipherment key the kernel hands out for an enciphered offline PIN. */
public class publickey {
    public int pk_mod_len;
}
