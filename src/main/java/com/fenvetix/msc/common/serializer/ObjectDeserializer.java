package com.fenvetix.msc.common.serializer;

import com.fenvetix.msc.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Map;

import org.apache.kafka.common.serialization.Deserializer;

public class ObjectDeserializer implements Deserializer{

	public void configure(Map configs, boolean isKey) {
		
	}

	public Object deserialize(String topic, byte[] data) {
	    ByteArrayInputStream b = new ByteArrayInputStream(data);
	    ObjectInputStream o = null;
        try {
            o = new ObjectInputStream(b);            
           return o.readObject();
        } catch (Exception e) {
        	close();
            e.printStackTrace();
        } finally{
        	 IOUtils.closeStream(o);
        	 IOUtils.closeStream(b);
        }
        return null;
	}

	public void close() {
	}

}
