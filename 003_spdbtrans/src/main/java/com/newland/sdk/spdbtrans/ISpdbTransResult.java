/*
 * Callback through which each transaction method reports progress, success or failure, each time
 * with its transaction data.
 */
package com.newland.sdk.spdbtrans;

/**
 * 交易回调
 */
public interface ISpdbTransResult {
    void onSucc(SpdbTransData transData);

    void onProgress(String errorCode, String errorInfo, SpdbTransData transData);

    void onFail(String errorCode, String errorInfo, SpdbTransData transData);

}
