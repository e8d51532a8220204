/*
 * Callback set for EmvL3.completeTransaction: UI events, APDU exchange and transResult, plus a
 * voice referral prompt.
 */
package com.newland.sdk.emvl3.api.internal.listener;

import com.newland.sdk.emvl3.api.common.listener.APDUListener;
import com.newland.sdk.emvl3.api.common.listener.UIEventListener;

public interface CompleteTransactionListener extends UIEventListener, APDUListener, TransResultListener {

    void voiceReferrals();


}
