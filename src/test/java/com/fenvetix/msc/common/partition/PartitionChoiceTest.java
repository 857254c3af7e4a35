/*
 * Checks partition choice two ways. Through a producer, one key always maps to one partition, and
 * keyless messages alternate. With DefaultPartitionChooser's time mode built directly over three
 * partitions, the test checks the key is ignored and that it moves on after the change interval.
 * It also checks that the position is saved to partition.his on close and restored by a new
 * chooser, and that day mode writes partition.trace.
 */
package com.fenvetix.msc.common.partition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fenvetix.msc.TestKafka;
import com.fenvetix.msc.client.producer.FenvetixProducer;
import com.fenvetix.msc.common.configs.LogConfigs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.kafka.common.PartitionInfo;
import org.junit.BeforeClass;
import org.junit.Test;

public class PartitionChoiceTest {

	@BeforeClass
	public static void startKafka() throws Exception {
		TestKafka.start();
	}

	@Test
	public void sameKeySamePartitionAndKeylessGoRound() throws Exception {
		FenvetixProducer producer = new FenvetixProducer(
				TestKafka.producerConfig("p4", TestKafka.tempDir(), "evn.product", "true"));
		producer.init();
		for (String value : new String[] { "a", "b", "c" }) {
			producer.send("same", value);
		}
		producer.send(null, "x");
		producer.send(null, "y");
		int keyPartition = producer.calPartitionForTopic("same".getBytes());
		List<String> found = TestKafka.fetch("p4", 5);
		producer.close();
		assertTrue(found.containsAll(Arrays.asList(keyPartition + ":same=a", keyPartition + ":same=b",
				keyPartition + ":same=c")));
		// Two keyless sends should land in different partitions, in either order.
		assertTrue(found.containsAll(Arrays.asList("0:null=x", "1:null=y"))
				|| found.containsAll(Arrays.asList("1:null=x", "0:null=y")));
	}

	@Test
	public void byTimeRotatesAfterIntervalAndRestoresFromHistory() throws Exception {
		File store = TestKafka.tempDir();
		LogConfigs config = TestKafka.producerConfig("p4time", store, "partition_choose_by_time", "true",
				"partition_choose_by_day", "false", "partition_choose_change_interval", "1000");
		List<PartitionInfo> parts = new ArrayList<PartitionInfo>();
		for (int i = 0; i < 3; i++) {
			// Only the topic and partition index are given; leader, replicas and ISR are null.
			parts.add(new PartitionInfo("p4time", i, null, null, null));
		}
		DefaultPartitionChooser chooser = new DefaultPartitionChooser(parts, config);
		assertEquals(0, chooser.choosePart("key".getBytes()));
		// In time mode the key is ignored, so both keys get partition 0 within the first interval.
		assertEquals(0, chooser.choosePart("other key".getBytes()));
		Thread.sleep(1100);
		// 1100 ms exceeds the 1000 ms interval, so the choice moves to partition 1.
		assertEquals(1, chooser.choosePart("key".getBytes()));
		chooser.close();

		assertTrue(new File(store, "p4time/partition.his").exists());
		DefaultPartitionChooser restored = new DefaultPartitionChooser(parts, config);
		// The new chooser reads partition.his and resumes at 1 instead of starting again at 0.
		assertEquals(1, restored.choosePart(null));
		Thread.sleep(1100);
		assertNotEquals(1, restored.choosePart(null));

		// The same config object is changed in place, so the chooser below sees day mode and the
		// new topic p4day, which has no history yet.
		config.setProperty("partition_choose_by_day", "true");
		config.setProperty("topic", "p4day");
		assertEquals(0, new DefaultPartitionChooser(parts, config).choosePart(null));
		assertTrue(new File(store, "p4day/partition.trace").length() > 0);
	}
}
