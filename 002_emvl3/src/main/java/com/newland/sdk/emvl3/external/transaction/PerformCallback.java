/*
 * Receives the external EMV module's callbacks during performTransaction and relays each one to
 * the ExtPerformTransactionListener set through setListener beforehand. Candidate AIDs are copied
 * field by field into SDK Candidate objects, and the final-select code is remapped. UI events go
 * through a cast to UIEventListener, and the remaining callbacks pass through unchanged.
 */
package com.newland.sdk.emvl3.external.transaction;

import com.newland.nsdk.core.external.command.emv.listener.ExtCandidateAID;
import com.newland.nsdk.core.external.command.emv.listener.ExtPerformListener;
import com.newland.sdk.emvl3.api.common.listener.Candidate;
import com.newland.sdk.emvl3.api.common.listener.UIEventListener;
import com.newland.sdk.emvl3.api.common.util.LoggerUtils;
import com.newland.sdk.emvl3.api.external.listener.ExtPerformTransactionListener;

import java.util.ArrayList;

class PerformCallback implements ExtPerformListener {

    /**
     * Must be set before the module fires any callback, otherwise every relay below throws
     * NullPointerException.
     */
    private ExtPerformTransactionListener listener;

    public void setListener(ExtPerformTransactionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCandidateAIDList(ArrayList<ExtCandidateAID> list) {
        LoggerUtils.d("111 candidate->into");
        ArrayList<Candidate> candidateList = new ArrayList<>();
        Candidate candidate = null;
        ExtCandidateAID aid = null;
        // Builds a fresh Candidate per entry in list order, so the listener sees the same order;
        // an empty module list is forwarded as an empty list.
        for(int i = 0; i < list.size(); i++)
        {
            candidate =  new Candidate();
            aid = list.get(i);
            candidate.setAID(aid.getAID());
            candidate.setLabel(aid.getLabel());
            candidate.setPreferName(aid.getPreferName());
            candidate.setIssuerCodeTableIndex(aid.getIssuerCodeTableIndex());
            candidate.setPriority(aid.getPriority());
            candidate.setKernelID(aid.getKernelID());
            candidate.setExtendAID(aid.getExtendAID());
            candidate.setTerminalPriority(aid.getTerminalPriority());
            candidate.setTag9F0A(aid.getTag9F0A());
            candidate.setLanguagePreference(aid.getLanguagePreference());
            candidate.setCustomTagData(aid.getCustomTagData());
            candidate.setTerminalCodeTable(aid.getTerminalCodeTable());
            candidateList.add(candidate);
        }
        // The listener gets a new list of SDK objects, not the module's ExtCandidateAID list.
        listener.onCandidateAIDList(candidateList);
    }

    @Override
    public void onCredentialsCheck(byte type, byte[] check) {
        listener.onCredentialsCheck(type,check);
    }

    @Override
    public void onFinalSelect(byte finalSelect, byte[] extendData) {
        // A module value of 1 is forwarded as 2, and any other value as 4; for example, 0 and 3
        // both become 4.
        int forwardedSelect = (finalSelect==1?2:4);
        listener.onFinalSelect((byte)forwardedSelect,extendData);
    }

    @Override
    public void onPinEntry(byte pinStatus, byte[] pinblock) {
        listener.onPinEntry(pinStatus,pinblock);
    }

    @Override
    public void onCardNumberConfirm(String cardNumber) {
        listener.onCardNumberConfirm(cardNumber);
    }

    /**
     * The listener must implement UIEventListener, otherwise this cast throws ClassCastException.
     */
    @Override
    public void onUIEvent(int event, byte[] data) {
        ((UIEventListener) listener).uiEvent(event, data);
    }
}
