package com.newland.sdk.emvl3.api.external.listener;

import com.newland.sdk.emvl3.api.common.listener.Candidate;
import com.newland.sdk.emvl3.api.common.listener.UIEventListener;

import java.util.ArrayList;

/**
 * Listener passed to performTransaction. Besides UI events and the result, it gets candidate AIDs,
 * PIN entry, credential check, final select and card number confirmation.
 */
public interface ExtPerformTransactionListener extends UIEventListener, ExtTransResultListener {
    void onCandidateAIDList(ArrayList<Candidate> candidateList);

    /**
     * 密码输入回调
     *
     * @param op
     * @param pinInData
     */
    void onPinEntry(byte op, byte[] pinInData);

    /**
     * 凭证检查回调
     * @param eType 类型
     * @param data 数据
     */
    void  onCredentialsCheck(byte eType, byte[] data) ;

    /**
     * 最终选择回调
     * @param flag
     * @param appInfo 应用信息
     */
    void onFinalSelect(byte flag, byte[] appInfo);

    /**
     * 卡号确认回调
     * @param peReturnData 卡号数据
     */
    void onCardNumberConfirm(String peReturnData) ;
}
