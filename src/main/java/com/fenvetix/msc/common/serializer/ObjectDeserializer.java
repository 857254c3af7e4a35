/*
 * Reads Java-serialized messages, letting through only classes matched by an ObjectInputFilter
 * pattern; configure may swap the default pattern before any message is read.
 */
package com.fenvetix.msc.common.serializer;

import com.fenvetix.msc.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.Map;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Deserializer;

/*
 * reads only the classes its filter lets through: by default those of java.base; user can set
 * another pattern (the syntax of jdk.serialFilter) by property key: fenvetix.object.deserializer.filter
 * @see fenvetix.object.deserializer.filter=java.base/*;com.example.**;!*
 */
public class ObjectDeserializer implements Deserializer{

	/**
	 * The default accepts classes of the java.base module and rejects every other class.
	 */
	private ObjectInputFilter filter = ObjectInputFilter.Config.createFilter("java.base/*;!*");

	public void configure(Map configs, boolean isKey) {
		Object pattern = configs.get("fenvetix.object.deserializer.filter");
		if (pattern != null) {
			// The value must be a String pattern; anything else fails this cast.
			filter = ObjectInputFilter.Config.createFilter((String) pattern);
		}
	}

	public Object deserialize(String topic, byte[] data) {
	    ByteArrayInputStream b = new ByteArrayInputStream(data);
	    ObjectInputStream o = null;
        try {
            o = new ObjectInputStream(b);            
            // Set right after the stream opens, since the filter cannot be changed once reading
            // starts.
            o.setObjectInputFilter(filter);
           // A rejected class, or an empty array that lacks the stream header, ends in the catch
           // and is rethrown with the topic name.
           return o.readObject();
        } catch (Exception e) {
        	close();
            throw new SerializationException("can not deserialize the message of topic " + topic, e);
        } finally{
        	 IOUtils.closeStream(o);
        	 IOUtils.closeStream(b);
        }
	}

	public void close() {
	}

}
