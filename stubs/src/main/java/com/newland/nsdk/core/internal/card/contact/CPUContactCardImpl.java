/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.internal.card.contact;

import com.newland.nsdk.core.api.common.card.contact.ContactCardSlot;
import com.newland.nsdk.core.api.common.cardreader.CardType;
import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.nsdk.core.api.internal.card.contact.ContactCard;
import com.newland.nsdk.core.internal.card.PresentedCard;

/** The contact card in a slot: powering up answers with the presented card's ATR. */
public class CPUContactCardImpl implements ContactCard {
    private final ContactCardSlot slot;

    public CPUContactCardImpl(ContactCardSlot slot) {
        this.slot = slot;
    }

    @Override
    public byte[] powerUp() throws NSDKException {
        PresentedCard card = PresentedCard.current();
        if (card == null || card.getType() != CardType.CONTACT_CARD || card.getAtr() == null) {
            throw new NSDKException(-2001, "no card answers in " + slot);
        }
        return card.getAtr();
    }

    @Override
    public void powerDown() {
    }
}
