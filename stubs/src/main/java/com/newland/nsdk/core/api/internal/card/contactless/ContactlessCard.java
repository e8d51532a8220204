/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.api.internal.card.contactless;

import com.newland.nsdk.core.api.common.card.contactless.ActivationResult;
import com.newland.nsdk.core.api.common.exception.NSDKException;

public interface ContactlessCard {
    ActivationResult activate() throws NSDKException;

    void deactivate() throws NSDKException;
}
