package com.newland.sdk.spdbtrans;

import android.content.Context;

/*
除初始化外的所有操作接口均通过回调返回结果。
 */
public interface ISpdbTrans {

    /**
     * 初始化M700交易适配实例。
     * @param context 应用上下文
     */
    public void init(Context context);

    /**
     * Returns ISpdbTrans, so this call can be chained with other setup calls. The
     * ISpdbCommnunication passed here is the server link: its exchangeDataWithService receives the
     * request bytes together with a SpdbTransData, and returns the server's reply bytes.
     */
    ISpdbTrans setCommnucation(ISpdbCommnunication commnucation);

    /**
     * 搜索蓝牙设备。
     * @param listener 返回设备
     */
    public void searchDevices(ISpdbDeviceSearchListener listener,long scanTime);

    /**
     * 打开M700设备。
     * @param address 设备地址
     * @return 返回打开是否成功 true 成功 ，false 失败
     */
    public boolean openDevice(String address);

    /**
     * 关闭M700设备。
     * @return 返回关闭是否成功 true 成功 ，false 失败
     */
    public boolean closeDevice();

    /**
     * 是否已连接
     * @return 是否已连接
     */
    boolean isConnected();

    /**
     * 登录交易
     * @param iSpdbTransResult
     */
    public void loginTran(ISpdbTransResult iSpdbTransResult);


    /**
     * 结束登录状态
     * @param iSpdbTransResult
     */
    public void checkOutTran(ISpdbTransResult iSpdbTransResult);


    /**
     * 参数下载
     * @param iSpdbTransResult
     */
    public void posParaDownTran(ISpdbTransResult iSpdbTransResult);

    /**
     * 结算交易
     * @param iSpdbTransResult
     */
    public void settleTran(ISpdbTransResult iSpdbTransResult);

    /**
     * @param transData 交易传输数据
     * @param iSpdbTransResult
     * @throws Exception
     */
    public void signUpTran(SpdbTransData transData,byte[] stat,ISpdbTransResult iSpdbTransResult) throws Exception;

    /**
     * 重打印上笔交易
     * @param iSpdbTransResult
     */
    public void printLastTran(ISpdbTransResult iSpdbTransResult);

    /**
     * 获取当前已经绑定的终端信息
     * @param iSpdbTransResult
     */
    public void getTerminalInfoTran(ISpdbTransResult iSpdbTransResult);

    /**
     * 设置终端信息
     * @param term_id
     * @param mch_id
     * @param batch_no
     * @param iSpdbTransResult
     */
    public void setTermParaTran(String term_id,String mch_id,String batch_no,ISpdbTransResult iSpdbTransResult);

    /**
     * 更新固件
     * @param filePath
     * @param iSpdbTransResult
     */
    public void updateFirmware(String filePath, ISpdbTransResult iSpdbTransResult);

    /**
     * 转账
     * @param iSpdbTransResult
     */
    public void transferTran(ISpdbTransResult iSpdbTransResult,double amt);

    /**
     * 查询余额
     * @param iSpdbTransResult
     */
    public void balanceTran(ISpdbTransResult iSpdbTransResult);

    /**
     * 消费
     * @param iSpdbTransResult
     */
    public void consumeTran(ISpdbTransResult iSpdbTransResult, double amt);

    /**
     * 上笔交易查询
     * @param iSpdbTransResult
     */
    public void lastTranQuery(ISpdbTransResult iSpdbTransResult);

    /**
     * 查询批量数据
     * iSpdbTransResult
     */
    public void queryOnlineTradeRecords(int iPageNo,int iPageSize,ISpdbTransResult iSpdbTransResult);
    /*
    消费撤消。
    */
    public void cancelTran(ISpdbTransResult iSpdbTransResult,String batchno,double amount,
                           String terminalNo,String date,String voucherNo);
    /*
     退货
     */
    public void refundTran(ISpdbTransResult iSpdbTransResult,String voucherNo,
                           double amount,String date);

    /*
    交易总计查询
    */
    public void transTotalQueryTran(ISpdbTransResult iSpdbTransResult);
    /*
    交易明细查询
   */
    public void transDetailQueryTran(ISpdbTransResult iSpdbTransResult);

    /**
     * Takes the callback first and the proofNo value after it, as cancelTran and refundTran do.
     * Like the other transaction methods it returns nothing directly, so its outcome arrives
     * through the callback.
     */
    void proofNoQueryTran(ISpdbTransResult spdbTransResult, String proofNo);
}
