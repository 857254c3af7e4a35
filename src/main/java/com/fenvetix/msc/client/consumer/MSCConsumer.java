/*
 * One consumer task per Kafka stream: it pulls messages until its stop flag is set and brackets
 * each one with ConsumerAck.begin and commit under its thread number. Each message goes to the
 * task's own FenvetixMSCCall, which retries until success or stop. setCallFunc and setConsumerAck
 * must be called before run or setStopFlag.
 */
package com.fenvetix.msc.client.consumer;

import com.fenvetix.msc.client.MSCCallback;
import com.fenvetix.msc.client.consumer.support.ConsumerAck;
import com.fenvetix.msc.utils.MSCDataQueue;

import kafka.consumer.ConsumerIterator;
import kafka.consumer.ConsumerTimeoutException;
import kafka.consumer.KafkaStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MQ 消息消费线程</br>负责从kafka主动拉取消息
 * 
 */
public class MSCConsumer implements Runnable {
	private static final Logger logger = LoggerFactory.getLogger(MSCConsumer.class);

	private KafkaStream<byte[], byte[]> m_stream = null;
	private MSCCallback callInterface = null;
	private FenvetixMSCCall fenvetixCall = null;
	private MSCDataQueue dataQueue =null;
	
	
	private volatile boolean stopFlag = false;
	private int m_threadNumber = 0;

	ConsumerAck consumerAck = null;

	public MSCConsumer(KafkaStream<byte[], byte[]> a_stream, int a_threadNumber, MSCDataQueue queue) {
		m_threadNumber = a_threadNumber;
		m_stream = a_stream;
		dataQueue = queue;
		fenvetixCall = new FenvetixMSCCall(dataQueue);
	}
	
	public void setCallFunc(MSCCallback callInterface) {
		this.callInterface = callInterface;
	}

	public void setConsumerAck(ConsumerAck ack) {
		this.consumerAck = ack;
	}

	private void callback(Object obj, MSCCallback call) throws Exception {
		fenvetixCall.doAction(obj, call);
	}

	/**
	 * Called from the teardown thread; ending the retry loop before waiting on ConsumerAck lets a
	 * thread stuck retrying a message finish.
	 */
	public void setStopFlag() {
		stopFlag = true;
		// 停止消息处理回调的"invoke".
		fenvetixCall.stopCallbackProcess();
		// 等待offset都已经提交.
		consumerAck.stopWaitAllCompleted();
		logger.info("MSCConsumer : set stop flag");
	}

	public void run() {
		long t1 = System.currentTimeMillis();
		long t2 = t1;
		int count = 0;

		logger.info("mscConsumer with thread number:" + m_threadNumber + ",starting");

		ConsumerIterator<byte[], byte[]> it = m_stream.iterator();

		// True while a begun message has no successful commit; a failed commit is tried again at
		// the next poll timeout.
		boolean needCommitFlag = false;
		while (!stopFlag) {
			try {
				// description 检测到了消息 ，设置标记．
				if (it.hasNext()) {
					consumerAck.begin(m_threadNumber);
					needCommitFlag = true;
					this.callback(it.next(), callInterface);
					needCommitFlag = (consumerAck.commit(m_threadNumber)) ? false : true;
					count++;
				}

				if (logger.isDebugEnabled()) {
					t2 = System.currentTimeMillis();
					if ((t2 - t1) > 1000) {
						t1 = t2;
						logger.debug("consumed count per second :" + count);
						count = 0;
					}
				}

			} catch (ConsumerTimeoutException e) {
				// description 获取消息超时时提交尚未提交的offset .
				if (needCommitFlag) {
					needCommitFlag = (consumerAck.commit(m_threadNumber)) ? false : true;
				}

				logger.debug("consumer[" + m_threadNumber + "] get message time out. ");

			} catch (Exception e) {
				logger.error("error occurs ....", e);
			}
		}
		logger.info("mscConsumer with thread number:" + m_threadNumber + ", stopped");
	}
}
