/*
 * Checks that one properties file naming topics a and b gives each topic its own LogConfigs and
 * producer. A @BeforeClass step starts the test broker and writes that file onto the classpath.
 * Both tests then load it by name. One test works through FenvetixProducerFactory directly, the
 * other through MQProducerFactoryBean. Each test sends one record and reads it back from the
 * broker.
 */
package com.fenvetix.msc.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fenvetix.msc.TestKafka;
import com.fenvetix.msc.client.producer.FenvetixProducer;
import com.fenvetix.msc.common.configs.LogConfigs;
import com.fenvetix.msc.common.exception.IllegalLogStatusException;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class FenvetixProducerFactoryTest {
	private static File shared;
	private static File storeOfB;

	/** Writes the two-topic resource at the classpath root: the broker's port is known only now. */
	@BeforeClass
	public static void writeResource() throws Exception {
		// The broker has to be running first, because its broker list is written into the file
		// below.
		TestKafka.start();
		shared = TestKafka.tempDir();
		storeOfB = TestKafka.tempDir();
		// The file goes in the test classpath root so that both the factory and the bean can load
		// it by bare name.
		File root = new File(FenvetixProducerFactoryTest.class.getResource("/").toURI());
		try (FileWriter out = new FileWriter(new File(root, "two-topics.properties"))) {
			// Topic b gets a prefixed b.file_store_path, while a has only the unprefixed
			// file_store_path to fall back on.
			out.write("topics=a,b\nbootstrap.servers=" + TestKafka.brokerList + "\n"
					+ "fenvetix.keySerializer=org.apache.kafka.common.serialization.StringSerializer\n"
					+ "fenvetix.valueSerializer=org.apache.kafka.common.serialization.StringSerializer\n"
					+ "evn.product=true\nfile_store_path=" + shared + "\nb.file_store_path=" + storeOfB + "\n");
		}
	}

	@Test
	public void buildsProducersPerTopic() throws Exception {
		FenvetixProducerFactory factory = new FenvetixProducerFactory("two-topics.properties");
		Map<String, LogConfigs> configs = factory.getCatalogRepository();
		// Topic a resolves to the shared path and b to its own, so the prefixed key wins for b.
		assertEquals(shared.getPath(), configs.get("a").getString("file_store_path"));
		assertEquals(storeOfB.getPath(), configs.get("b").getString("file_store_path"));
		// Each topic's config also carries its own name under "topic".
		assertEquals("a", configs.get("a").getString("topic"));
		try {
			// Topic c is not listed in topics, so the factory must throw
			// IllegalLogStatusException.
			factory.createProducerSpecTopic("c");
			fail();
		} catch (IllegalLogStatusException expected) {
		}

		FenvetixProducer producer = factory.createProducerSpecTopic("b");
		// The producer is initialized before sending and closed only after the record has been
		// read back.
		producer.init();
		producer.send("k", "to b", 0);
		// The fetched string "0:k=to b" begins with the 0 passed as send's third argument.
		assertEquals(Arrays.asList("0:k=to b"), TestKafka.fetch("b", 1));
		producer.close();
		// After close, a version file exists under b/0 in b's own store, not in the shared one.
		assertEquals(true, new File(storeOfB, "b/0/0.version").exists());
	}

	@Test
	public void factoryBeanBuildsProducerOfItsTopic() throws Exception {
		MQProducerFactoryBean bean = new MQProducerFactoryBean("two-topics.properties", "a");
		// afterPropertiesSet has to run before getObject, as the container would call it.
		bean.afterPropertiesSet();
		FenvetixProducer producer = bean.getObject();
		producer.init();
		producer.send("k", "to a", 1);
		assertEquals(Arrays.asList("1:k=to a"), TestKafka.fetch("a", 1));
		producer.close();
	}
}
