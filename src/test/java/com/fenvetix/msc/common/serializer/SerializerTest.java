/*
 * Checks the value serializers end to end and on their own. Avro and Java object values are sent
 * through a producer, fetched back as raw bytes, and deserialized again. ObjectDeserializer must
 * refuse classes its filter doesn't allow. ObjectSerializer must throw SerializationException on a
 * non-serializable object, and Avro must handle String when clazType names it.
 */
package com.fenvetix.msc.common.serializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenvetix.msc.TestKafka;
import com.fenvetix.msc.client.producer.FenvetixProducer;
import com.fenvetix.msc.common.configs.LogConfigs;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Deserializer;
import org.junit.BeforeClass;
import org.junit.Test;

public class SerializerTest {

	/**
	 * Not Serializable; only the Avro path, given this class as clazType, can carry it.
	 */
	public static class Point {
		public int x;
		public String name;
	}

	/**
	 * Serializable, yet the default filter refuses it, as the next test shows.
	 */
	public static class Note implements Serializable {
		private static final long serialVersionUID = 1L;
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

	@Test
	public void objectDeserializerReadsOnlyWhatItsFilterAllows() throws Exception {
		byte[] note = new ObjectSerializer().serialize("t", new Note());
		try {
			new ObjectDeserializer().deserialize("t", note);
			fail();
		} catch (SerializationException expected) {
		}
		ObjectDeserializer allowing = new ObjectDeserializer();
		allowing.configure(Collections.singletonMap("fenvetix.object.deserializer.filter",
				"java.base/*;" + Note.class.getName() + ";!*"), false);
		assertTrue(allowing.deserialize("t", note) instanceof Note);
	}

	@Test
	public void serializeErrorsAreThrownAndAvroReadsStrings() throws Exception {
		try {
			// Object is not Serializable, so serializing it must fail with SerializationException.
			new ObjectSerializer().serialize("t", new Object());
			fail();
		} catch (SerializationException expected) {
		}
		Map<String, String> strings = Collections.singletonMap("fenvetix.avro.valueSerializer.clazType", "java.lang.String");
		AvroSerializer serializer = new AvroSerializer();
		serializer.configure(strings, false);
		AvroDeserializer deserializer = new AvroDeserializer();
		deserializer.configure(strings, false);
		assertEquals("seven", deserializer.deserialize("t", serializer.serialize("t", "seven")));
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
		// The deserializer gets the producer's config map, so it reads the same clazType the value
		// was written with.
		deserializer.configure(config.getMap(), false);
		// The key "k" holds no '=', so the first '=' ends the key. ISO-8859-1 turns the fetched
		// text back into the exact bytes sent.
		return deserializer.deserialize(topic, found.substring(found.indexOf('=') + 1).getBytes(StandardCharsets.ISO_8859_1));
	}
}
