package com.newland.sdk.spdbtrans;

/**
 * 和服务器交互的接口
 */
public interface ISpdbCommnunication {
    /**
     * 发送data到服务器并返回服务器数据
     * @param data 发送给服务器的数据
     * @return 返回服务器数据
     */
    public byte[] exchangeDataWithService(byte[] data,SpdbTransData transData) throws Exception;

}
