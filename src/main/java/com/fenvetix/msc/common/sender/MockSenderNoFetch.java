package com.fenvetix.msc.common.sender;

import com.fenvetix.msc.common.queue.MessageReader;

import org.apache.kafka.clients.producer.Producer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MockSenderNoFetch extends MessageSender {
	private Logger logger = LoggerFactory.getLogger(MockSenderNoFetch.class);

	/**
	 * @param reader
	 * @param producer
	 * @param topic
	 * @param partition
	 */
	public MockSenderNoFetch(MessageReader reader,
			Producer<byte[], byte[]> producer, String topic, int partition) {
		super(reader, producer, topic, partition);
	}

	/**
	 * only logs the start; no data is fetched or sent
	 */
	public void run() {
		// The thread ends right after this. The manager still holds the sender under its key, so
		// no other sender is created for that partition.
		logger.info(getClass() + "start running");
	}

}
