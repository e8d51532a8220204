package com.newland.sdk.emvl3.api.internal.configuration;

import com.newland.sdk.emvl3.api.common.configuration.CAPKEntry;

import java.util.ArrayList;

/**
 * CA public keys are identified by RID together with public key index. get and remove both need
 * the pair, and a null rid is never looked up.
 */
public interface CAPK {
    /**
     * 加载CAPK的配置信息
     *
     * @return 成功，则返回0
     */
    int load(CAPKEntry entry);

    /**
     * 从CAPK配置中进行获取数据
     *
     * @param rid       用于查询公钥的RID
     * @param publicKeyIndex 用于查询公钥的索引
     * @return 如果查询到的信息，则返回一个获取到的CAPKEntry
     *                  实例，否则返回NULL
     */
    CAPKEntry get(byte rid[], int publicKeyIndex);

    /**
     * 从CAPK数据库文件删除当前的信息
     *
     * @param rid       表示RID
     * @param publicKeyIndex 表示索引号
     */
    boolean remove(byte[] rid, int publicKeyIndex);

    /**
     * 直接删除配置文件
     * @return 如果删除成功，则返回true
     */
    boolean flush();

    /**
     * 获取当前CAPK数据库中存储的CAPK个数
     *
     * @return 如果成功，则返回CAPK的总数，否则返回0
     */
    int getCapkCount();

    /**
     * 获取CAPK列表
     *
     * @return 获取到的CAPK列表
     */
    ArrayList<CAPKEntry> getCAPKList();
}
