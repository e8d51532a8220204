package com.newland.sdk.spdbtrans;

/**
 * 设备扫描回调
 */
public interface ISpdbDeviceSearchListener {
    /*
    发现一个设备
     */
    void discoverOneDevice(String name, String mac);

    /*
    设备搜索结束
     */
    void discoverComplete();
}
