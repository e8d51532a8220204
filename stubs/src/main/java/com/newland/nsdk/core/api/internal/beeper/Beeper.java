/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.api.internal.beeper;

import com.newland.nsdk.core.api.common.Module;
import com.newland.nsdk.core.api.common.exception.NSDKException;

public interface Beeper extends Module {
    void beep(int frequency, int durationMs) throws NSDKException;
}
