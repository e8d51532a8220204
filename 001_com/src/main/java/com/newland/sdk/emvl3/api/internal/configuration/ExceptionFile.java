package com.newland.sdk.emvl3.api.internal.configuration;

import com.newland.sdk.emvl3.api.common.configuration.ExceptionFileEntry;

/**
 * Cards are identified by PAN plus PAN sequence number. The String and byte[] forms of isExist
 * should agree for the same card.
 */
public interface ExceptionFile {
    /**
     * 导入单条异常文件记录至异常文件数据库
     *
     * @param entry 异常文件实例
     * @return 成功，则返回0
     */
    int load(ExceptionFileEntry entry);

    /**
     * 判断当前卡片是否存在黑名单数据库中
     *
     * @param pan 卡片
     * @param sn  卡序列号
     * @return 如果不存在于黑名单生成文件中，返回false，否则返回true
     */
    boolean isExist(String pan, byte sn);

    /**
     * 判断当前卡片是否存在黑名单数据库中
     *
     * @param pan 卡片
     * @param sn  卡序列号
     * @return 如果存在于黑名单，返回true，否则返回false
     */
    boolean isExist(byte[] pan, int sn);

    /**
     * 根据PAN和SN值，删除异常文件数据库中的数据
     *
     * @param pan 当前卡片
     * @param sn  当前序列号
     */
    boolean remove(String pan, byte sn);

    /**
     * 删除异常文件
     *
     * @return 如果操作成功，则返回true
     */
    boolean flush();
}
