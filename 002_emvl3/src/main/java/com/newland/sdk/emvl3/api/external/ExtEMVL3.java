package com.newland.sdk.emvl3.api.external;

import com.newland.nsdk.core.api.common.Module;
import com.newland.nsdk.core.api.common.crypto.AlgorithmParameters;
import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.nsdk.core.api.common.keymanager.SymmetricKey;
import com.newland.sdk.emvl3.api.external.listener.ExtCompleteTransactionListener;
import com.newland.sdk.emvl3.api.external.listener.ExtPerformTransactionListener;

import java.util.List;

/**
 * 外置单片EMVL3模块
 */
public interface ExtEMVL3 extends Module {

    /**
     * 初始化模块
     * @param seedNum 终端随机数种子
     */
    void init(byte[] seedNum) throws NSDKException;

    /**
     * EMV用到的波特率等设定。
     *
     * @param sn        设备SN
     * @param baudRate  波特率
     */
    void configSet(byte[]sn,int baudRate);

    /**
     * EMV用到的波特率等恢复默认设置。
     * @param sn 设备SN
     * @param baudRate  参考configSet
     */
    void configUnSet(byte[]sn,int baudRate);

    /**
     * 终端配置项设置
     * @param key       参数标签
     * @param value     参数值
     * @return true 成功
     */
    boolean setConfig(int key,byte value);

    /**
     * 终端配置项读取
     * @param key       参数标签
     * @return true 是 false 否
     */
    boolean getConfig(int key) throws NSDKException;

    /**
     * 设置单个KERNEL信息，按TLV的格式发送到内核。
     * @param index  KERNEL索引
     * @param tlvData 要设置的数据
     */
    void setData(int index,byte[] tlvData) throws NSDKException;
    /**
     * 获取TLV的值
     * @param tag 	Tag值
     * @param  attach 	用户自己传入的额外数据
     * @return 返回值为内核生成的TLV格式数据
     */
    TLVResult getData(byte tag,int attach) throws NSDKException;
    /**
     * Overload of getData that takes a SymmetricKey and AlgorithmParameters in place of a tag
     * byte. It still returns a TLVResult and passes attach through.
     */
    TLVResult getData(SymmetricKey key, AlgorithmParameters algParam,int attach) throws NSDKException;

    /**
     * 设置列表信息
     * @param listData 列表数据
     */
     void setListData(byte[] listData) throws NSDKException;
    /**
     * 获取TAG列表对应的数据
     * @param tagList 要返回的tag列表
     * @return 返回的数据格式为T L V，拼成一串
     */
    TLVResult getListData(byte kernal_index, List<Integer> tagList,boolean cnt)throws NSDKException;

    /**
     * Overload of getListData that takes a key and algorithm parameters in place of a kernel
     * index. The tag list and cnt flag are the same as in the other form.
     */
    TLVResult getListData(SymmetricKey key, AlgorithmParameters algParam,List<Integer> tagList,boolean cnt)throws NSDKException;

    /**
     * 设置调试方式
     */
    void setDebugMode(int debuglevel)throws NSDKException;

    /**
     * 获取内核版本
     * @param type     内核类型
     */
    String getVersion(int type)throws NSDKException;
    /**
     * 预处理接口
     * @param inputData  预处理输入数据
     */
     byte[] clssPreProcess(byte[] inputData)throws NSDKException;

    /**
     *启动交易
     * @param transferInData   交易数据
     */
    void performTransaction(int processFlag,int transactionType, byte[] transferInData,ExtPerformTransactionListener listener) throws NSDKException;

    /**
     * 完成交易接口
     */
    void completeTransaction(boolean transactionResult, byte[] commuData,  ExtCompleteTransactionListener listener) throws NSDKException;

    /**
     *  中止交易
     */
    void terminateTransaction(String terminateReason, int abnormalType)throws NSDKException;
    /**
     *  取消交易
     */
    void cancelTransaction()throws NSDKException;

    /**
     * Sends eventData back for the event named by eventID. Each call answers one event.
     */
    void responseEvent(int eventID, byte[] eventData)throws NSDKException;

    /**
     * emv错误接口
     * @return String 表示errmsg
     */
    String errorMessage (int abnormalType)throws NSDKException;
}
