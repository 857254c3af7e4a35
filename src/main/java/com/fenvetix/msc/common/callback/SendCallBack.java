/*
 * Adapts the Kafka producer Callback interface to a CallBackHandler by passing both the metadata
 * and the exception, unchanged, to the handler when a send completes.
 */
package com.fenvetix.msc.common.callback;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.RecordMetadata;

public class SendCallBack implements Callback {
    
    private CallBackHandler handler = null;
    
    /**
     * The handler must be non-null, because onCompletion calls it without a check.
     */
    public SendCallBack(CallBackHandler handler){
        this.handler = handler;
    }

    @Override
    public void onCompletion(RecordMetadata metadata, Exception exception) {
        handler.hander(metadata, exception);
    } 
}
