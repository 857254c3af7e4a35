package com.fenvetix.msc.common.queue;

import com.fenvetix.msc.common.configs.LogConfigs;
import com.fenvetix.msc.common.exception.IllegalLogStatusException;
import com.fenvetix.msc.common.message.MessageData;

import java.io.IOException;
import java.util.List;

/**
 * 消息读取器， 应用于 broker 端读取消息队列数据
 */
public class MessageReader {
	
	private MessageQueue queue = null;
	
	private LogConfigs configs = null;
	
	public MessageReader(MessageQueue queue, LogConfigs configs){
		this.queue = queue;
		this.configs = configs;
	}
	
	/**
	 * 获取 fetch 消息数量
	 * @return
	 */
	public int getFetchSize(){
		// 20 applies when the setting is absent.
		return this.configs.getInteger(LogConfigs.MESSAGEQUEUE_FETCH_SIZE, LogConfigs.MESSAGEQUEUE_FETCH_SIZE_DEFAULT);
	}
	
	/**
	 * FETCH data message data 
	 * @return
	 * @throws IOException
	 * @throws IllegalLogStatusException
	 */
	public List<MessageData> fetchData() throws IOException, IllegalLogStatusException{
		// Refills from the log only when empty, so a partly drained queue is not topped up here.
		if(queue.isEmpty()){
			queue.loadToQueueFromLog();
		}
		int fetchSize = this.getFetchSize();
		// Messages are peeked, not removed; callers remove sent ones through cleanSendedMessages.
		return queue.peekMultiData(fetchSize);
	}
	
	/**
	 * 清理已经成功发送的消息 BY  count
	 * @param count
	 */
	public int cleanSendedMessages(int count){
		return queue.removeMultiData(count);
	}
	
	/**
	 * 清理已经成功发送的消息
	 * @param datas
	 */
	public void cleanSendedMessages(List<MessageData> datas){
		queue.removeMessages(datas);
	}
	
	
	/**
	 * update soffset and read roll
	 * @param lastSOffset
	 * @throws IllegalLogStatusException
	 * @throws IOException
	 */
	public void updateSoffsetAndReaderRoll(Long lastSOffset) throws IllegalLogStatusException, IOException{
		this.queue.updateSoffsetAndReaderRoll(lastSOffset);
	}
}
