/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.internal.card.contactless;

import com.newland.nsdk.core.api.common.card.contactless.ActivationResult;
import com.newland.nsdk.core.api.common.cardreader.CardType;
import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.nsdk.core.api.internal.card.contactless.ContactlessCard;
import com.newland.nsdk.core.internal.card.PresentedCard;

/** The contactless card in the field: it activates when one is presented. */
public class CPUContactlessCardImpl implements ContactlessCard {

    @Override
    public ActivationResult activate() throws NSDKException {
        PresentedCard card = PresentedCard.current();
        if (card == null || card.getType() != CardType.CONTACTLESS_CARD) {
            throw new NSDKException(-2002, "no card in the field");
        }
        return new ActivationResult();
    }

    @Override
    public void deactivate() {
    }
}
