/*
 * Round-trips MessageData through ByteUtils.encode and decode, once with an unusual key and a
 * 300-byte value, and once with a null key.
 */
package com.fenvetix.msc.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenvetix.msc.common.message.MessageData;

import org.junit.Test;

public class ByteUtilsTest {

	@Test
	public void journalLineRoundTrip() throws Exception {
		// The key mixes high bytes with a zero byte.
		byte[] key = { (byte) 0xfb, (byte) 0xff, 0 };
		byte[] value = new byte[300];
		// 300 bytes wrap past 255, so every byte value appears.
		for (int i = 0; i < value.length; i++) {
			value[i] = (byte) i;
		}
		String line = ByteUtils.encode(new MessageData(key, value));
		assertEquals("+/8A-|-", line.substring(0, 7));
		// The encoded form must fit on one line.
		assertEquals(-1, line.indexOf('\n'));
		MessageData back = ByteUtils.decode(line);
		assertArrayEquals(key, back.getKey());
		assertArrayEquals(value, back.getValue());

		back = ByteUtils.decode(ByteUtils.encode(new MessageData(null, "v".getBytes())));
		// A null key decodes back to null.
		assertNull(back.getKey());
		assertArrayEquals("v".getBytes(), back.getValue());
	}
}
