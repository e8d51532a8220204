/*
 * Shared final callback, inherited by both transaction listeners, carrying a result and an error
 * code.
 */
package com.newland.sdk.emvl3.api.internal.listener;

public interface TransResultListener {
    void transResult(int result,int errorCode);
}
