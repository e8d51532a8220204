package com.newland.sdk.emvl3.api.internal.configuration;

import com.newland.sdk.emvl3.api.common.configuration.CRLEntry;

/**
 * An entry is identified by RID, public key index and certificate serial number together. isExist
 * returning true means the certificate is listed.
 */
public interface CertRevocation {

    /**
     * 导入单个证书撤销列表数据
     * @param entry  CRL实体
     * @return 成功，则返回0
     */
    int load(CRLEntry entry);

    /**
     * 判断证书是否失效
     *
     * @param rid       证书RID
     * @param publicKeyIndex 证书索引号
     * @param csn       证书序列号
     * @return 失效，则返回true
     */
    Boolean isExist(byte[] rid, int publicKeyIndex, byte[] csn);

    /**
     * 删除证书配置信息
     *
     * @param rid       证书RID
     * @param publicKeyIndex 证书索引号
     * @param csn       证书序列号
     */
    boolean remove(byte[] rid, int publicKeyIndex, byte[] csn);

    /**
     * 删除CRL数据库文件
     *
     * @return 成功，则返回true
     */
    boolean flush();

}
