/*
 * Default send-result handler that only logs failures at error level, with the exception's stack
 * trace. Successful sends, where the exception is null, are ignored, and the metadata is never
 * read.
 */
package com.fenvetix.msc.common.callback;

import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultCallBackHandler extends CallBackHandler{
    
    private static Logger logger  = LoggerFactory.getLogger(DefaultCallBackHandler.class);
 
    @Override
    public void hander(RecordMetadata metadata, Exception exception) {
        if(exception != null){
            logger.error("Error occured when sending message to server !",exception);
        }
    } 
}
