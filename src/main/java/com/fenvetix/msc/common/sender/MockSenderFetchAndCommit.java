package com.fenvetix.msc.common.sender;

import com.fenvetix.msc.common.callback.CallBackHandler;
import com.fenvetix.msc.common.callback.DefaultCallBackHandler;
import com.fenvetix.msc.common.exception.IllegalLogStatusException;
import com.fenvetix.msc.common.message.MessageData;
import com.fenvetix.msc.common.queue.MessageReader;

import java.io.IOException;
import java.util.List;

import org.apache.kafka.clients.producer.Producer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drains the reader without sending anything. Each message is logged, then the batch is committed
 * and the offset moves as if it had been delivered.
 */
public class MockSenderFetchAndCommit extends MessageSender {
	private Logger logger = LoggerFactory.getLogger(MockSenderFetchAndCommit.class);

	/**
	 * @param reader
	 * @param producer
	 * @param topic
	 * @param partition
	 */
	public MockSenderFetchAndCommit(MessageReader reader,
			Producer<byte[], byte[]> producer, String topic, int partition) {
		this(reader, producer, topic, partition, new DefaultCallBackHandler());
	}

	/**
	 * @param reader
	 * @param producer
	 * @param topic
	 * @param partition
	 */
	public MockSenderFetchAndCommit(MessageReader reader,
			Producer<byte[], byte[]> producer, String topic, int partition,
			CallBackHandler callBackHandler) {
		super(reader, producer, topic, partition, callBackHandler);
	}

	/**
	 * start the while for loop: fetch the data from the disk, log each
	 * message without sending it, then commit and move the offset
	 */
	public void run() {
		logger.info(getClass() + "start running");
		while (running) {
			try {
				List<MessageData> sendDataList = this.reader.fetchData();
				int sendSize = sendDataList.size();
				if (sendSize == 0) {
					sleep(100L);
					continue;
				}
				MessageData data =  null;
				if (sendDataList != null) {
					for(int i = 0; i < sendDataList.size(); i++) {
						data = sendDataList.get(i);
						logger.info(" send data , offset : " + data.getOffset() +
								", key : " + data.getKey() + ", value= " + data.getValue());
					}
				}
				// The offset of the last fetched message becomes the commit point, so the list
				// order decides how far the offset moves.
				data = sendDataList.get(sendSize - 1);
				commitSends(sendDataList, data.getOffset());
			} catch (Exception e) {// 程序遇到未知的异常也不退出
				logger.error("error happend when sending datas by MockSenderFetchAndCommit, exception : ",
						e);
			}
		}
	}

	/**
	 * commit the fetched messages up to the given offset
	 * 
	 * @param dataList
	 *            commit send data list
	 * @param lastSendOffset
	 *            offset of the last message in the list
	 * @throws IllegalLogStatusException
	 * @throws IOException
	 */
	protected void commitSends(List<MessageData> dataList, long lastSendOffset)
			throws IllegalLogStatusException, IOException {
		int count = dataList.size();
		logger.info("commit after send[" + count
				+ "] success , lastSendOffset = " + lastSendOffset);
		// As in the base class, an offset of 0 is a valid commit point.
		if (dataList.size() > 0 && lastSendOffset >= 0) {
			// 清除发送成功的消息段,并移动消息发送位移到新的位置
			reader.cleanSendedMessages(count);
			reader.updateSoffsetAndReaderRoll(lastSendOffset);
		}
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * The base class sleep is private, so this class needs its own.
	 */
	private void sleep(long millSeconds) {
		try {
			Thread.sleep(millSeconds);
		} catch (InterruptedException e) {
			// ignore, nothing to do
		}
	}

	public void stop() {
		this.running = false;
		Thread.interrupted();
	}

}
