/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.external.command.emv.listener;

import java.util.ArrayList;

/**
 * Told the steps of the external module's performTransaction. Each call but onUIEvent waits for
 * the application's answer through ExternalEmvL3Module.responseEvent (see there).
 */
public interface ExtPerformListener {
    void onCandidateAIDList(ArrayList<ExtCandidateAID> list);

    void onCredentialsCheck(byte type, byte[] data);

    void onFinalSelect(byte flag, byte[] data);

    void onPinEntry(byte type, byte[] data);

    void onCardNumberConfirm(String cardNumber);

    void onUIEvent(int event, byte[] data);
}
