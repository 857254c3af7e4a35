/*
 * Runs the user callback for one raw Kafka message and decides what a failure means. A tryCount of
 * 0 gives up, a positive tryCount retries that many times with growing sleeps, and a negative one
 * retries until success or stopCallbackProcess. When retries reach retryTimes without success, the
 * MessageTuple goes on the topic's MSCDataQueue if there is one. Each MSCConsumer owns one
 * instance, so the per-message fields mes, topic and messageTuple are reused from call to call on
 * that thread.
 */
package com.fenvetix.msc.client.consumer;

import com.fenvetix.msc.client.MSCCallback;
import com.fenvetix.msc.client.consumer.message.MessageTuple;
import com.fenvetix.msc.exception.InvalidDataFormatException;
import com.fenvetix.msc.exception.MessageDeserializationException;
import com.fenvetix.msc.utils.MSCDataQueue;

import kafka.message.MessageAndMetadata;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FenvetixMSCCall {
	private static final Logger logger = LoggerFactory
			.getLogger(FenvetixMSCCall.class);

	private MSCDataQueue dataQueue = null;
	/**
	 * Also the retry number at which retryLoop queues the message; a positive tryCount overwrites
	 * it, and the new value stays for later calls.
	 */
	private int retryTimes = 2;
	MessageAndMetadata<byte[], byte[]> mes = null;
	MessageTuple messageTuple = null;
	String topic = null;
	Object value = null;
	/**
	 * Volatile because the thread tearing the group down sets it while a consumer thread may be
	 * inside retryLoop.
	 */
	private volatile boolean stopInvokeFlag = false;
	

	public FenvetixMSCCall(MSCDataQueue queue) {
		dataQueue = queue;
	}

	/**
	 * 消息处理，处理失败时一直重试，直至成功或停止处理</br>
	 * 
	 * @param message
	 * @param call
	 * @return
	 * @throws Exception
	 */
	public boolean doAction(Object message, MSCCallback call) throws Exception {
			// -1 selects retryLoop, so MSCConsumer never gets false back: it gets true or, once
			// stopped, an exception.
			return doAction(message, call, -1);
	}

	/**
	 * 消息处理 </br>
	 * 通过tryCount的正负值决定处理失败时的重试方式
	 * 
	 * @param message
	 * @param call
	 * @param tryCount
	 *            处理失败时的重试方式</br> 0：不重试，记录错误后返回false</br>
	 *            大于0：重试tryCount次，仍失败时消息写入本地缓存队列并返回false</br>
	 *            小于0：一直重试消息处理方法，直至消息处理回调返回true；停止处理时仍未成功则抛出异常
	 * @return
	 * @throws Exception
	 *             tryCount小于0且停止处理时消息仍未处理成功
	 */
	public boolean doAction(Object message, MSCCallback call, int tryCount)
			throws Exception {
		try {

			mes = (MessageAndMetadata<byte[], byte[]>) message;
			topic = new String(mes.topic()); 
			messageTuple = new MessageTuple(mes);
			
			// A false return is handled like an exception: it starts the retries below.
			if (!call.doAction(messageTuple)) {
				throw new Exception("callback returned false");
			}
		} catch (InvalidDataFormatException e) {
			logger.error("invalid data format for topic-" + topic
					+ ",partition:" + messageTuple.getPartition() + ",offset:"
					+ messageTuple.getOffset() + ", message:"
					+ new String(messageTuple.getMessage()));
		}catch(MessageDeserializationException e){
			logger.error("message deserialization error, for topic" + topic
					+ ",partition:" + messageTuple.getPartition() + ",offset:"
					+ messageTuple.getOffset() + ", message:"
					+ new String(messageTuple.getMessage()));
		} catch (Exception e) {
			if (tryCount == 0) {
				logger.error("handle message error !", e);
				return false;
			} else if (tryCount > 0) {
				logger.error("handle message error, retry for " + tryCount
						+ " times");
				retryTimes = tryCount;
				// With tryCount 3, the retries sleep 1, 2 and 3 seconds before each call, and a
				// third failure queues the message.
				return this.retryNTimes(messageTuple, call);
			} else {
				retryLoop(messageTuple, call);
			}
		}
		return true;
	}

	public void stopCallbackProcess() {
		stopInvokeFlag = true;
	}

	/**
	 * 一直重试消息处理，直至成功或停止处理
	 * 
	 * @param value
	 * @param call
	 * @return 只是表示重试成功
	 * @throws Exception
	 *             ,停止处理时消息仍未处理成功才会抛出异常。
	 */
	private boolean retryLoop(MessageTuple value, MSCCallback call)
			throws Exception {
		// The sleep grows by 1000*i until it reaches 60 seconds: 1, 3, 6, 10, ..., 55 and then 66
		// seconds, after which every retry waits 66 seconds.
		int sleepTime = 0;
		boolean hasInvokeError = true;
		int i = 1;
		// If the flag is already set on entry, no retry is made and the exception below is thrown
		// at once.
		while (!stopInvokeFlag) {
			try {
				hasInvokeError = true;
				if (sleepTime < 60 * 1000)
					sleepTime = sleepTime + 1000 * i;
				Thread.sleep(sleepTime);
				boolean callFlag = call.doAction(value);
				hasInvokeError = !callFlag;
				if (callFlag) {
					break;
				}
			} catch (InvalidDataFormatException e) {
				hasInvokeError = false;
				this.printInvalidDataFormatRetryErr(value, i);
				break;
			}catch(MessageDeserializationException e){
				hasInvokeError = false;
				this.printDeserializationRetryErr(value, i);
				break;
			}catch (Exception e) {
				// An interrupt during the sleep also lands here, so only stopInvokeFlag ends the
				// loop.
				logger.error(i + ":times retry message, exceptions", e);
			}
			// The message is queued once, at retry retryTimes (2 by default), and the loop keeps
			// retrying afterwards.
			if (hasInvokeError && i == this.retryTimes) {
				this.invokeRetryErr(value, retryTimes);
			}
			i++;
		}
		// Reached with an error only when the loop ended on the stop flag.
		if (hasInvokeError) {
			throw new Exception(
					"The system will exit, but the callback invocation is still failed !");
		}
		return !hasInvokeError;
	}

	private boolean retryNTimes(MessageTuple value, MSCCallback call) {
		boolean hasInvokeError = true;
		for (int i = 1; i <= retryTimes; i++) {
			try {
				hasInvokeError = true;
				Thread.sleep(1000 * i);
				boolean callFlag = call.doAction(value);
				hasInvokeError = !callFlag;
				if (callFlag) {
					break;
				}
			} catch (InvalidDataFormatException e) {
				hasInvokeError = false;
				this.printInvalidDataFormatRetryErr(value, i);
				break;
			}catch(MessageDeserializationException e){
				hasInvokeError = false;
				this.printDeserializationRetryErr(value, i);
				break;
			} catch (Exception e) {
				logger.error(i + ":times retry message, other exceptions", e);
			}
			if (hasInvokeError && i == this.retryTimes) {
				this.invokeRetryErr(value, retryTimes);
			}
		}
		return !hasInvokeError;
	}

	/**
	 * Puts the field messageTuple, which is the tuple the callers pass as value; with no queue,
	 * only the log line remains.
	 */
	private void invokeRetryErr(MessageTuple value, int callNum) {
		if (dataQueue != null) {
			dataQueue.putMessage(messageTuple);
			
		}
		logger.error("topic:" + topic + ",retries for " + callNum + " times, write to file: YYYY-yyyy-dd-topic.log");
	}

	private void printInvalidDataFormatRetryErr(MessageTuple value, int callNum) {
		logger.error(callNum + ":times retry message, data format exception" +
				"for topic:" + topic + ",partition:" + messageTuple.getPartition() + ",offset:"
				+ messageTuple.getOffset() + ", message" + new String(messageTuple.getMessage()));
	}
	
	private void printDeserializationRetryErr(MessageTuple value, int callNum) {
		logger.error(callNum + ":times retry message, data deserialization exception" +
				",for topic" + topic + ",partition:" + messageTuple.getPartition() + ",offset:"
				+ messageTuple.getOffset() + ", message" + new String(messageTuple.getMessage()));
	}
}
