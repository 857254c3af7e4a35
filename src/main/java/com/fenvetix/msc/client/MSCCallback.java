package com.fenvetix.msc.client;

import com.fenvetix.msc.client.consumer.message.MessageTuple;
import com.fenvetix.msc.exception.InvalidDataFormatException;

/**
 * 消息MQL客户端回调接口</br>需要消息接收客户端实现的消息处理接口</br>
 * 
 */
public interface MSCCallback {

	/**
	 * 消息处理回调接口</br>要求回调函数返回true的情况下认为消息已经完成业务处理</br>
	 * 客户端线程将消息封装到messageTuple中</br>
	 * 改函数由用户实现
	 * 
	 */
	public boolean doAction(MessageTuple msgTuple) throws InvalidDataFormatException, Exception;
}
