/*
 * Drives FenvetixProducer against the embedded two-partition broker. It checks what send returns
 * before init, after close and for a null value, and which partition a key, a given index or no
 * key leads to. It also checks that messages journaled without evn.product are delivered by a
 * later producer, that segment files roll and old ones are deleted, and that the mock modes
 * deliver nothing. Results are read back through TestKafka.fetch as "partition:key=value".
 */
package com.fenvetix.msc.client.producer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvetix.msc.TestKafka;
import com.fenvetix.msc.common.log.LogSegment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.BeforeClass;
import org.junit.Test;

public class FenvetixProducerTest {

	@BeforeClass
	public static void startKafka() throws Exception {
		TestKafka.start();
	}

	@Test
	public void sendsByKeyToPartitionAndWithoutKey() throws Exception {
		FenvetixProducer producer = new FenvetixProducer("p1",
				TestKafka.producerConfig("p1", TestKafka.tempDir(), "evn.product", "true"), new StringSerializer(),
				new StringSerializer());
		// Before init, send returns false.
		assertFalse(producer.send("k", "before init"));
		producer.init();
		// A null value is refused with false, even after init.
		assertFalse(producer.send("k", null));
		assertTrue(producer.send("k", "with key"));
		assertTrue(producer.send("k", "to partition 1", 1));
		assertTrue(producer.send("k", "to invalid partition", 7));
		assertTrue(producer.send(null, "without key"));
		// The cast selects the byte[] overload, which sends the bytes without a serializer.
		assertTrue(producer.send((byte[]) null, "bytes without key".getBytes()));

		List<String> found = TestKafka.fetch("p1", 5);
		int keyPartition = producer.calPartitionForTopic("k".getBytes());
		producer.close();
		// After close, send again returns false.
		assertFalse(producer.send("k", "after close"));
		assertEquals(5, found.size());
		assertTrue(found.containsAll(Arrays.asList(keyPartition + ":k=with key", "1:k=to partition 1",
				keyPartition + ":k=to invalid partition")));
		// A keyless message may land in either partition, so both are accepted.
		assertTrue(found.contains("0:null=without key") || found.contains("1:null=without key"));
		assertTrue(found.contains("0:null=bytes without key") || found.contains("1:null=bytes without key"));
	}

	@Test
	public void deliversJournaledMessagesAfterRestart() throws Exception {
		File store = TestKafka.tempDir();
		// Without evn.product, the first producer only journals the messages under store.
		FenvetixProducer first = new FenvetixProducer(TestKafka.producerConfig("p2", store));
		first.init();
		for (String value : new String[] { "a", "b", "c" }) {
			first.send("k", value, 0);
		}
		first.close();

		// Same store and topic, now with evn.product=true, so init is expected to send the three
		// journaled messages in order to partition 0.
		FenvetixProducer second = new FenvetixProducer(TestKafka.producerConfig("p2", store, "evn.product", "true"));
		second.init();
		assertEquals(Arrays.asList("0:k=a", "0:k=b", "0:k=c"), TestKafka.fetch("p2", 3));
		second.close();
	}

	@Test
	public void rollsSegmentsAndCleansOldOnes() throws Exception {
		File store = TestKafka.tempDir();
		// file_store_maxline 5 should roll a new segment every five lines. The three log_clean
		// settings at 1 make the cleaner run and delete sent segments soon.
		FenvetixProducer producer = new FenvetixProducer(TestKafka.producerConfig("p3", store, "evn.product", "true",
				"file_store_maxline", "5", "log_clean_start_delay", "1", "log_clean_repeat_period", "1",
				"log_segment_delete_window", "1"));
		producer.init();
		List<String> sent = new ArrayList<String>();
		for (int i = 0; i < 30; i++) {
			producer.send("k", "m" + i, 0);
			sent.add("0:k=m" + i);
			Thread.sleep(20);
		}
		assertEquals(sent, TestKafka.fetch("p3", 30));

		File partitionDir = new File(store, "p3/0");
		long end = System.currentTimeMillis() + 10000;
		// Segment 1's data file is named 0-1.data. The loop waits up to 10 s for the cleaner to
		// remove it.
		while (new File(partitionDir, "0-1.data").exists() && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		long readSegment = producer.getLogManager().getOrCreateLog("p3", 0).getCurrentReadLogSegment().getSegNo();
		producer.close();
		// 30 messages at 5 lines each should have moved the read segment to at least number 3.
		assertTrue("segments rolled: " + readSegment, readSegment >= 3);
		assertFalse(new File(partitionDir, "0-1.data").exists());
		assertFalse(new File(partitionDir, "0-1.log").exists());
		// The segment still being read keeps its data file.
		assertTrue(new File(partitionDir, "0-" + readSegment + ".data").exists());
	}

	@Test
	public void mockSendersDeliverNothing() throws Exception {
		FenvetixProducer committing = new FenvetixProducer(
				TestKafka.producerConfig("p5", TestKafka.tempDir(), "mockfectchAndCommit", "true"));
		committing.init();
		committing.send("k", "only message", 0);
		LogSegment segment = committing.getLogManager().getOrCreateLog("p5", 0).getCurrentReadLogSegment();
		long end = System.currentTimeMillis() + 5000;
		// The only message has line offset 0, so a send offset of 0 means it was marked sent.
		while (segment.getSendOffset() != 0 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(0, segment.getSendOffset());
		committing.close();

		FenvetixProducer idle = new FenvetixProducer(TestKafka.producerConfig("p5", TestKafka.tempDir()));
		idle.init();
		idle.send("k", "kept in the journal", 0);
		Thread.sleep(500);
		segment = idle.getLogManager().getOrCreateLog("p5", 0).getCurrentReadLogSegment();
		// With no mode set, the message is written at offset 0, but the send offset stays at -1,
		// the same start value MessageData uses for its offset.
		assertEquals(0, segment.getWriteOffset());
		assertEquals(-1, segment.getSendOffset());
		idle.close();
		// With count 0, fetch makes a single pass, which confirms that neither producer put
		// anything on topic p5.
		assertEquals(0, TestKafka.fetch("p5", 0).size());
	}
}
