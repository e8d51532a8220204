/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.api.internal.cardreader;

import com.newland.nsdk.core.api.common.Module;
import com.newland.nsdk.core.api.common.cardreader.CardReaderListener;
import com.newland.nsdk.core.api.common.cardreader.CardReaderParameters;
import com.newland.nsdk.core.api.common.cardreader.CardType;
import com.newland.nsdk.core.api.common.exception.NSDKException;

public interface CardReader extends Module {
    /** Reports the first card of the given types through the listener, or a timeout in seconds. */
    void openCardReader(CardType[] types, int timeout, CardReaderParameters parameters, CardReaderListener listener) throws NSDKException;

    void cancelCardReader() throws NSDKException;
}
