/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.internal.cardreader;

import com.newland.nsdk.core.api.common.card.contactless.ContactlessCardInfo;
import com.newland.nsdk.core.api.common.card.contactless.ContactlessCardType;
import com.newland.nsdk.core.api.common.card.magcard.MagCardInfo;
import com.newland.nsdk.core.api.common.cardreader.CardReaderListener;
import com.newland.nsdk.core.api.common.cardreader.CardReaderParameters;
import com.newland.nsdk.core.api.common.cardreader.CardType;
import com.newland.nsdk.core.api.internal.cardreader.CardReader;
import com.newland.nsdk.core.internal.card.PresentedCard;

import java.util.Arrays;

/**
 * Reports the presented card when its interface is among those opened; otherwise waits out the
 * timeout, unless cancelCardReader comes first. Two contactless cards in the field are a
 * collision (-2009).
 */
public class CardReaderImpl implements CardReader {
    private CardReaderListener waiting;

    @Override
    public void openCardReader(CardType[] types, int timeout, CardReaderParameters parameters, CardReaderListener listener) {
        PresentedCard card = PresentedCard.current();
        if (card != null && Arrays.asList(types).contains(card.getType())) {
            if (card.getType() == CardType.MAG_CARD) {
                listener.onFindMagCard(new MagCardInfo(card.getTrack(1), card.getTrack(2), card.getTrack(3), card.getServiceCode()));
            } else if (card.getType() == CardType.CONTACT_CARD) {
                listener.onFindContactCard();
            } else if (card.getCardCount() > 1) {
                listener.onError(-2009, "more than one card in the field");
            } else {
                listener.onFindContactlessCard(ContactlessCardType.TYPE_A, new ContactlessCardInfo());
            }
            return;
        }
        synchronized (this) {
            waiting = listener;
        }
        Thread timer = new Thread(() -> {
            try {
                Thread.sleep(timeout * 1000L);
            } catch (InterruptedException e) {
                return;
            }
            if (take(listener)) {
                listener.onTimeout();
            }
        }, "card-reader-timeout");
        timer.setDaemon(true);
        timer.start();
    }

    private synchronized boolean take(CardReaderListener listener) {
        boolean mine = waiting == listener && listener != null;
        if (mine) {
            waiting = null;
        }
        return mine;
    }

    @Override
    public void cancelCardReader() {
        CardReaderListener listener = waiting;
        if (take(listener)) {
            listener.onCancel();
        }
    }
}
