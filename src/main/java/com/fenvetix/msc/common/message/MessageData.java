package com.fenvetix.msc.common.message;

/**
 * One producer message: its key and value bytes, its line offset in the journal segment, and
 * whether Kafka has acknowledged it.
 */
public class MessageData {
	private byte[] key = null;
	private byte[] value = null;
	private long offset = -1L;
	private volatile boolean sended = false;

	public MessageData(byte[] key, byte[] value) {
		this.key = key;
		this.value = value;
	}

	public byte[] getKey() {
		return key;
	}

	public byte[] getValue() {
		return value;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public void markSended() {
		this.sended = true;
	}

	public boolean isSended() {
		return sended;
	}
}
