package com.newland.sdk.emvl3.api.internal;

import com.newland.sdk.emvl3.api.internal.listener.CompleteTransactionListener;
import com.newland.sdk.emvl3.api.internal.listener.PerfromTransactionListener;

import java.util.List;

/**
 * performTransaction and completeTransaction return nothing; their outcome arrives through the
 * listener passed in, ending with TransResultListener.transResult. The int results of the other
 * calls can be turned into text with errorMessage.
 */
public interface EmvL3 {

    /**
     * 初始化EMVL3交易接口
     * 输入参数:param，持久化交易数据存放的路径
     *         miscellaneous，其他配置的字节数据
     **/
    int init(String param, byte[] miscellaneous);

    /**
     * 设置命令的响应结果值
     *
     * @param responseType 命令值
     * @param result       命令的响应数据
     */
    void responseEvent(int responseType, byte[] result);

    /**
     * 设置mcp层的配置消息
     *
     * @param mcp       消息体
     * @param processId 终端进程id
     */
    void configSet(byte[] mcp, int processId);

    /**
     * 设置mcp层的配置消息
     *
     * @param mcp       消息体
     * @param processId 终端进程id
     */
    void configUnSet(byte[] mcp, int processId);

    /**
     * 设置init所给配置字节中的一位
     *
     * @param kernelType 配置位：高字节为字节序号，低字节为位掩码
     * @param mcp        1 置位，0 清除
     * @return true 成功，false 失败
     */
    boolean setConfig(int kernelType, byte mcp);

    /**
     * Counterpart of setConfig for the same kernelType. It reports only success or failure and
     * returns no configuration bytes.
     */
    boolean getConfig(int kernelType);

    /**
     * 获取组件或模块的版本信息
     *
     * @param module 模块的id值
     * @return 版本信息
     */
    String getVersion(int module);

    /**
     * 获取内核组件的模块的校验和
     * 输入参数:kernelType，输入内核类型
     *         checkSumOut，输出校验和信息
     * @param kernelType 内核类型
     * @param checkSumOut 输出校验和数据
     * @param checkSumOutLen 输出校验和数据长度
     * @return 0 成功；失败返回其他
     */
    int getKernelChecksumByModule(int kernelType,byte[] checkSumOut,int checkSumOutLen);

    /**
     * 获取内核所有组件校验和
     * 输入参数:checkSumOut，输出校验和信息
     *
     * @param checkSumOut 输出校验和数据
     * @param checkSumIn  组件个数
     * @return 0 成功；失败返回其他
     */
    int getKernelChecksum(byte[] checkSumOut, int checkSumIn);

    /**
     * 设置调试模式
     *
     * @param debugMode 调试模式  1打开,否则关闭
     */
    void setDebugMode(int debugMode);

    /**
     * 组件交易
     *
     * @param transactionFlow  交易流程id
     * @param kernelType       内核类型id
     * @param debugFlag        调试标记
     * @param performListener 交易过程的监听器
     */
    void performTransaction(int transactionFlow, int kernelType, byte[] debugFlag, PerfromTransactionListener performListener);

    /**
     * 内核的预处理
     *
     * @param status 状态信息
     */
    int clssPreProcess(byte[] status);

    /**
     * 完整交易
     *
     * @param doSad 处理方式标记
     * @param debugFlag 调试标记
     * @param completeTransactionListener 结果监听器
     */
    void completeTransaction(boolean doSad, byte[] debugFlag, CompleteTransactionListener completeTransactionListener);

    /**
     * 终端交易
     */
    int terminateTransaction();

    /**
     * 获取内核流程中的某个字段的值
     *
     * @param tag 输入字段标识符
     * @return 查询值字节
     */
    byte[] getData(int tag);

    /**
     * 设置内核流程中的某个字段的值
     *
     * @param tag 输入字段标识符
     * @param buf 内肚值字节数组
     */
    int setData(int tag, byte[] buf);

    /**
     * 获取列表字段的字节值
     *
     * @param taglst   字段标识符集合，即需要将哪些标识的值进行收集，
     * @param detailed 是否需要在字节值上添加字段标识符和长度信息
     */
    byte[] getListData(List<Integer> taglst, boolean detailed);


    /**
     * The caller allocates detectResult and the call may write into it, so pass a fresh array. The
     * int return value is separate from whatever lands in the array.
     */
    int detectCard(int mode, int timeout, int[] detectResult);

    /**
     * 获取错误号码的信息
     * @param errorCode 错误码
     * @return 错误描述
     */
    String errorMessage(int errorCode);
}
