/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.api.common.card.contact;

public enum ContactCardSlot {
    IC1
}
