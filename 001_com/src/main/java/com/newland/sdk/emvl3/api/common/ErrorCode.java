/*
 * Defines the integer result codes of the EMV level-3 layer. It extends the core EMV error code
 * class, so the inherited constants can also be reached through this type. Success is 0, and each
 * failure counts down from the base -500. For example, L3_ERR_FAIL is -500 - 1 = -501, and the
 * last entry, L3_ERR_DISCOVER_CDCVM_NO_ENROLLED, is -500 - 25 = -525. ErrorMessage uses these same
 * numbers as its key ids to turn a code into text.
 */
package com.newland.sdk.emvl3.api.common;

import com.newland.nsdk.core.api.common.emv.EMVErrorCode;

/**
 * A new code should take the next unused offset below L3_ERR_BASE so that values stay unique.
 * These are compile-time int constants, so callers inline them and must be recompiled when a value
 * changes.
 */
public class ErrorCode extends EMVErrorCode {
    /**
    * 交易成功
    */
    public final static int L3_ERR_SUCC = 0;
    /**
     * 错误码基址
     */
    public final static int L3_ERR_BASE = -500;
    /**
     * 交易失败
     */
    public final static int L3_ERR_FAIL = L3_ERR_BASE - 1;
    /**
     * 交易取消
     */
    public final static int L3_ERR_CANCEL = L3_ERR_BASE - 2;
    /**
     * 交易超时
     */
    public final static int L3_ERR_TIMEOUT = L3_ERR_BASE - 3;
    /**
     * 数据格式错误
     */
    public final static int L3_ERR_FORMAT = L3_ERR_BASE - 4;
    /**
     * 数据溢出
     */
    public final static int L3_ERR_OVERFLOW = L3_ERR_BASE - 5;
    /**
     * 参数错误
     */
    public final static int L3_ERR_PARAM = L3_ERR_BASE - 6;
    /**
     * TAG缺失
     */
    public final static int L3_ERR_TAG_ABSENT = L3_ERR_BASE - 7;
    /**
     * 旁路
     */
    public final static int L3_ERR_BYPASS = L3_ERR_BASE - 8;
    /**
     * 联机失败,(授权结果)拒绝
     */
    public final static int L3_ERR_ONLINE_FAIL = L3_ERR_BASE - 9;
    /**
     * 无法联机
     */
    public final static int L3_ERR_ONLINE_UNABLE = L3_ERR_BASE - 10;
    /**
     * 无法强拒
     */
    public final static int L3_ERR_UNABLE_FORCE_DECLINE = L3_ERR_BASE - 11;
    /**
     * 激活失败
     */
    public final static int L3_ERR_ACTIVATE = L3_ERR_BASE - 12;
    /**
     * 冲突
     */
    public final static int L3_ERR_COLLISION = L3_ERR_BASE - 13;
    /**
     * 内核错误
     */
    public final static int L3_ERR_KERNEL_ERR = L3_ERR_BASE - 14;
    /**
     * 芯片卡刷卡
     */
    public final static int L3_ERR_SWIPE_CHIP = L3_ERR_BASE - 15;
    /**
     * 移卡
     */
    public final static int L3_ERR_REMOVE_INTERRUPT = L3_ERR_BASE - 16;
    /**
     * 降级
     */
    public final static int L3_ERR_FALLBACK = L3_ERR_BASE - 17;
    /**
     * 非接重试
     */
    public final static int L3_ERR_TRY_AGAIN = L3_ERR_BASE - 18;
    /**
     * Rfid已UP
     */
    public final static int L3_ERR_RFID_UPED = L3_ERR_BASE - 19;
    /**
     * 不支持的应用
     */
    public final static int L3_ERR_NO_SUPPORT_APPLICATION = L3_ERR_BASE - 20;
    /**
     * 步骤结束
     */
    public final static int L3_ERR_STEP_END = L3_ERR_BASE - 21;
    /**
     * 现金交易
     */
    public final static int L3_ERR_CASH_TRANSACTION = L3_ERR_BASE - 22;
    /**
     * 手动交易
     */
    public final static int L3_ERR_MANUAL_TRANSACTION = L3_ERR_BASE - 23;
    /**
     * DISCOVER CDCVM
     */
    public final static int L3_ERR_DISCOVER_CDCVM = L3_ERR_BASE - 24;
    /**
     * DISCOVER CDCVM 未注册
     */
    public final static int L3_ERR_DISCOVER_CDCVM_NO_ENROLLED = L3_ERR_BASE - 25;
}
