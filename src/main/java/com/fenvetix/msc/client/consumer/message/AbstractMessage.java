/*
 * Takes one Kafka consumer record and copies its topic, key bytes, value bytes, offset and
 * partition into plain serializable fields. This lets the record be passed on without the
 * MessageAndMetadata. The getters return the stored fields as they are.
 */
package com.fenvetix.msc.client.consumer.message;

import java.io.Serializable;

import kafka.message.MessageAndMetadata;

public class AbstractMessage  implements Serializable {
	
	private static final long serialVersionUID = -48339458840453192L;
	
	protected long timestamps = 0;
	protected byte[] key  = null;
	protected byte[] messageValue = null;
	protected String topic = null;
	protected long offset = 0;
	protected int partitionNum = 0;
	
	public AbstractMessage(MessageAndMetadata<byte[], byte[]> messageAndMetaData) {
		// Holds the local wall-clock time in milliseconds when this object was built, not any time
		// carried by the record.
		timestamps = System.currentTimeMillis();
		this.topic = messageAndMetaData.topic();
		this.key = messageAndMetaData.key();
		this.messageValue = messageAndMetaData.message();
		this.offset = messageAndMetaData.offset();
		this.partitionNum = messageAndMetaData.partition();
	}
	
	public long getTimestamps() {
		return timestamps;
	}


	public byte[] getKey() {
		return key;
	}

	public byte[] getMessage() {
		return messageValue;
	}

	public String getTopic() {
		return topic;
	}
	
	public long getOffset() {
		return offset;
	}
	
	public int getPartition() {
		return partitionNum;
	}
	
	public String toString() {
		return "";
	}
	
}
