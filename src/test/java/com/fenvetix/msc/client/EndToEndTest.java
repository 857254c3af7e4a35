/*
 * Runs the producer and the consumer group against the embedded broker. The producer is configured
 * only through a properties file named by the mqpconf system property. The test sends three keyed
 * messages, collects what the group's callback receives into a queue, and compares the topic, key
 * and value triples as a sorted set.
 */
package com.fenvetix.msc.client;

import static org.junit.Assert.assertEquals;

import com.fenvetix.msc.TestKafka;
import com.fenvetix.msc.client.consumer.FenvetixConsumerGroup;
import com.fenvetix.msc.client.consumer.message.MessageTuple;
import com.fenvetix.msc.client.producer.FenvetixProducer;

import java.io.File;
import java.io.FileWriter;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class EndToEndTest {

	@BeforeClass
	public static void startKafka() throws Exception {
		TestKafka.start();
	}

	@Test
	public void producerFromFileDeliversToConsumerGroup() throws Exception {
		File dir = TestKafka.tempDir();
		File config = new File(dir, "producer.properties");
		try (FileWriter out = new FileWriter(config)) {
			out.write("topic=e2e\nbootstrap.servers=" + TestKafka.brokerList + "\n"
					+ "fenvetix.keySerializer=org.apache.kafka.common.serialization.StringSerializer\n"
					+ "fenvetix.valueSerializer=org.apache.kafka.common.serialization.StringSerializer\n"
					+ "file_store_path=" + dir.getPath() + "/store\nevn.product=true\n");
		}
		// The property is cleared right after construction, so the no-argument constructor has to
		// read the file during construction, not during init.
		System.setProperty("mqpconf", config.getPath());
		FenvetixProducer producer = new FenvetixProducer();
		System.clearProperty("mqpconf");
		producer.init();
		for (int i = 0; i < 3; i++) {
			assertEquals(true, producer.send("k" + i, "v" + i));
		}

		final BlockingQueue<MessageTuple> received = new LinkedBlockingQueue<MessageTuple>();
		// "e2e:2" is the topic:thread-count form that the group's topics setting expects.
		FenvetixConsumerGroup group = new FenvetixConsumerGroup(TestKafka.consumerProps("e2e:2", "e2e", dir),
				new MSCCallback() {
					public boolean doAction(MessageTuple msgTuple) {
						return received.add(msgTuple);
					}
				});
		group.startReceive();
		// A TreeSet makes the check independent of arrival order across the two partitions.
		Set<String> seen = new TreeSet<String>();
		for (int i = 0; i < 3; i++) {
			// poll returns null after 60 s without a message, and the next line then fails the
			// test with a NullPointerException.
			MessageTuple tuple = received.poll(60, TimeUnit.SECONDS);
			seen.add(tuple.getTopic() + ":" + new String(tuple.getKey()) + "=" + new String(tuple.getMessage()));
		}
		group.destoryConsumerGroup();
		producer.close();
		assertEquals("[e2e:k0=v0, e2e:k1=v1, e2e:k2=v2]", seen.toString());
	}
}
