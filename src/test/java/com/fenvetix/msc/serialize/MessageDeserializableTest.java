/*
 * Writes two runs into one daily spill file and checks that MessageDeserializable reads all four
 * messages back in order. The first run is keyless and the second keyed. The file name is today's
 * date plus the name given to the writer.
 */
package com.fenvetix.msc.serialize;

import static org.junit.Assert.assertEquals;

import com.fenvetix.msc.TestKafka;
import com.fenvetix.msc.client.consumer.message.AbstractMessage;
import com.fenvetix.msc.client.consumer.message.MessageTuple;
import com.fenvetix.msc.utils.MSCDataQueue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kafka.message.Message;
import kafka.message.MessageAndMetadata;
import kafka.serializer.DefaultDecoder;

import org.junit.Test;

public class MessageDeserializableTest {

	@Test
	public void readsSpillFileAppendedByTwoRuns() throws Exception {
		File dir = TestKafka.tempDir();
		// a run of keyless messages, then one of keyed: the second run's back references hold only
		// if the reader starts them afresh where the second run begins
		for (String key : new String[] { null, "k" }) {
			MSCDataQueue queue = new MSCDataQueue();
			// With a null key the concatenation gives the value "null-1".
			queue.putMessage(tuple(key, key + "-1"));
			queue.putMessage(tuple(key, key + "-2"));
			// A new writer is built each run against the same dir and name, so the second run is
			// appended to the same file.
			new MessageSerializable(dir.getPath(), "c3").writeMessages(queue);
		}
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// The date is computed again here to find the file the writer named.
		MessageDeserializable reader = new MessageDeserializable(new File(dir, today + "-c3.log"));
		List<String> values = new ArrayList<String>();
		AbstractMessage message;
		// readValue returns null once the file is used up, which ends the loop.
		while ((message = reader.readValue()) != null) {
			values.add(new String(message.getMessage()));
		}
		reader.close();
		assertEquals(Arrays.asList("null-1", "null-2", "k-1", "k-2"), values);
	}

	private static MessageTuple tuple(String key, String value) {
		// Each tuple holds one raw Message for partition 0 at offset 0, with pass-through
		// decoders.
		return new MessageTuple(new MessageAndMetadata<byte[], byte[]>("c3", 0,
				new Message(value.getBytes(), key == null ? null : key.getBytes()), 0L, new DefaultDecoder(null), new DefaultDecoder(null)));
	}
}
