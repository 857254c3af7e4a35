package com.fenvetix.msc.client.consumer.message;

import kafka.message.MessageAndMetadata;

/**
 * Default message tuple class that consumer client received, which have more 
 * informations for user, such as topic, offset and so on. 
 */
public class MessageTuple extends AbstractMessage{
	
	private static final long serialVersionUID = 6737039197033626666L;

	/**
	 * Adds no state of its own. Every field comes from AbstractMessage.
	 */
	public MessageTuple(MessageAndMetadata<byte[], byte[]> message) {
		super(message);
	}
}
