/*
 * Starts and tracks one MessageSender per topic and partition, keyed by the string
 * "topic-partition". newAndStartSender wraps the queue in a MessageReader, lets
 * MessageSenderFactory pick the sender type, records it in sendMap and runs it on a cached thread
 * pool. shutdown interrupts the pool threads, stops every recorded sender, clears the map, waits
 * up to ten seconds and then drops the pool.
 */
package com.fenvetix.msc.common.sender;

import com.fenvetix.msc.common.configs.LogConfigs;
import com.fenvetix.msc.common.queue.MessageQueue;
import com.fenvetix.msc.common.queue.MessageReader;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.producer.Producer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageHandlerManager {
	private static final Logger logger = LoggerFactory
			.getLogger(MessageHandlerManager.class);
	/**
	 * Keys come from TopicPartition.toString, so topic "logs" with partition 3 gives "logs-3"; a
	 * key present here means that partition already has a running sender.
	 */
	private ConcurrentHashMap<String, MessageSender> sendMap = new ConcurrentHashMap<String, MessageSender>();
	private ExecutorService services = null;

	public MessageHandlerManager() {
		services = Executors.newCachedThreadPool();
	}

	public void newAndStartSender(MessageQueue queue,
			LogConfigs configs, Producer<byte[], byte[]> prodcer, String topic,
			int partition) {
		TopicPartition tp = new TopicPartition(topic, partition);
		String key = tp.toString();
		// The unlocked check skips the lock when a sender exists; the second check inside the lock
		// is needed because another caller may add the same key in between, and two senders would
		// then be started for one partition.
		if (key != null && sendMap.containsKey(key) == false) {
			synchronized (this) {
				if (sendMap.containsKey(key) == false) {
					try {
						MessageReader reader = new MessageReader(queue,
								configs);
						MessageSender sender = MessageSenderFactory
								.createSender(configs, reader, prodcer, topic,
										partition);
						// The entry goes in before submit; if the reader, the factory or submit
						// throws, the catch removes the key so a later call can try again.
						sendMap.put(key, sender);
						logger.info(
								"Create MessageSender process thread for topic {} partition {}",
								topic, partition);
						services.submit(sender);
					} catch (Exception e) {
						logger.error("Fail to start MessageSender for topic " + topic + " partition " + partition, e);
						sendMap.remove(key);
					}
				}
			}
		}
	}

	public void shutdown() {
		if (services != null && services.isShutdown() == false) {
			// shutdownNow interrupts the sender threads, waking them from sleeps and result waits;
			// stop then clears each sender's running flag so its loop ends.
			services.shutdownNow();
		}
		Collection<MessageSender> senders = sendMap.values();
		if (senders.size() > 0) {
			for (MessageSender sender : senders) {
				sender.stop();
			}
			sendMap.clear();
		}
		if (services != null) {
			try {
				if (!services.awaitTermination(10000L,
						TimeUnit.MILLISECONDS)) {
					logger.warn(
							"Time out waiting for MessageHandlerManager threads to shut down.");
				} else {
					logger.info(
							"MessageHandlerManager thread pool has been shutdown");
				}
			} catch (InterruptedException ie) {
				// Restores the interrupt flag that awaitTermination cleared, so the caller can
				// still see it.
				Thread.currentThread().interrupt();
			}
			// With the pool set to null, a repeated shutdown call skips the pool steps.
			services = null;
		}
	}

	/**
	 * Only toString is used, to build the sendMap key.
	 */
	private class TopicPartition {
		private String topic; // 对应bean属性
		private int partition;

		public TopicPartition(String topic, int partition) {
			this.topic = topic;
			this.partition = partition;
		}

		public String getTopic() {
			return topic;
		}

		public int getPartition() {
			return partition;
		}

		@Override
		public String toString() {
			return topic + "-" + partition;
		}
	}
}
