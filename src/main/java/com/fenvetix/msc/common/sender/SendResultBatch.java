/*
 * Collects the futures from one batch of MessageSender sends together with their MessageData,
 * waits for them, and reports how much of the batch can be committed. Calls go in order:
 * addSendedAction for each message, then waitToSendingDone once. The committable part is the run
 * of sent messages from the start of submit order. MessageSender reads isSuccessed to decide on a
 * retry, getSubmitDataList to pick what to resend, and getSendDataList with getLastSendOffset to
 * commit.
 */
package com.fenvetix.msc.common.sender;

import com.fenvetix.msc.common.message.MessageData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendResultBatch {
	private Logger logger = LoggerFactory.getLogger(SendResultBatch.class);
	private MessageSender messageSender = null;
	private int batchSendSize = 0;
	private Map<Future<RecordMetadata>, MessageData> sendResultMap = new HashMap<Future<RecordMetadata>, MessageData>();
	/**
	 * -1 means nothing can be committed; commitSends acts only on an offset of 0 or more.
	 */
	private long lastSendOffset = -1L;
	private List<MessageData> submitDataList = new ArrayList<MessageData>();
	private List<MessageData> realSendList = new ArrayList<MessageData>();
	private boolean success = false;
	/**
	 * Each future get waits at most 500 ms before counting as a timeout.
	 */
	private long timeout = 500L;
	private TimeUnit timeunit = TimeUnit.MILLISECONDS;
	/**
	 * 判断发送超时的累计等待上限(ms),即5分钟
	 */
	private static final int countThredhold = 300000;

	/**
	 * The sender is used only through isRunning, so waiting stops as soon as it stops.
	 */
	public SendResultBatch(MessageSender sender) {
		this.messageSender = sender;
	}

	public void addSendedAction(Future<RecordMetadata> sendResult,
			MessageData msgData) {
		sendResultMap.put(sendResult, msgData);
		submitDataList.add(msgData);
		batchSendSize++;
		long roffset = msgData.getOffset();
		// Until checkSendStatus runs, this holds the largest offset added so far.
		if (roffset > lastSendOffset) {
			lastSendOffset = roffset;
		}
	}

	public int batchSize() {
		return batchSendSize;
	}

	public List<MessageData> getSubmitDataList() {
		return submitDataList;
	}

	public void waitToSendingDone() {
		try {
			int timeCounter = 0;
			// Passes repeat until every future is resolved, the sender stops, or timed-out gets
			// add up to 300000 ms, which is 600 timeouts of 500 ms.
			while (messageSender.isRunning()
					&& timeCounter < countThredhold
					&& sendResultMap.size() > 0) {
				Iterator<Map.Entry<Future<RecordMetadata>, MessageData>> ite = sendResultMap
						.entrySet().iterator();
				while (messageSender.isRunning() && ite.hasNext()) {
					Map.Entry<Future<RecordMetadata>, MessageData> entry = ite
							.next();
					MessageData data = entry.getValue();
					try {
						RecordMetadata recordMeta = entry.getKey().get(timeout,
								timeunit);
						// A MockFuture from a serialization failure returns non-null metadata, so
						// that message is marked sent and does not block the committed run.
						if (recordMeta != null) {
							// 检查消费数据消费情况发生改变,将messagedata 打上已发送的标记方便
							// commitSended 的进行
							data.markSended();
							logger.debug("success to send the message[" + data
									+ "], mark the MessageData sended");
						} else {
							logger.debug("fail to send the message[" + data
									+ "], record metadata is null");
						}
					} catch (TimeoutException e) {
						// continue skips ite.remove, so a timed-out future stays in the map and is
						// tried again on the next pass.
						timeCounter += timeout;
						continue;
					} catch (ExecutionException e) {
						logger.error("fail to send the message[" + data
								+ "], exception : " + e.getMessage());
					}
					ite.remove();// move from the list
				}
			}

			// Status is computed only when every future was resolved; otherwise success stays
			// false and the caller resends.
			if (sendResultMap.size() == 0) {
				this.checkSendStatus();
			} else {
				logger.warn("Batch Sending messages failed, now status : running["
						+ messageSender.isRunning()
						+ "], timeCounter["
						+ timeCounter + "]");
			}
		} catch (InterruptedException e) {
			// An interrupt from stop or shutdownNow ends the wait with success still false.
			logger.warn("InterruptedException occured when getting sending result");
		} catch (Exception e) {
			logger.error("fatal error happends when send message mark the batch failed, details :"
					+ e.getMessage());
		} finally {
			// Clearing in finally drops every future, however the wait ended.
			sendResultMap.clear();
		}
	}

	public void checkSendStatus() {
		int sendCount = 0;
		MessageData data = null;
		// Counts sent messages from the start of submit order and stops at the first unsent one.
		// With offsets 10, 11 and 12 where 11 failed, sendCount is 1, realSendList holds offset
		// 10, lastSendOffset becomes 10 and success is true.
		for (int i = 0; i < batchSendSize; i++) {
			data = submitDataList.get(i);
			if (data.isSended() == false) {
				break;
			}
			sendCount++;
		}
		if (sendCount > 0) {
			for (int i = 0; i < sendCount; i++) {
				realSendList.add(this.submitDataList.get(i));
			}
			data = submitDataList.get(sendCount - 1);
			lastSendOffset = data.getOffset();
			success = true;
		} else {
			// When the first message was not sent, nothing is committable and success stays false,
			// so the whole submit list is retried.
			lastSendOffset = -1L;
		}

	}

	public Long getLastSendOffset() {
		return lastSendOffset;
	}

	public List<MessageData> getSendDataList() {
		return realSendList;
	}

	public boolean isSuccessed() {
		return success;
	}

}
