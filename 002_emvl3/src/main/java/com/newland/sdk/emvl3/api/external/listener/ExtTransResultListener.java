/*
 * Receives a transaction's outcome as one ExtTransactionResult object.
 */
package com.newland.sdk.emvl3.api.external.listener;

/**
 * 交易结果监听器
 */
public interface ExtTransResultListener {

    void onTransResult(ExtTransactionResult transactionResult);
}
