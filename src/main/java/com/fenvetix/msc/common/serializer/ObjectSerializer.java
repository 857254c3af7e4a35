/*
 * Turns any Serializable object into Java serialization bytes, using fresh streams for each call
 * that are closed once the bytes are copied.
 */
package com.fenvetix.msc.common.serializer;

import com.fenvetix.msc.utils.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Map;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Serializer;

public class ObjectSerializer implements Serializer {

	private ByteArrayOutputStream b = null;
	private ObjectOutputStream o = null;

	public void configure(Map configs, boolean isKey) {
	}

	@SuppressWarnings("unchecked")
	public byte[] serialize(String topic, Object data) {
		b = new ByteArrayOutputStream();
		try {
			// The constructor writes the stream header; a value that is not Serializable makes
			// writeObject throw, which is wrapped with the topic name.
			o = new ObjectOutputStream(b);
			o.flush();
			b.flush();
			o.writeObject(data);
			return b.toByteArray();
		} catch (IOException e) {
			throw new SerializationException("can not serialize the message of topic " + topic, e);
		} finally {
			this.close();
		}
	}

	public void close() {
		IOUtils.closeStream(o);
		IOUtils.closeStream(b);
	}
}
