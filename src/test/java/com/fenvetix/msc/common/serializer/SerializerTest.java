package com.fenvetix.msc.common.serializer;

import static org.junit.Assert.assertEquals;

import com.fenvetix.msc.TestKafka;
import com.fenvetix.msc.client.producer.FenvetixProducer;
import com.fenvetix.msc.common.configs.LogConfigs;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.kafka.common.serialization.Deserializer;
import org.junit.BeforeClass;
import org.junit.Test;

public class SerializerTest {

	public static class Point {
		public int x;
		public String name;
	}

	@BeforeClass
	public static void startKafka() throws Exception {
		TestKafka.start();
	}

	@Test
	public void valueSerializersRoundTripThroughKafka() throws Exception {
		Point point = new Point();
		point.x = 7;
		point.name = "seven";
		Point back = (Point) sendAndReadBack("p8avro", AvroSerializer.class, point, new AvroDeserializer());
		assertEquals(7, back.x);
		assertEquals("seven", back.name);

		Object list = sendAndReadBack("p8object", ObjectSerializer.class, Arrays.asList("x", "y"),
				new ObjectDeserializer());
		assertEquals(Arrays.asList("x", "y"), list);
	}

	private Object sendAndReadBack(String topic, Class<?> serializer, Object value, Deserializer deserializer)
			throws Exception {
		LogConfigs config = TestKafka.producerConfig(topic, TestKafka.tempDir(), "evn.product", "true",
				"fenvetix.valueSerializer", serializer.getName(),
				"fenvetix.avro.valueSerializer.clazType", Point.class.getName());
		FenvetixProducer producer = new FenvetixProducer(config);
		producer.init();
		producer.send("k", value, 0);
		String found = TestKafka.fetch(topic, 1).get(0);
		producer.close();
		deserializer.configure(config.getMap(), false);
		return deserializer.deserialize(topic, found.substring(found.indexOf('=') + 1).getBytes(StandardCharsets.ISO_8859_1));
	}
}
