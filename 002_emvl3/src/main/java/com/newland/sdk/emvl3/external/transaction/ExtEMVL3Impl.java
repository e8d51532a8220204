/*
 * Adapts the core ExternalEmvL3Module to the ExtEMVL3 interface. Most methods forward straight to
 * the module, but the data getters and the two transaction steps copy the module's result objects
 * into the SDK's own TLVResult and ExtTransactionResult types. One module instance and one
 * callback object per phase are kept for the object's lifetime. Because of that,
 * performTransaction and completeTransaction each re-register their callback on the module and
 * rebind its listener before running. Events arrive through the callbacks while the module call
 * runs, and the final result goes to the listener's onTransResult after the module returns.
 */
package com.newland.sdk.emvl3.external.transaction;

import com.newland.nsdk.core.api.common.crypto.AlgorithmParameters;
import com.newland.nsdk.core.api.common.emv.EMVErrorMessage;
import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.nsdk.core.api.common.keymanager.SymmetricKey;
import com.newland.nsdk.core.external.command.emv.ExternalEmvL3Module;
import com.newland.nsdk.core.external.command.emv.listener.ExtTLVResult;
import com.newland.nsdk.core.external.command.emv.listener.TransactionResult;
import com.newland.sdk.emvl3.api.common.ErrorMessage;
import com.newland.sdk.emvl3.api.external.ExtEMVL3;
import com.newland.sdk.emvl3.api.external.TLVResult;
import com.newland.sdk.emvl3.api.external.listener.ExtCompleteTransactionListener;
import com.newland.sdk.emvl3.api.external.listener.ExtPerformTransactionListener;
import com.newland.sdk.emvl3.api.external.listener.ExtTransResultListener;
import com.newland.sdk.emvl3.api.external.listener.ExtTransactionResult;

import java.util.List;
import java.util.Locale;

public class ExtEMVL3Impl implements ExtEMVL3 {
    /**
     * Every call below goes through this one module, so its registered callback is whichever one
     * the last transaction step set.
     */
    private ExternalEmvL3Module emvModule = new ExternalEmvL3Module();

    /**
     * Reused across transactions; only its listener changes, on each performTransaction call.
     */
    private PerformCallback performCallback = new PerformCallback();

    /**
     * Reused across transactions; only its listener changes, on each completeTransaction call.
     */
    private CompleteCallback completeCallback = new CompleteCallback();
    @Override
    public void init(byte[] data) throws NSDKException {
        emvModule.initEMV(data);
    }

    @Override
    public void configSet(byte[] data, int bitIndex) {
        // bitIndex packs the byte position above the low 8 bits and the bit mask in them. For
        // example, 0x0304 gives byteIndex 3 and mask 0x04, so data[3] |= 0x04.
        int byteIndex = bitIndex >> 8;
        byte mask = (byte) (bitIndex & 0xFF);
        if (data == null){
            return ;
        }
        // Out-of-range positions leave data unchanged without any error. This includes negative
        // ones, which come from a negative bitIndex.
        if (byteIndex<0 || byteIndex>=data.length ){
            return ;
        }
        data[byteIndex] |= mask;
    }

    @Override
    public void configUnSet(byte[] data, int bitIndex) {
        // Same packing as configSet. For example, 0x0110 clears mask 0x10 in data[1] and leaves
        // that byte's other bits as they were.
        int byteIndex = bitIndex >> 8;
        byte mask = (byte) (bitIndex & 0xFF);
        if (data == null){
            return ;
        }
        if (byteIndex<0 || byteIndex>=data.length ){
            return ;
        }
        data[byteIndex] &= ~mask;
    }

    @Override
    public boolean setConfig(int index, byte value) {
        // Any failure is printed and reported as false instead of being thrown, unlike the other
        // setters here.
        try {
            emvModule.setConfig(index, value);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean getConfig(int index) throws NSDKException {
        return emvModule.getConfig(index);
    }

    @Override
    public void setData(int tag, byte[] tagData) throws NSDKException {
        emvModule.setData(tag, tagData);
    }

    @Override
    public TLVResult getData(byte type, int tag) throws NSDKException {
        TLVResult tlvResult = new TLVResult();
        // Passes a fixed 256 as the third argument, where the key-protected overload passes 512.
        ExtTLVResult result = emvModule.getData(type, tag, 256);
        tlvResult.setDataStatus(result.getDataStatus());
        tlvResult.setActualDataLen(result.getActualDataLen());
        tlvResult.setData(result.getData());
        return tlvResult;
    }

    @Override
    public TLVResult getData(SymmetricKey tdk, AlgorithmParameters tdkParam, int tag) throws NSDKException {
        TLVResult tlvResult = new TLVResult();
        // Same field-by-field copy as the plain overload, but the read goes through the given tdk
        // and its algorithm parameters.
        ExtTLVResult result = emvModule.getData(tdk, tdkParam, tag, 512);
        tlvResult.setDataStatus(result.getDataStatus());
        tlvResult.setActualDataLen(result.getActualDataLen());
        tlvResult.setData(result.getData());
        return tlvResult;
    }

    @Override
    public void setListData(byte[] tlvListData) throws NSDKException {
        emvModule.setTlvListData(tlvListData);
    }

    @Override
    public TLVResult getListData(byte type, List<Integer> tagList, boolean encrypt) throws NSDKException {
        // Unboxes the tags into the int array the module takes; a null element in tagList throws
        // NullPointerException here.
        int[] realTagList = new int[tagList.size()];
        for (int i = 0; i < tagList.size(); i++) {
            realTagList[i] = tagList.get(i);
        }
        TLVResult tlvResult = new TLVResult();
        // encrypt is sent as byte 1 for true and 0 for false.
        ExtTLVResult result = emvModule.getTlvListData(type, 256, (byte) (encrypt ?1:0), realTagList);
        tlvResult.setDataStatus(result.getDataStatus());
        tlvResult.setActualDataLen(result.getActualDataLen());
        tlvResult.setData(result.getData());
        return tlvResult;
    }

    @Override
    public TLVResult getListData(SymmetricKey tdk, AlgorithmParameters tdkParam, List<Integer> tagList, boolean encrypt) throws NSDKException {
        // Same unboxing as the plain overload, with the same NullPointerException on a null tag.
        int[] realTagList = new int[tagList.size()];
        for (int i = 0; i < tagList.size(); i++) {
            realTagList[i] = tagList.get(i);
        }
        TLVResult tlvResult = new TLVResult();
        ExtTLVResult result = emvModule.getTlvListData(tdk, tdkParam, 512, (byte) (encrypt ?1:0), realTagList);
        tlvResult.setDataStatus(result.getDataStatus());
        tlvResult.setActualDataLen(result.getActualDataLen());
        tlvResult.setData(result.getData());
        return tlvResult;
    }

    @Override
    public void setDebugMode(int debugLevel) throws NSDKException {
        emvModule.setDebugMode((byte) debugLevel);
    }

    @Override
    public String getVersion(int option) throws NSDKException {
        return emvModule.getVersion(option);
    }

    @Override
    public byte[] clssPreProcess(byte[] preProcTransParam) throws NSDKException {
        return emvModule.clssPreProcess(preProcTransParam);
    }

    @Override
    public void performTransaction(int listenerMask, int terminalOption, byte[] param, ExtPerformTransactionListener listener) throws NSDKException {
        // The callback is registered and bound before the blocking call so that events raised
        // during it reach this listener. The listener must also implement ExtTransResultListener,
        // or the final cast fails after the transaction has run.
        emvModule.setCallback(performCallback);
        performCallback.setListener(listener);
        TransactionResult emvResult = emvModule.performTransaction(listenerMask, terminalOption, param);
        // Copies each field of the module result into the SDK type before handing it to the
        // listener.
        ExtTransactionResult result = new ExtTransactionResult();
        result.setErrorCode(emvResult.getErrorCode());
        result.setResult(emvResult.getResult());
        result.setCVMStatus(emvResult.getCVMStatus());
        result.setTLVDataStatus(emvResult.getTLVDataStatus());
        result.setActualDataLen(emvResult.getActualDataLen());
        result.setTLVListData(emvResult.getTLVListData());
        ((ExtTransResultListener) listener).onTransResult(result);
    }

    @Override
    public void completeTransaction(boolean success, byte[] issuerResp, ExtCompleteTransactionListener listener) throws NSDKException {
        // Replaces the perform callback on the shared module, so later module events go to the
        // completion listener.
        emvModule.setCallback(completeCallback);
        completeCallback.setListener(listener);
        // success is sent as byte 1 or 0, together with the issuer response bytes.
        TransactionResult emvResult = emvModule.completeTransaction((byte) (success?1:0), 60, issuerResp);
        ExtTransactionResult result = new ExtTransactionResult();
        result.setErrorCode(emvResult.getErrorCode());
        result.setResult(emvResult.getResult());
        result.setCVMStatus(emvResult.getCVMStatus());
        result.setTLVDataStatus(emvResult.getTLVDataStatus());
        result.setActualDataLen(emvResult.getActualDataLen());
        result.setTLVListData(emvResult.getTLVListData());
        ((ExtTransResultListener) listener).onTransResult(result);
    }

    @Override
    public void cancelTransaction() throws NSDKException {
        emvModule.cancelTransaction();
    }

    @Override
    public void terminateTransaction(String reason, int incrReason) throws NSDKException {
        emvModule.terminateTransaction(reason,incrReason);
    }

    @Override
    public void responseEvent(int event, byte[] data) throws NSDKException {
        // event 1 is answered by cancelling the transaction
        if(event == 1){
            emvModule.cancelTransaction();
        }else {
            // On the cancel path the data argument is ignored; every other event is forwarded with
            // its data.
            emvModule.responseEvent(event, data);
        }
    }

    @Override
    public String errorMessage(int errorCode) throws NSDKException {
        // SDK messages take precedence, and core EMV messages are only looked up when none exists.
        // If neither table knows the code, %s prints "null", e.g. "null(EMVErrorCode:7)".
        // Locale.US keeps the digits ASCII.
        String msg = ErrorMessage.getMessageByKeyId(errorCode);
        if(msg==null){
            msg = EMVErrorMessage.getMessageByKeyId(errorCode);
        }
        return String.format(Locale.US,"%s(EMVErrorCode:%d)",msg,errorCode);
    }


}
