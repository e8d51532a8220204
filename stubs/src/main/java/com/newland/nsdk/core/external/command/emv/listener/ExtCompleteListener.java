/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.external.command.emv.listener;

/** Told the UI events of the external module's completeTransaction. */
public interface ExtCompleteListener {
    void onUIEvent(int event, byte[] data);
}
