package com.newland.sdk.emvl3.api.common.listener;

/**APDU 通信过程数据获取
 * 		此服务是用来接收IC卡APDU通信过程中的详细数据<br>
 *该接口仅用于调试，用来分析和定位应用问题。
 *<br>
 */

public interface APDUListener {


		/** IC卡APDU通信数据接收
		 * @param cmd 操作指令
		 * @param commandBuff APDU 命令
		 * @param commandLen APDU 命令长度
		 * @param responseBuf APDU 回应
		 * @param responseLen APDU 回应长度
		 */
	 void getApduData(int cmd, byte []commandBuff,int commandLen, byte[]responseBuf,int responseLen);

}
