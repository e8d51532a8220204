package com.newland.sdk.emvl3.api.internal.configuration;

import com.newland.sdk.emvl3.api.common.configuration.AIDEntry;

import java.util.ArrayList;

/**
 * Store for AID entries and the terminal configuration. Loads take TLV bytes, and getAID and
 * remove look entries up by AIDEntry.
 */
public interface AID {

    /**
     * 将终端配置集合进行设置终端上配置文件中
     *
     * @param terminalConfig 终端配置字节
     *
     * @return 如果成功则返回0，否则返回其他
     */
    int loadTerminalConfig(byte[] terminalConfig);

    /**
     * 由中端配置信息进行组装字节数据值
     * 输出参数output[2000]
     * @return 成功，则返回组装的字节值，否则返回null
     */
    byte[] getTerminalConfig();

    /**
     * 加载AID配置信息
     * @param aidConfig 输入AID配置集合
     * @return 如果成功，则返回0，否则返回其他
     */
    int loadAID(byte[] aidConfig);

    /**
     * 获取AID配置信息
     * 输出参数buf->byte[2000],bufLen->int[1]
     * @param aidEntry 输入需要查询的AID
     * @return 获取AID信息
     */
    byte[] getAID(AIDEntry aidEntry);

    /**
     * 删除AID配置
     *
     * @param aidEntry 需要删除的AID信息
     */
    boolean remove(AIDEntry aidEntry);


    /**
     * Covers both the AID file and the terminal configuration, which flushAID and
     * flushTerminalConfig handle one at a time.
     */
    boolean flush();

    /**
     * 更新AID配置文件
     *
     * @return 成功则返回true，否则返回false
     */
    boolean flushAID();

    /**
     * 更新终端配置文件
     *
     * @return 如果成功则返回true否则返回false
     */
    boolean flushTerminalConfig();

    /**
     * 获取配置文件中的AID个数
     *
     * @return 配置文件中的AID个数
     */
    int getAidCount();

    /**
     * 从配置文件中 获取所有的AID配置信息
     *
     * @return AID配置列表
     */
    ArrayList<AIDEntry> getAIDList();
}
