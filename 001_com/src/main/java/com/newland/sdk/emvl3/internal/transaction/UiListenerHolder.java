/*
 * Turns asynchronous app listener callbacks into blocking calls for the transaction flow. Each
 * request method clears the static wait flags and returns at once if cancelled. Otherwise it
 * starts the listener callback on CallbackExecutor and blocks in waitForListener until the app
 * calls onEvent. onEvent stores resultCode and listenerData, then wakes the waiter, which reads
 * them. Setting one listener clears the other and resets the cancel flag. Event codes seen by
 * onEvent can also switch to manual entry or cancel the flow.
 */
package com.newland.sdk.emvl3.internal.transaction;

import com.newland.nsdk.core.api.internal.emvl2.type.publickey;
import com.newland.sdk.emvl3.api.common.ErrorCode;
import com.newland.sdk.emvl3.api.common.listener.Candidate;
import com.newland.sdk.emvl3.api.common.util.BytesUtils;
import com.newland.sdk.emvl3.api.common.util.LoggerUtils;
import com.newland.sdk.emvl3.api.internal.listener.CompleteTransactionListener;
import com.newland.sdk.emvl3.api.internal.listener.PerfromTransactionListener;

import java.util.ArrayList;

class UiListenerHolder {
    private PerfromTransactionListener performListener;
    private CompleteTransactionListener completeListener;
    /**
     * The lock and both flags are static, so every instance shares one wait and reply slot.
     */
    private static Object lock = new Object();
    /**
     * isNotified records a reply that came before the waiter blocked, so that reply is not lost.
     */
    private static boolean isWaiting = false;
    private static boolean isNotified = false;

    private static void waitForListener() {
        try {
            synchronized (lock) {
                LoggerUtils.v("isWait=" + isWaiting + ",isNotify=" + isNotified);
                // If onEvent has already run, the reply is taken at once with no wait.
                if (!isNotified) {
                    LoggerUtils.v("listener wait");
                    isWaiting = true;
                    lock.wait();
                    LoggerUtils.v("listener wait end\uff0c isWait=" + isWaiting + ",isNotify=" + isNotified);
                }
            }
        } catch (Exception e) {
            // An interrupt ends the wait. The caller then returns whatever resultCode holds.
            e.printStackTrace();
        }
    }

    private static void notifyListener() {
        try {
            synchronized (lock) {
                LoggerUtils.v("isWait=" + isWaiting + ",isNotify=" + isNotified);

                // This is set even when nobody is waiting yet, so a fast reply still releases a
                // later waitForListener.
                isNotified = true;
                if (isWaiting) {
                    isWaiting = false;
                    lock.notify();
                    LoggerUtils.v("listener notify" + " isWait=" + isWaiting + ",isNotify=" + isNotified);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPerformListener(final PerfromTransactionListener listener) {
        this.performListener = listener;
        // The other listener is cleared and the cancel flag reset, so each perform or complete
        // phase starts uncancelled.
        this.completeListener = null;
        LoggerUtils.d("111 performlistener=" + listener);
        this.cancelled = false;
    }

    public void setCompleteListener(final CompleteTransactionListener listener) {
        this.performListener = null;
        this.completeListener = listener;
        LoggerUtils.d("111 completeListener=" + listener);
        this.cancelled = false;
    }

    public void onEvent(int eventResult, final byte[] listenerData) {
        LoggerUtils.d("eventResult=" + eventResult);
        LoggerUtils.d("listenerData=" + (listenerData == null ? null : BytesUtils.bytesToHex(listenerData)));

        // The result and data are stored before notifyListener, so the woken thread reads this
        // reply.
        resultCode = eventResult;
        this.listenerData = listenerData;
        switch (eventResult) {
            // Event 2 switches to manual entry: interface type 8 is set, card detection stops, and
            // any data becomes the keyed PAN.
            case 2:
                CardDetector.getInstance().setInterfaceType(8);
                CardDetector.getInstance().terminateCardDetect();
                if (this.listenerData != null) {
                    ManualHandler.setManualPan(new String(this.listenerData));
                }
                break;
            // Event 1 stops card detection and cancels. L3_ERR_CANCEL only cancels. Other codes
            // just pass through as the result.
            case 1:
                CardDetector.getInstance().terminateCardDetect();
                cancelled = true;
                break;
            case ErrorCode.L3_ERR_CANCEL:
                cancelled = true;
                break;
        }
        //forward event;
        notifyListener();
    }

    public int getPin(final int pinDetected, final int tryingLimit, final publickey pinKey, final byte[] encPinBlock) {
        // The flags are cleared before the callback starts, so a reply from the previous request
        // cannot release this wait.
        isWaiting = false;
        isNotified = false;
        LoggerUtils.d("111 --into getPIN --");
        // A cancel seen earlier makes every later request fail at once, without calling the
        // listener.
        if (cancelled) {
            LoggerUtils.w("111 cancel process before..");
            return ErrorCode.L3_ERR_CANCEL;
        }

        // The callback runs on a pool thread so this thread can block. The app answers by calling
        // onEvent.
        CallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                performListener.getPIN(pinDetected, tryingLimit, pinKey);
            }
        });
        waitForListener();

        // For pinDetected 1 or 2, a successful reply must carry at least 2 bytes. Those bytes are
        // copied into encPinBlock, which must then hold at least 2. For example, a reply of 12 34
        // 56 puts 12 34 at encPinBlock[0..1]. With pinDetected 0, as the handlers pass, only the
        // code is returned.
        if (resultCode == 0 && (pinDetected == 1 || pinDetected == 2)) {
            if (listenerData == null || listenerData.length < 2) {
                LoggerUtils.e("Error listener data");
                return ErrorCode.L3_ERR_PARAM;
            }
            System.arraycopy(listenerData, 0, encPinBlock, 0, 2);
        }
        return resultCode;
    }

    int getApduData(final int sw1sw2, final byte[] rspApdu, final int rspLen, final byte[] tlvList, final int tlvListLen) {
        isWaiting = false;
        isNotified = false;
        LoggerUtils.d("111 --into getApduData --");
        LoggerUtils.d("111 --into getApduData Cancelflag --" + cancelled);
        if (cancelled) {
            LoggerUtils.w("111 cancel process before..");
            return ErrorCode.L3_ERR_CANCEL;
        }
        CallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // APDU and UI events go to whichever listener is set, so they work in both the
                // perform and complete phases.
                if (performListener != null) {
                    performListener.getApduData(sw1sw2, rspApdu, rspLen, tlvList, tlvListLen);
                } else if (completeListener != null) {
                    completeListener.getApduData(sw1sw2, rspApdu, rspLen, tlvList, tlvListLen);
                }
            }
        });
        waitForListener();
        return resultCode;
    }

    int voiceReferrals() {
        isWaiting = false;
        isNotified = false;
        LoggerUtils.d("111 --into voiceReferrals --");
        if (cancelled) {
            LoggerUtils.w("111 cancel process before..");
            return ErrorCode.L3_ERR_CANCEL;
        }
        CallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Voice referral is only sent to the complete-phase listener.
                completeListener.voiceReferrals();
            }
        });
        waitForListener();
        return resultCode;
    }

    int selectCandidate(final ArrayList<Candidate> candidates, final int[] selectedIndex) {
        isWaiting = false;
        isNotified = false;
        LoggerUtils.d("111 --into selectCandidateList --");
        if (cancelled) {
            LoggerUtils.w("111 cancel process before..");
            return ErrorCode.L3_ERR_CANCEL;
        }
        CallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                performListener.selectCandidateList(candidates);
            }
        });
        waitForListener();
        int ret = resultCode;
        if (ret == 0) {
            if (listenerData == null || listenerData.length < 1) {
                LoggerUtils.e("Error listener data");
                return ErrorCode.L3_ERR_PARAM;
            }
            // The first reply byte is the chosen candidate index. For example, a reply of 02
            // selects candidate 2.
            selectedIndex[0] = listenerData[0];
        }
        return ret;
    }

    int selectAccount() {
        isWaiting = false;
        isNotified = false;
        LoggerUtils.d("111 --into selectAccount --");
        if (cancelled) {
            LoggerUtils.w("111 cancel process before..");
            return ErrorCode.L3_ERR_CANCEL;
        }
        CallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                performListener.selectAccount();
            }
        });
        waitForListener();
        return resultCode;
    }

    int selectLanguage(final byte[] languageCode) {
        isWaiting = false;
        isNotified = false;
        LoggerUtils.d("111 --into selectLanguage --");
        if (cancelled) {
            LoggerUtils.w("111 cancel process before..");
            return ErrorCode.L3_ERR_CANCEL;
        }
        CallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                performListener.selectLanguage(languageCode);
            }
        });
        waitForListener();
        return resultCode;
    }

    int checkCredentials(final byte type, final byte[] encCredentials) {
        isWaiting = false;
        isNotified = false;
        LoggerUtils.d("111 --into checkCredentials --");
        if (cancelled) {
            LoggerUtils.w("111 cancel process before..");
            return ErrorCode.L3_ERR_CANCEL;
        }
        CallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                performListener.checkCredentials(type, encCredentials);
            }
        });
        waitForListener();
        return resultCode;
    }

    int onFinalSelect(final int instID, final byte[] result, byte[] tlvData, int[] tlvDataLen) {
        isWaiting = false;
        isNotified = false;
        LoggerUtils.d("111 --into onFinalSelect --");
        if (cancelled) {
            LoggerUtils.w("111 cancel process before..");
            return ErrorCode.L3_ERR_CANCEL;
        }
        CallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                performListener.onFinalSelect(instID, result);
            }
        });
        waitForListener();
        // No reply data gives length 0. Otherwise the whole reply is copied, so tlvData must be at
        // least as long as the reply.
        if (listenerData == null) {
            tlvDataLen[0] = 0;
        } else {
            tlvDataLen[0] = listenerData.length;
            System.arraycopy(listenerData, 0, tlvData, 0, listenerData.length);
        }
        return resultCode;
    }

    int getManualData() {
        isWaiting = false;
        isNotified = false;
        LoggerUtils.d("111 --into getManualData --");
        if (cancelled) {
            LoggerUtils.w("111 cancel process before..");
            return ErrorCode.L3_ERR_CANCEL;
        }
        CallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                performListener.getManualData();
            }
        });
        waitForListener();
        return resultCode;
    }

    /**
     * The final result is delivered on the calling thread with no wait, and no reply is expected.
     */
    void notifyResult(int transResult, int errorCode) {
        if (performListener != null) {
            performListener.transResult(transResult, errorCode);
        } else if (completeListener != null) {
            completeListener.transResult(transResult, errorCode);
        }
    }

    int uiEvent(final int eventID, final byte[] eventData) {
        isWaiting = false;
        isNotified = false;
        LoggerUtils.d("111 --into uiEvent --");
        if (cancelled) {
            LoggerUtils.w("111 cancel process before..");
            return ErrorCode.L3_ERR_CANCEL;
        }
        CallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (performListener != null) {
                    performListener.uiEvent(eventID, eventData);
                } else if (completeListener != null) {
                    completeListener.uiEvent(eventID, eventData);
                }
            }
        });
        waitForListener();
        return resultCode;
    }

    int confirmPan(final String pan) {
        isWaiting = false;
        isNotified = false;
        LoggerUtils.d("111 --into confirmPAN --");
        if (cancelled) {
            LoggerUtils.w("111 cancel process before..");
            return ErrorCode.L3_ERR_CANCEL;
        }
        CallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The PAN goes to the perform-phase listener. The app's answer comes back through
                // onEvent as resultCode.
                performListener.confirmPAN(pan);
            }
        });
        waitForListener();
        return resultCode;
    }

    /**
     * onEvent writes these on the app's thread. Readers see them after waking from the shared
     * lock.
     */
    private int resultCode = 0;
    private byte[] listenerData = null;
    /**
     * volatile, so a cancel set by onEvent on another thread is seen by the next request's check.
     */
    private volatile boolean cancelled = false;
}
