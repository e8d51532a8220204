/*
 * Relays UI events from the external EMV module during transaction completion to the caller's
 * listener, which must also implement UIEventListener.
 */
package com.newland.sdk.emvl3.external.transaction;

import com.newland.nsdk.core.external.command.emv.listener.ExtCompleteListener;
import com.newland.sdk.emvl3.api.common.listener.UIEventListener;
import com.newland.sdk.emvl3.api.external.listener.ExtCompleteTransactionListener;

class CompleteCallback implements ExtCompleteListener{
    private ExtCompleteTransactionListener listener;

    public void setListener(ExtCompleteTransactionListener listener) {
        this.listener = listener;
    }

    /**
     * A ClassCastException is thrown if the listener lacks UIEventListener, and a
     * NullPointerException if setListener was never called.
     */
    @Override
    public void onUIEvent(int event, byte[] data) {
        ((UIEventListener) listener).uiEvent(event, data);
    }
}
