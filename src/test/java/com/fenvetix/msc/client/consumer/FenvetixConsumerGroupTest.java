/*
 * Tests the consumer group against the embedded broker. It checks how partitions are spread over
 * threads, that a start or stop called twice is harmless, and that offsets survive a restart. It
 * checks which settings are rejected, and at which call, constructor or startReceive. It also
 * checks how callback failures are retried, spilled to a dated file, or dropped. Collector records
 * each message with the name of the thread that handled it, so the tests can assert thread
 * assignment.
 */
package com.fenvetix.msc.client.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.fenvetix.msc.TestKafka;
import com.fenvetix.msc.client.MSCCallback;
import com.fenvetix.msc.client.consumer.message.MessageTuple;
import com.fenvetix.msc.exception.FilePathNotExistException;
import com.fenvetix.msc.exception.InvalidDataFormatException;
import com.fenvetix.msc.exception.InvalidPropertyParameterException;
import com.fenvetix.msc.exception.NoTopicsException;
import com.fenvetix.msc.exception.OverMuchThreadsException;
import com.fenvetix.msc.serialize.MessageDeserializable;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

public class FenvetixConsumerGroupTest {

	@BeforeClass
	public static void startKafka() throws Exception {
		TestKafka.start();
	}

	/** Keeps each message as "topic:key=value" with the name of the thread that handled it. */
	private static class Collector implements MSCCallback {
		/**
		 * Keyed by "topic:key=value", so a redelivered message overwrites its entry and is counted
		 * once.
		 */
		final Map<String, String> threads = new HashMap<String, String>();

		/**
		 * Synchronized because several group threads call it at once, and because await reads the
		 * same map under the same monitor.
		 */
		public synchronized boolean doAction(MessageTuple tuple) {
			threads.put(tuple.getTopic() + ":" + new String(tuple.getKey()) + "=" + new String(tuple.getMessage()),
					Thread.currentThread().getName());
			return true;
		}

		synchronized Map<String, String> await(int count) throws InterruptedException {
			long end = System.currentTimeMillis() + 60000;
			while (threads.size() < count && System.currentTimeMillis() < end) {
				// doAction never calls notify, so this is a 100 ms poll; wait releases the monitor
				// so callbacks can keep adding meanwhile.
				wait(100);
			}
			// Returns a copy holding whatever arrived, even if the 60 s ran out first, so later
			// callbacks can't change what the test asserts on.
			return new HashMap<String, String>(threads);
		}
	}

	@Test
	public void receivesTopicsWithTheirThreadsAndCommitsOnDestroy() throws Exception {
		TestKafka.produce("c1a", 0, "k", "a0");
		TestKafka.produce("c1a", 1, "k", "a1");
		TestKafka.produce("c1b", 0, "k", "b0");
		TestKafka.produce("c1b", 1, "k", "b1");
		File dir = TestKafka.tempDir();
		// c1a gets two threads and c1b one, which the assertions at the end check: the two c1a
		// partitions go to different threads, both c1b partitions share one, giving three distinct
		// threads.
		Properties props = TestKafka.consumerProps("c1a:2;c1b:1", "c1", dir);
		// The properties are saved as msc.properties in dir, and the String constructor below is
		// handed only that directory's path.
		try (FileWriter out = new FileWriter(new File(dir, "msc.properties"))) {
			props.store(out, null);
		}
		Collector first = new Collector();
		FenvetixConsumerGroup group = new FenvetixConsumerGroup(dir.getPath(), first);
		group.startReceive();
		// The repeated start is expected to add no threads; with one more, the count of three
		// distinct thread names could not hold.
		group.startReceive();
		Map<String, String> threads = first.await(4);
		group.destoryConsumerGroup();
		// A second destroy must not throw.
		group.destoryConsumerGroup();
		assertEquals("[c1a:k=a0, c1a:k=a1, c1b:k=b0, c1b:k=b1]", new TreeSet<String>(threads.keySet()).toString());
		assertFalse(threads.get("c1a:k=a0").equals(threads.get("c1a:k=a1")));
		assertEquals(threads.get("c1b:k=b0"), threads.get("c1b:k=b1"));
		assertEquals(3, new TreeSet<String>(threads.values()).size());

		// The new group uses the same group.id, c1. It should see only b2, which shows that the
		// first group's offsets were committed when it was destroyed.
		TestKafka.produce("c1b", 0, "k", "b2");
		Collector second = new Collector();
		group = new FenvetixConsumerGroup(props, second);
		group.startReceive();
		second.await(1);
		// Leaves two more seconds for any already-consumed message to be wrongly redelivered
		// before asserting that only b2 came in.
		Thread.sleep(2000);
		group.destoryConsumerGroup();
		assertEquals("[c1b:k=b2]", second.threads.keySet().toString());
	}

	@Test
	public void rejectsInvalidSettings() throws Exception {
		File dir = TestKafka.tempDir();
		// Each pass drops one required key, and construction itself must throw
		// InvalidPropertyParameterException.
		for (String required : new String[] { "topics", "zookeeper.connect", "group.id" }) {
			Properties props = TestKafka.consumerProps("c1a:1", "invalid", dir);
			props.remove(required);
			try {
				new FenvetixConsumerGroup(props, new Collector());
				fail(required);
			} catch (InvalidPropertyParameterException expected) {
			}
		}
		try {
			// A topic without ":count" yields no topics and is rejected in the constructor.
			new FenvetixConsumerGroup(TestKafka.consumerProps("c1a", "invalid", dir), new Collector());
			fail();
		} catch (NoTopicsException expected) {
		}
		try {
			// 150 + 51 = 201 threads. Unlike the cases above, this limit is checked only when
			// startReceive is called.
			new FenvetixConsumerGroup(TestKafka.consumerProps("c1a:150;c1b:51", "invalid", dir), new Collector())
					.startReceive();
			fail();
		} catch (OverMuchThreadsException expected) {
		}
		File missing = new File(dir, "missing");
		// local.data.path points at a directory that does not exist yet; the group is still built,
		// and only startReceive fails.
		FenvetixConsumerGroup group = new FenvetixConsumerGroup(TestKafka.consumerProps("c1a:1", "invalid", missing),
				new Collector());
		try {
			group.startReceive();
			fail();
		} catch (FilePathNotExistException expected) {
		}
		// a start that failed leaves nothing behind that stops a later one
		missing.mkdir();
		group.startReceive();
		group.destoryConsumerGroup();
	}

	@Test
	public void spillsAfterRetriesButNotInvalidData() throws Exception {
		TestKafka.produce("c2", 0, "k", "fails");
		TestKafka.produce("c2invalid", 0, "k", "invalid");
		TestKafka.produce("c2false", 0, "k", "false once");
		final AtomicInteger invalidCalls = new AtomicInteger();
		final AtomicInteger falseCalls = new AtomicInteger();
		File dir = TestKafka.tempDir();
		FenvetixConsumerGroup group = new FenvetixConsumerGroup(
				TestKafka.consumerProps("c2:1;c2invalid:1;c2false:1", "c2", dir), new MSCCallback() {
					// There are three outcomes. c2invalid throws InvalidDataFormatException, so it
					// is called once and not spilled. c2false returns false once and then true, so
					// it is called twice. c2 always throws, so it is retried and then spilled.
					public boolean doAction(MessageTuple tuple) throws Exception {
						if (tuple.getTopic().equals("c2invalid")) {
							invalidCalls.incrementAndGet();
							throw new InvalidDataFormatException("not retried");
						}
						if (tuple.getTopic().equals("c2false")) {
							return falseCalls.incrementAndGet() > 1;
						}
						throw new IllegalStateException("retried");
					}
				});
		group.startReceive();
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// The spill file is named by today's date, in yyyy-MM-dd form, and the topic, under
		// mscfolder in local.data.path.
		File spill = new File(dir, "mscfolder/" + today + "-c2.log");
		long end = System.currentTimeMillis() + 30000;
		// File.length() is 0 for a file that doesn't exist yet, so this waits up to 30 s for the
		// spill to be written.
		while (spill.length() == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		group.destoryConsumerGroup();
		MessageDeserializable reader = new MessageDeserializable(spill);
		MessageTuple spilled = (MessageTuple) reader.readValue();
		assertEquals("c2", spilled.getTopic());
		assertEquals("fails", new String(spilled.getMessage()));
		// A second readValue returning null means exactly one record was spilled, though the c2
		// callback ran several times.
		assertNull(reader.readValue());
		reader.close();
		assertEquals(1, invalidCalls.get());
		assertEquals(2, falseCalls.get());
		assertFalse(new File(dir, "mscfolder/" + today + "-c2invalid.log").exists());
	}
}
