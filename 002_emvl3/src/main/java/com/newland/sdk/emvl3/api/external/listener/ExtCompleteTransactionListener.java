/*
 * Joins UI event callbacks and the transaction result callback into one listener.
 */
package com.newland.sdk.emvl3.api.external.listener;

import com.newland.sdk.emvl3.api.common.listener.UIEventListener;

public interface ExtCompleteTransactionListener extends UIEventListener, ExtTransResultListener {

}
