/*
 * Waits for a card on the requested reader interfaces and keeps the first outcome for the rest of
 * the transaction. detectCard opens the reader with a listener. Each listener callback wraps its
 * outcome in a TransactionResult and posts it to a handler on the main looper. The handler stores
 * only the first result and notifies the lock that detectCard blocks on. That result becomes
 * currentResult, which the power, interface and track methods read; powerOffCard resets this
 * state, and terminateCardDetect either cancels the reader or posts a cancel result itself so that
 * a waiting detectCard returns.
 */
package com.newland.sdk.emvl3.internal.transaction;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.newland.nsdk.core.api.common.card.contact.ContactCardSlot;
import com.newland.nsdk.core.api.common.card.contactless.ActivationResult;
import com.newland.nsdk.core.api.common.card.contactless.ContactlessCardInfo;
import com.newland.nsdk.core.api.common.card.contactless.ContactlessCardType;
import com.newland.nsdk.core.api.common.card.magcard.MagCardInfo;
import com.newland.nsdk.core.api.common.cardreader.CardReaderListener;
import com.newland.nsdk.core.api.common.cardreader.CardReaderParameters;
import com.newland.nsdk.core.api.common.cardreader.CardType;
import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.nsdk.core.api.internal.card.contact.ContactCard;
import com.newland.nsdk.core.api.internal.card.contactless.ContactlessCard;
import com.newland.nsdk.core.api.internal.cardreader.CardReader;
import com.newland.nsdk.core.internal.NSDKModuleManagerImpl;
import com.newland.nsdk.core.internal.card.contact.CPUContactCardImpl;
import com.newland.nsdk.core.internal.card.contactless.CPUContactlessCardImpl;
import com.newland.sdk.emvl3.api.common.ErrorCode;
import com.newland.sdk.emvl3.api.common.util.LoggerUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

class CardDetector {

    private NSDKModuleManagerImpl moduleManager = NSDKModuleManagerImpl.getInstance();
    private CardReader cardReader;
    private ContactCard contactCard;
    private ContactlessCard contactlessCard;
    /**
     * A single listener, built once in the constructor and passed to every openCardReader call.
     */
    private CardReaderListener listener;
    /**
     * The outcome chosen by the last detectCard. It is null before detection and after
     * powerOffCard, and then the getters return null, 0, false or a failure code.
     */
    private TransactionResult currentResult;
    /**
     * An interface chosen through setInterfaceType while no result exists. detectCard clears it at
     * the start and copies it into a failed result.
     */
    private int pendingInterface = 0;
    /**
     * The number of interfaces requested by the last detectCard. isReading treats any nonzero
     * count as an open reader.
     */
    private int interfaceCount;
    private ResultHandler handler;
    /**
     * Holds the first result the handler receives in a detection; later results are dropped while
     * the list is non-empty.
     */
    private ArrayList<TransactionResult> results = new ArrayList<>();
    /**
     * The monitor that detectCard waits on and the handler notifies.
     */
    private final Object lock = new Object();

    private static CardDetector instance;

    /**
     * Gets the card reader module and builds the contact card on slot IC1 and the contactless
     * card. The handler is bound to the main looper, so listener results are handled there
     * whatever thread they are sent from.
     */
    public CardDetector() {
        cardReader = (CardReader) moduleManager.getModule("CARD_READER");
        contactCard = new CPUContactCardImpl(ContactCardSlot.IC1);
        contactlessCard = new CPUContactlessCardImpl();

        handler = new ResultHandler(Looper.getMainLooper(), this);
        listener = createListener();
        resetState();
    }

    /**
     * Creates the shared instance on the first call. The constructor is public, so other instances
     * can exist beside it.
     */
    public static CardDetector getInstance() {
        if (instance == null) {
            instance = new CardDetector();
        }
        return instance;
    }

    /**
     * Leaves pendingInterface and interfaceCount alone; detectCard resets those itself.
     */
    private void resetState() {
        results.clear();
        currentResult = null;
    }

    /**
     * Holds the detector through a WeakReference, so queued messages do not keep it reachable.
     */
    public static class ResultHandler extends Handler {

        private WeakReference<CardDetector> weakReference;

        public ResultHandler(Looper looper, CardDetector detector) {
            super(looper);
            this.weakReference = new WeakReference<>(detector);
        }

        @Override
        public void handleMessage(Message msg) {
            CardDetector detector = weakReference.get();
            // Only the first result of a detection is stored and only then is the waiter notified.
            // A later result, such as a cancel that follows a found card, is ignored until
            // resetState empties the list.
            if (detector.results.size() == 0) {
                Bundle bundle = msg.getData();
                TransactionResult result = (TransactionResult) bundle.getSerializable("result");
                detector.results.add(result);
                try {
                    // A result marked external also cancels the reader. A failing cancel is only
                    // logged, and the waiter is still notified.
                    if (result.isExternal()) {
                        LoggerUtils.v("1111  reader.cancelCardReader()");
                        detector.cardReader.cancelCardReader();
                    }
                } catch (NSDKException e) {
                    e.printStackTrace();
                    LoggerUtils.d("1111  External device cancel read card error");
                }

                // Notifies under the same lock that detectCard checks and waits on, so detectCard
                // either sees the result before it waits or is woken by this call.
                synchronized (detector.lock) {
                    LoggerUtils.v("1111  notify()");
                    detector.lock.notify();
                }
            }
        }
    }

    /**
     * Every callback turns its event into a TransactionResult with isExternal false, puts it under
     * the key "result" in a Bundle and sends it to the handler, so all outcomes reach detectCard
     * by the same path.
     */
    private CardReaderListener createListener() {
        return new CardReaderListener() {

            @Override
            public void onTimeout() {
                LoggerUtils.d("------ read card timeout----");
                Message msg = new Message();
                TransactionResult result = new TransactionResult();
                result.setErrorCode(ErrorCode.L3_ERR_TIMEOUT);
                result.setExternal(false);
                Bundle data = new Bundle();
                data.putSerializable("result", result);
                msg.setData(data);
                handler.sendMessage(msg);
            }

            @Override
            public void onCancel() {
                LoggerUtils.d("------ read card cancel----:");
                Message msg = new Message();
                TransactionResult result = new TransactionResult();
                result.setErrorCode(ErrorCode.L3_ERR_CANCEL);
                result.setExternal(false);
                Bundle data = new Bundle();
                data.putSerializable("result", result);
                msg.setData(data);
                handler.sendMessage(msg);
            }

            @Override
            public void onError(int errorCode, String message) {
                LoggerUtils.e("----Error code=" + errorCode + " Msg:" + message);
                Message msg = new Message();
                TransactionResult result = new TransactionResult();
                // Any reader error counts as a failure except the four codes below, which become a
                // collision. For example, -2014 becomes L3_ERR_COLLISION and -2000 stays
                // L3_ERR_FAIL.
                result.setErrorCode(ErrorCode.L3_ERR_FAIL);
                if (errorCode == -2009
                        || errorCode == -2019
                        || errorCode == -2014
                        || errorCode == -2018) {
                    result.setErrorCode(ErrorCode.L3_ERR_COLLISION);
                }
                result.setExternal(false);
                Bundle data = new Bundle();
                data.putSerializable("result", result);
                msg.setData(data);
                handler.sendMessage(msg);
            }

            @Override
            public void onFindMagCard(MagCardInfo magCardInfo) {
                Message msg = new Message();
                TransactionResult result = new TransactionResult();
                // Success depends on track 1 or track 2 being present. A swipe with only track 3
                // is reported as -501.
                if (magCardInfo.getTrack1Data() != null || magCardInfo.getTrack2Data() != null) {
                    LoggerUtils.d("11 -----MAGSTRIPE-----");

                    result.setPan(magCardInfo.getPanData());
                    result.setTrack1(magCardInfo.getTrack1Data());
                    result.setTrack2(magCardInfo.getTrack2Data());
                    result.setTrack3(magCardInfo.getTrack3Data());
                    result.setServiceCode(magCardInfo.getServiceCode());
                    // The interface codes match the detectCard mode bits: 1 magstripe, 2 contact,
                    // 4 contactless.
                    result.setCurrentInterface(1);
                    result.setErrorCode(0);
                    result.setExternal(false);
                    Bundle data = new Bundle();
                    data.putSerializable("result", result);
                    msg.setData(data);
                    handler.sendMessage(msg);
                } else {
                    LoggerUtils.d("------MAG Fail----");
                    result.setErrorCode(ErrorCode.L3_ERR_FAIL);
                    result.setExternal(false);
                    Bundle data = new Bundle();
                    data.putSerializable("result", result);
                    msg.setData(data);
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onFindContactCard() {
                LoggerUtils.d("11 -----CONTACT-----");

                // Only the interface is recorded here; the chip is powered later through
                // powerOnCard.
                TransactionResult result = new TransactionResult();
                result.setErrorCode(0);
                result.setCurrentInterface(2);
                result.setExternal(false);
                Bundle data = new Bundle();
                data.putSerializable("result", result);
                Message msg = new Message();
                msg.setData(data);
                handler.sendMessage(msg);
            }

            @Override
            public void onFindContactlessCard(ContactlessCardType cardType, ContactlessCardInfo cardInfo) {
                LoggerUtils.d("11 -----CONTACTLESS-----");

                TransactionResult result = new TransactionResult();
                result.setErrorCode(0);
                // Interface 4 routes powerOnCard and powerOffCard to the contactless card.
                result.setCurrentInterface(4);
                result.setExternal(false);
                Bundle data = new Bundle();
                data.putSerializable("result", result);
                Message msg = new Message();
                msg.setData(data);
                handler.sendMessage(msg);
            }
        };
    }

    /**
     * Wipes the track and PAN arrays of each stored result in place. The currentResult set by
     * detectCard is the same object as the first entry, so its getters return zeroed arrays
     * afterwards. After powerOffCard the list is empty and nothing is wiped.
     */
    public void clearAllSensitiveData() {
        for (TransactionResult result : results) {
            result.clearSensitiveData();
        }
    }

    // mode bits: 1 magstripe, 2 contact, 4 contactless, 8 allows detecting without any card interface
    public int detectCard(int mode, int timeout) {
        interfaceCount = 0;
        // Has room for more entries than the three interfaces that can be added; only the first
        // interfaceCount entries are used.
        CardType types[] = new CardType[10];

        // Clears earlier results first, so a result from an earlier detection cannot satisfy this
        // wait.
        resetState();
        LoggerUtils.d("111inputMode:" + mode);
        LoggerUtils.d("111 timeout:" + timeout);

        results.clear();
        pendingInterface = 0;
        try {

            // The mode bits are tested in a fixed order. For example, mode 5 gives MAG_CARD then
            // CONTACTLESS_CARD, so interfaceNum is 2.
            if ((mode & 1) == 1) {
                types[interfaceCount++] = CardType.MAG_CARD;
            }
            if ((mode & 2) == 2) {
                types[interfaceCount++] = CardType.CONTACT_CARD;
            }
            if ((mode & 4) == 4) {
                types[interfaceCount++] = CardType.CONTACTLESS_CARD;
            }

            int interfaceNum = interfaceCount;

            LoggerUtils.d("interfaceNum:" + interfaceNum);
            // With bit 8 set and no interface bits, as in mode 8, the reader is not opened. The
            // call then waits until a result is posted some other way, such as by
            // terminateCardDetect.
            if ((mode & 8) != 8) {
                if (interfaceNum == 0) {
                    LoggerUtils.w("interfaceNumber is 0, inputMode:" + mode);
                    return ErrorCode.L3_ERR_PARAM;
                }
            }


            // openCardReader receives an array sized exactly to the requested interfaces.
            CardType[] tempTypes = new CardType[interfaceNum];
            for (int i = 0; i < interfaceCount; i++) {
                tempTypes[i] = types[i];
            }

            if (interfaceNum > 0) {
                LoggerUtils.d("111 onpenReadCard");
                CardReaderParameters parameters = new CardReaderParameters();
                cardReader.openCardReader(tempTypes, timeout, parameters, listener);

            }

            boolean isWait = true;
            // A result that arrived before this point skips the wait. The check holds the lock
            // that the handler notifies under, so a result posted in between is not missed.
            synchronized (lock) {
                if (results.size() > 0) {
                    isWait = false;
                }

                if (isWait) {
                    LoggerUtils.d("1111  wait()");
                    // Blocks the calling thread until the handler notifies. The handler runs on
                    // the main looper, so calling detectCard on the main thread would leave no
                    // thread to deliver the result.
                    lock.wait();
                }
            }

            // The first result becomes currentResult for the power, track and interface methods.
            currentResult = results.get(0);

            LoggerUtils.d("After openCardReader");
            LoggerUtils.d("errorCode=" + currentResult.getErrorCode());
            LoggerUtils.d("currentResult.getCurrentInterface():" + currentResult.getCurrentInterface());

            // A failed detection is reported as success when setInterfaceType chose an interface
            // during the wait or the result carries one, and the result's interface is then
            // replaced by pendingInterface. For example, a cancel result with interface 0 after
            // setInterfaceType(2) returns 0 with interface 2.
            if (currentResult.getErrorCode() != 0) {
                if (pendingInterface != 0 || currentResult.getCurrentInterface() != 0) {
                    LoggerUtils.d("goto trans manul");
                    currentResult.setCurrentInterface(pendingInterface);
                    return 0;
                }
            }

            return currentResult.getErrorCode();

        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.L3_ERR_FAIL;
        }
    }

    /**
     * Returns 0 once the cancel is issued, or the reader's error code if cancelling throws.
     */
    public int terminateCardDetect() {
        LoggerUtils.d("111 terminateCardDetect");
        try {
            // When no interface was requested, no reader call is pending. A cancel result is then
            // posted directly through a new listener. It wakes a detectCard waiting in mode 8, and
            // it is ignored if a result is already stored.
            if (isReading(cardReader)) {
                cardReader.cancelCardReader();
            } else {
                createListener().onCancel();
            }
            return 0;
        } catch (NSDKException e) {
            LoggerUtils.d("111 terminateCardDetect error: " + e.getCode());
            e.printStackTrace();
            return e.getCode();
        }
    }


    /**
     * Decides from the interface count of the last detectCard alone. The count stays set after a
     * detection finishes, until the next detectCard.
     */
    public boolean isReading(CardReader reader) {
        return interfaceCount > 0;
    }


    /**
     * Interface 4 activates the contactless card; any other interface, magstripe included, powers
     * up the contact card in IC1. Reader exceptions are logged and end as L3_ERR_FAIL. A null
     * activation result or ATR, or a missing currentResult, also ends as L3_ERR_FAIL.
     */
    public int powerOnCard() {
        if (currentResult != null) {

            if (currentResult.getCurrentInterface() == 4) {
                ContactlessCardType cardType = ContactlessCardType.TYPE_A;
                cardType = ContactlessCardType.TYPE_B;
                ActivationResult result = null;
                try {
                    result = contactlessCard.activate();
                } catch (NSDKException e) {
                    e.printStackTrace();
                }

                if (result != null) {
                    return 0;
                } else {
                    return ErrorCode.L3_ERR_FAIL;
                }
            } else {
                byte[] atr = null;
                try {
                    atr = contactCard.powerUp();
                } catch (NSDKException e) {
                    e.printStackTrace();
                }
                if (atr != null) {
                    return 0;
                } else {
                    return ErrorCode.L3_ERR_FAIL;
                }
            }
        }

        return ErrorCode.L3_ERR_FAIL;
    }

    /**
     * Powers down the same card that powerOnCard chose. State is reset only after a successful
     * power down, after which currentResult is null and the getters return null.
     */
    public int powerOffCard() {
        if (currentResult != null) {
            if (currentResult.getCurrentInterface() == 4) {
                try {
                    contactlessCard.deactivate();
                } catch (NSDKException e) {
                    e.printStackTrace();
                    LoggerUtils.d("powerOff fail, errorCode: " + e.getCode());
                    return ErrorCode.L3_ERR_FAIL;
                }
            } else {

                try {
                    contactCard.powerDown();
                } catch (NSDKException e) {
                    e.printStackTrace();
                    return ErrorCode.L3_ERR_FAIL;
                }
            }
            resetState();
            return 0;
        }
        return ErrorCode.L3_ERR_FAIL;
    }

    public int getCardInterface() {
        if (currentResult != null) {
            return currentResult.getCurrentInterface();
        }
        return 0;
    }

    /**
     * Before a result exists, the choice is kept in pendingInterface, and detectCard applies it to
     * a failed result.
     */
    public void setInterfaceType(int type) {
        if (currentResult != null) {
            currentResult.setCurrentInterface(type);
        } else {
            pendingInterface = type;
        }
    }

    /**
     * Replaces the result that the getters and power methods read. The list that
     * clearAllSensitiveData wipes is not changed.
     */
    public void setCurrentResult(TransactionResult currentResult) {
        this.currentResult = currentResult;
    }

    public byte[] getTrack1() {
        if (currentResult != null) {
            return currentResult.getTrack1();
        }
        return null;
    }

    public byte[] getTrack2() {
        if (currentResult != null) {
            return currentResult.getTrack2();
        }
        return null;
    }

    public byte[] getTrack3() {
        if (currentResult != null) {
            return currentResult.getTrack3();
        }
        return null;
    }

    public byte[] getPan() {
        if (currentResult != null) {
            return currentResult.getPan();
        }
        return null;
    }

    public String getServiceCode() {
        if (currentResult != null) {
            return currentResult.getServiceCode();
        }
        return null;
    }

    /**
     * Takes the four characters after the first '=' of track 2. If track 2 is absent, it takes the
     * four after the second '^' of track 1. For example, track 2 "1234=2612101" gives "2612".
     * Returns null when there is no result, no track or no separator, and caches the value in
     * currentResult.
     */
    public String parseExpireDate() {
        if (currentResult == null) {
            return null;
        }
        byte[] track = null;
        int start = 0;
        if (currentResult.getTrack2() == null) {
            if (currentResult.getTrack1() == null) {
                return null;
            }

            int count = 0;

            for (int i = 0; i < currentResult.getTrack1().length; i++) {
                if (currentResult.getTrack1()[i] == '^') {
                    count++;
                    if (count > 1) {
                        track = currentResult.getTrack1();
                        start = i + 1;
                        break;
                    }
                }
            }
        } else {

            for (int i = 0; i < currentResult.getTrack2().length; i++) {
                if (currentResult.getTrack2()[i] == '=') {
                    track = currentResult.getTrack2();
                    start = i + 1;
                    break;
                }
            }

        }
        if (track == null) {
            return null;
        }


        currentResult.setExpireDate(new String(track, start, 4));
        return currentResult.getExpireDate();
    }

    /**
     * True only when the service code starts with 2 or 6. For example, "201" counts as a chip card
     * and "101" does not.
     */
    public boolean isChipCard() {
        if (currentResult == null) {
            return false;
        }
        if (currentResult.getServiceCode() == null) {
            return false;
        }
        if (!currentResult.getServiceCode().startsWith("2") && !currentResult.getServiceCode().startsWith("6")) {
            return false;
        }
        return true;
    }


}
