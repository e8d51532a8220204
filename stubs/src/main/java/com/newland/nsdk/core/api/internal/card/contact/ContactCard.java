/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.api.internal.card.contact;

import com.newland.nsdk.core.api.common.exception.NSDKException;

public interface ContactCard {
    /** Powers the card up and returns its ATR. */
    byte[] powerUp() throws NSDKException;

    void powerDown() throws NSDKException;
}
