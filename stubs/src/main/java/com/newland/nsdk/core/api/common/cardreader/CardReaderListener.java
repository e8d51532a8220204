/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.api.common.cardreader;

import com.newland.nsdk.core.api.common.card.contactless.ContactlessCardInfo;
import com.newland.nsdk.core.api.common.card.contactless.ContactlessCardType;
import com.newland.nsdk.core.api.common.card.magcard.MagCardInfo;

/** Told the outcome of one openCardReader: a card found, a timeout, a cancel or an error. */
public interface CardReaderListener {
    void onTimeout();

    void onCancel();

    void onError(int errorCode, String message);

    void onFindMagCard(MagCardInfo magCardInfo);

    void onFindContactCard();

    void onFindContactlessCard(ContactlessCardType cardType, ContactlessCardInfo cardInfo);
}
