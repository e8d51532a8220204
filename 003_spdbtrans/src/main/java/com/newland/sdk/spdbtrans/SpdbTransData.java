/*
 * Serializable record of one transaction's fields, all held as strings. Transaction results reach
 * callers through it, and it goes with the data in each server exchange.
 */
package com.newland.sdk.spdbtrans;

import java.io.Serializable;

/**
 * 交易数据
 */
public class SpdbTransData
        implements Serializable{

    /**
     * The fields are public and mutable, with no methods to check them, and any field stays null
     * until something sets it.
     */
    public String transType;
    public String resCode;
    public String refNo;
    /**
     * The amount is a string here, while the consume, transfer, cancel and refund methods take a
     * double.
     */
    public String amount;
    public String transDate;
    public String transTime;
    public String merchantNO;
    public String traceNo;

    public String merchantName;
    public String terminalNo;
    public String batchNo;
    public String ic_card_data;
    public String payerAcctNo;
    public String payeeAcctNo;
    public String iss_bank_no;
    public String acq_bank_no;

    public String old_merchantNO;
    public String old_terminalNo;
    public String old_transDate;
    public String old_refNo;
    public String old_batchNo;
    public String old_voucherNo;

    public String trans_result_desc;
    public String authNo;
    public String eleAmount;

    public String terVersion;
    public String sn;
    public String signData;
    public String printRuslt;
    public String termType;

}
