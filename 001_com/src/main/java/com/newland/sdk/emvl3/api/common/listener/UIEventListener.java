package com.newland.sdk.emvl3.api.common.listener;

/**获取EMV流程UI指示显示信息
 * 		此回调函数用来指示当前EMV正在处理的流程等信息<br>
 *<br>
 */
public interface UIEventListener {

	/**
	 * @param uiCmd UI 指示命令
	 * @param msgCode 指示数据
	 *
	 */
	 void uiEvent(int uiCmd,byte []msgCode);
	
}
