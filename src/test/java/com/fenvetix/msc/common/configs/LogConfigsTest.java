/*
 * Checks that validateConfigs raises small sizes to their minimums, replaces acks with "all", and
 * fills in Kafka defaults. It also expects validateConfigs to create the store directory, keep
 * values that are already large enough, and default the store path to user.home. A config without
 * a topic must be rejected with a message naming topic.
 */
package com.fenvetix.msc.common.configs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class LogConfigsTest {

	@Test
	public void validateConfigsAppliesFloorsAndDefaults() throws Exception {
		File store = new File(Files.createTempDirectory("msc-test").toFile(), "store");
		// Each small value is raised: maxline 500 becomes 10000, fetch size 5 becomes 20, capacity
		// 10 becomes 100000; acks "1" becomes "all".
		LogConfigs config = config("topic", "t", "file_store_path", store.getPath(), "file_store_maxline", "500",
				"message_fetch_size", "5", "message_capacity", "10", "acks", "1");
		config.validateConfigs();
		assertEquals(10000L, (long) config.getLong("file_store_maxline"));
		assertEquals(20, config.getInteger("message_fetch_size"));
		assertEquals(100000, config.getInteger("message_capacity"));
		assertEquals(16384, config.getInteger("batch.size"));
		assertEquals("all", config.getString("acks"));
		// The fallback passed here is true, so false can only come from validateConfigs having set
		// the key.
		assertEquals(false, config.getBoolean("block.on.buffer.full", true));
		// The store directory did not exist before validateConfigs.
		assertTrue(store.isDirectory());

		config = config("topic", "t", "file_store_maxline", "20000");
		config.validateConfigs();
		assertEquals(20000L, (long) config.getLong("file_store_maxline"));
		assertEquals(System.getProperty("user.home"), config.getString("file_store_path"));
	}

	@Test
	public void validateConfigsRequiresTopic() {
		try {
			config("file_store_path", System.getProperty("java.io.tmpdir")).validateConfigs();
			fail();
		} catch (Exception expected) {
			assertTrue(expected.getMessage().contains("topic"));
		}
	}

	private static LogConfigs config(String... keysAndValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Keys and values alternate, so an odd number of arguments ends in
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return new LogConfigs(map);
	}
}
