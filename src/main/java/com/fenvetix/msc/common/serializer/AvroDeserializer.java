/*
 * Turns Avro binary bytes back into Java objects by reflection, as a Kafka Deserializer. configure
 * resolves the target class from the key or value property, derives its schema and builds one
 * reader. deserialize then reads each message into a new instance of that class, so configure must
 * run first.
 */
package com.fenvetix.msc.common.serializer;

import com.fenvetix.msc.utils.Utils;

import java.lang.reflect.Type;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.Decoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.reflect.ReflectData;
import org.apache.avro.reflect.ReflectDatumReader;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Deserializer;

/*
 * define serializer class for object type
 * user can set it by property key: fenvetix.avro.keySerializer.clazType or fenvetix.avro.valueSerializer.clazType
 * @see keySerializer=java.lang.String(class name) or keySerializer=java.lang.String.class
 */
public class AvroDeserializer implements Deserializer {

	private Type type = null;
	private Class clazzType = null;
	private Schema schema = null;
	private DatumReader reader = null;

	/**
	 * Uses the same property names as the serializer, so one setting can drive both sides.
	 */
	public void configure(Map configs, boolean isKey) {
		if (isKey) {
			clazzType = getTypeFromConfig(configs,
					"fenvetix.avro.keySerializer.clazType");
			type = clazzType;
		} else {
			clazzType = getTypeFromConfig(configs,
					"fenvetix.avro.valueSerializer.clazType");
			type = clazzType;
		}
		schema = ReflectData.get().getSchema(type);
		reader = new ReflectDatumReader(schema);
	}

	/**
	 * A String is loaded with Class.forName, and an unknown name raises ConfigException; a Class
	 * is used as is; an absent or other value gives null.
	 */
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

	public Object deserialize(String topic, byte[] data) {
		Object o = null;
		Decoder decoder = DecoderFactory.get().binaryDecoder(data, null);
		try {
			o = Utils.newInstance(clazzType);
			// The new instance is passed as the object for the reader to reuse; any exception is
			// wrapped with the topic name.
			o = reader.read(o, decoder);
		} catch (Exception e) {
			throw new SerializationException("can not deserialize the message of topic " + topic, e);
		}
		return o;

	}

	public void close() {
	}
}
