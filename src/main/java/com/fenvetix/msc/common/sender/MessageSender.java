package com.fenvetix.msc.common.sender;

import com.fenvetix.msc.common.callback.CallBackHandler;
import com.fenvetix.msc.common.callback.DefaultCallBackHandler;
import com.fenvetix.msc.common.callback.SendCallBack;
import com.fenvetix.msc.common.exception.IllegalLogStatusException;
import com.fenvetix.msc.common.message.MessageData;
import com.fenvetix.msc.common.queue.MessageReader;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.errors.SerializationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads batches from the reader, sends them to one fixed topic partition, waits for the acks, and
 * commits only the leading run of acknowledged messages.
 */
public class MessageSender implements Runnable {
	private Logger logger = LoggerFactory.getLogger(MessageSender.class);
	/**
	 * 控制运行controller的状态
	 */
	protected volatile boolean running = true;
	/**
	 * the thread running this sender, woken by stop()
	 */
	private volatile Thread runner = null;
	/**
	 * send qeueu topic
	 */
	protected String topic = "";
	/**
	 * send qeueu topic partition
	 */
	protected int partition = 0;
	/**
	 * message read from clog
	 */
	protected MessageReader reader = null;

	/**
	 * message sender
	 */
	protected Producer<byte[], byte[]> producer = null;

	/**
	 * message callback
	 */
	protected CallBackHandler callBackHandler = null;

	/**
	 * @param reader
	 * @param producer
	 * @param topic
	 * @param partition
	 */
	public MessageSender(MessageReader reader,
			Producer<byte[], byte[]> producer, String topic, int partition) {
		this(reader, producer, topic, partition, new DefaultCallBackHandler());
	}

	/**
	 * @param reader
	 * @param producer
	 * @param topic
	 * @param partition
	 */
	public MessageSender(MessageReader reader,
			Producer<byte[], byte[]> producer, String topic, int partition,
			CallBackHandler callBackHandler) {
		this.reader = reader;
		this.producer = producer;
		this.topic = topic;
		this.partition = partition;
		this.callBackHandler = callBackHandler;
	}

	/**
	 * invoke the raw send ,asynchronous call
	 * 
	 * @param msgData
	 *            message data
	 * @return asynchronous return value
	 */
	public Future<RecordMetadata> invokeSend(MessageData msgData) {
		byte[] key = msgData.getKey();
		byte[] value = msgData.getValue();
		// The explicit partition sends every record to the partition this sender owns, whatever
		// the producer's partitioner would choose.
		ProducerRecord<byte[], byte[]> rec = new ProducerRecord<byte[], byte[]>(
				topic, partition, key, value);
		// Returns without waiting. The ack is checked later through the future, and the callback
		// handler is also notified.
		return producer.send(rec, new SendCallBack(callBackHandler));
	}

	/**
	 * do the batch send actions and holds the sending result data by
	 * SendResultBatch
	 * 
	 * @param list
	 *            the send data list
	 * @return SendResultBatch the sending result
	 */
	private SendResultBatch batchSendProcess(List<MessageData> list) {
		SendResultBatch sendResultsBatches = new SendResultBatch(this);
		for (MessageData msgData : list) {
			try {
				Future<RecordMetadata> future = invokeSend(msgData);
				sendResultsBatches.addSendedAction(future, msgData);
			} catch (SerializationException e) {// 序列化失败,目前不需要去销毁Producer,重启服务,后续可以把这种序列化的消息丢到一个异常库中去
				// MockFuture.get returns non-null metadata, so a message that cannot be serialized
				// is marked sent and committed instead of being retried forever.
				Future<RecordMetadata> future = new MockFuture();
				sendResultsBatches.addSendedAction(future, msgData);
			} catch (Exception e) {
				// Any other error ends the batch. Only the messages added so far are waited on and
				// can be committed; the rest stay uncommitted.
				logger.error("error happend when sending data, exception : ", e);
				break;
			}
		}
		return sendResultsBatches;
	}

	/**
	 * process the batch sending by batchSendProcess and wait to mark the result
	 * 
	 * @param list
	 *            data for sending
	 * @return sending results for one batch sending data
	 */
	private SendResultBatch sendAndWait(List<MessageData> list) {
		SendResultBatch resultBatch = batchSendProcess(list);
		// With nothing submitted, checkSendStatus never runs and success stays false, so run()
		// goes to retry.
		if (resultBatch.batchSize() > 0) {
			resultBatch.waitToSendingDone();
		}
		if(logger.isDebugEnabled()){
			logger.debug("sendAndWait :prepared batch size=" + resultBatch.batchSize()
					+ ", real send size=" + resultBatch.getSendDataList().size());
		}
		return resultBatch;
	}

	/**
	 * start the while for loop 1 fetch the data from the disk 2
	 * prepareAndSend sending the data one by one 3 waitToSendingDone wait the
	 * send properly done 4 commitSendress commit down th db sending records and
	 * move the offset
	 */
	public void run() {
		runner = Thread.currentThread();
		while (running) {
			try {
				List<MessageData> sendDataList = this.reader.fetchData();
				if (sendDataList.size() == 0) {
					sleep(100L);
					continue;
				}
				SendResultBatch resultBatch = sendAndWait(sendDataList);
				if (resultBatch.isSuccessed() == false) {
					List<MessageData> msgsInProcess = resultBatch
							.getSubmitDataList();
					// Retry only what was actually submitted. If the first send already failed,
					// retry the whole fetched list.
					if (msgsInProcess.size() > 0) {
						sendDataList = msgsInProcess;
					}
					// Blocks until a retry succeeds or the sender is stopped.
					resultBatch = retryBatchSend(sendDataList);
				}
				// Null only when the sender stopped during retry; nothing is committed then.
				if (resultBatch != null) {
					sendDataList = resultBatch.getSendDataList();
					commitSends(sendDataList, resultBatch);
				}
			} catch (Exception e) {// 程序遇到未知的异常也不退出
				logger.error(
						"error happend when sending datas, exception : ", e);
				sleep(100L);
			}
		}
	}

	/**
	 * 代发,重发,直到发送成功,等待时间逐次递增,最大10分钟
	 * 
	 * @param list
	 *            代发的内容
	 * @return 代发结果
	 */
	private SendResultBatch retryBatchSend(List<MessageData> list) {
		// The wait grows by 100 ms times the attempt number: 100, 300, 600, 1000 ms and so on. It
		// reaches 610500 ms at attempt 110 and stays at 600000 ms after that.
		long sleepTime = 0L;
		int count = 0;
		int maxWaitTm = 10 * 60 * 1000;// 最大等待时间为10分钟
		while (running) {
			try {
				if (sleepTime >= maxWaitTm) {
					sleepTime = maxWaitTm;
				} else {
					count++;
					sleepTime += 100L * count;
				}
				logger.info(
						"try resend after waiting {} for " + count + " times",
						sleepTime);
				// An interrupt (stop() sends one) ends the wait and the loop re-checks running.
				Thread.sleep(sleepTime);
				SendResultBatch batches = sendAndWait(list);
				if (batches.isSuccessed() == false) {
					continue;
				}
				return batches;
			} catch (InterruptedException e) {

			}
		}
		return null;
	}

	/**
	 * commit the sending results based on the SendResultBatch
	 * 
	 * @param dataList
	 *            commit send data list
	 * @param sendResults
	 *            thesending result about
	 * @throws IllegalLogStatusException
	 * @throws IOException
	 */
	protected void commitSends(List<MessageData> dataList,
			SendResultBatch sendResults) throws IllegalLogStatusException,
			IOException {
		int count = dataList.size();
		long lastSendOffset = sendResults.getLastSendOffset();
		if(logger.isDebugEnabled()){
		logger.debug("commit after send[" + count
				+ "] success  , lastSendOffset=" + lastSendOffset);
		}
		// An offset of 0 is a valid commit point here. The sent messages are cleared first, then
		// the send offset moves.
		if (dataList.size() > 0 && lastSendOffset >= 0) {
			// 清除发送成功的消息段,并移动消息发送位移到新的位置
			reader.cleanSendedMessages(count);
			reader.updateSoffsetAndReaderRoll(lastSendOffset);
		}
	}

	public boolean isRunning() {
		return running;
	}

	private void sleep(long millSeconds) {
		try {
			Thread.sleep(millSeconds);
		} catch (InterruptedException e) {
			// ignore, nothing to do
		}
	}

	public void stop() {
		this.running = false;
		// wakes the sender from a retry wait, so it sees the flag at once
		Thread sendingThread = runner;
		if (sendingThread != null) {
			sendingThread.interrupt();
		}
	}

	/**
	 * get returns placeholder metadata at once, so waitToSendingDone treats the message as sent.
	 * isDone is never consulted there.
	 */
	private class MockFuture implements Future<RecordMetadata> {

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			return false;
		}

		@Override
		public RecordMetadata get() throws InterruptedException,
				ExecutionException {
			return new RecordMetadata(null, 0, 0);
		}

		@Override
		public RecordMetadata get(long timeout, TimeUnit unit)
				throws InterruptedException, ExecutionException,
				TimeoutException {
			return new RecordMetadata(null, 0, 0);
		}

		@Override
		public boolean isCancelled() {
			return false;
		}

		@Override
		public boolean isDone() {
			return false;
		}

	}

	public MessageReader getReader() {
		return reader;
	}

}
