/*
 * Defines the callback contract that receives a Kafka send result.
 */
package com.fenvetix.msc.common.callback;

import org.apache.kafka.clients.producer.RecordMetadata;

public abstract class CallBackHandler {
    
    public abstract void hander(RecordMetadata metadata,Exception exception); 
}
