/*
 * Writes Java objects as Avro binary by reflection, as a Kafka Serializer. configure resolves the
 * class from the key or value property and derives its schema once. Each serialize call builds a
 * writer from that schema and opens a new byte buffer and encoder held in fields. It then writes
 * and flushes, copies the bytes out and closes the buffer.
 */
package com.fenvetix.msc.common.serializer;

import com.fenvetix.msc.utils.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.reflect.ReflectData;
import org.apache.avro.reflect.ReflectDatumWriter;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.serialization.Serializer;

/*
 * define serializer class for object type
 * user can set it by property key: fenvetix.avro.keySerializer.clazType or fenvetix.avro.valueSerializer.clazType
 * @see keySerializer=java.lang.String(class name) or keySerializer=java.lang.String.class
 */
public class AvroSerializer implements Serializer {

	private Type type = null;
	private ByteArrayOutputStream out = null;
	private BinaryEncoder encoder = null;
	private Schema schema = null;

	public void configure(Map configs, boolean isKey) {
		if (isKey) {
			type = getTypeFromConfig(configs,
					"fenvetix.avro.keySerializer.clazType");
		} else {
			type = getTypeFromConfig(configs,
					"fenvetix.avro.valueSerializer.clazType");
		}
		// The schema comes from the configured class, not from the objects passed later, so data
		// must match that class's shape.
		schema = ReflectData.get().getSchema(type);
	}

	private Class<?> getTypeFromConfig(Map configs, String property) {
		Class<?> clazzType = null;
		Object clazzObject = configs.get(property);
		if (clazzObject instanceof String) {
			String className = (String) clazzObject;
			try {
				clazzType = Class.forName(className);
			} catch (ClassNotFoundException e) {
				throw new ConfigException(property, className, "class not found");
			}
		} else if (clazzObject instanceof Class) {
			clazzType = (Class) clazzObject;
		}
		return clazzType;
	}

	@SuppressWarnings("unchecked")
	public byte[] serialize(String topic, Object data) {
		DatumWriter writer = new ReflectDatumWriter(schema);
		byte[] serializedBytes = null;
		try {
			openEncoder();
			writer.write(data, encoder);
			// The binary encoder buffers internally; without this flush the byte array would miss
			// the tail of the record.
			encoder.flush();
			serializedBytes = out.toByteArray();
			out.flush();
		} catch (IOException e) {
			// On an IOException the trace is printed and the method returns null instead of bytes.
			e.printStackTrace();
		} finally {
			this.close();
		}
		return serializedBytes;
	}

	private void openEncoder() {
		out = new ByteArrayOutputStream();
		encoder = EncoderFactory.get().binaryEncoder(out, null);
	}

	public void close() {
		IOUtils.closeStream(out);
	}
}
