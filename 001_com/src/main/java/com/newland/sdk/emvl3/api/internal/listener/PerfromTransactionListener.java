/*
 * Callback set handed to EmvL3.performTransaction. Besides the UI event, APDU and transResult
 * callbacks it inherits, it lets the kernel ask the application during a transaction for a PIN, a
 * candidate or account choice, a language, credential checks, manual card data and confirmation of
 * a keyed PAN.
 */
package com.newland.sdk.emvl3.api.internal.listener;

import com.newland.nsdk.core.api.internal.emvl2.type.publickey;
import com.newland.sdk.emvl3.api.common.listener.APDUListener;
import com.newland.sdk.emvl3.api.common.listener.Candidate;
import com.newland.sdk.emvl3.api.common.listener.UIEventListener;

import java.util.ArrayList;

public interface PerfromTransactionListener extends UIEventListener, APDUListener, TransResultListener {

    void getPIN(int flag, int len, publickey cipherPin);

    /**
     * 接触式应用优先级冲突，选择回调函数
     * @param priorityList 用户选择接口
     */
    void selectCandidateList(ArrayList<Candidate> priorityList);

    /**
     * 具备多张银行卡，用户选择回调
     */
    void selectAccount();

    /**
     * 语言和优先级选择回调
     * @param lang 语言
     */
    void selectLanguage(byte[] lang);

    /**
     * 认证回调接口
     */
    void checkCredentials(byte cmd,byte[] iApdu);


    void dek_det(int action,byte[] apdu);

    void onFinalSelect(int recv,byte[] aid);

    /**
     * 手动输入报文数据 回调
     */
    void getManualData();

    /**
     * 手动输入 当前卡号，确认操作 回调
     * @param pan 当前卡号
     */
    void confirmPAN(String pan);

}
