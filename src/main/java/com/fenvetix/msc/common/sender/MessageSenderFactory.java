/*
 * Picks the sender type from three boolean config flags, each false when missing. With evn.product
 * true a real MessageSender is built. Otherwise MockSenderFetchAndCommit is chosen only when
 * mockfectchAndCommit alone is set; every other case, such as both mock flags true or neither,
 * gives MockSenderNoFetch.
 */
package com.fenvetix.msc.common.sender;

import com.fenvetix.msc.common.configs.LogConfigs;
import com.fenvetix.msc.common.queue.MessageReader;

import org.apache.kafka.clients.producer.Producer;

public class MessageSenderFactory {
	public static final String MOCKFECTCH_AND_COMMIT = "mockfectchAndCommit";
	public static final String MOCKNOFECTCH = "mocknofectch";
	public static final String EVN_PRODUCT = "evn.product";

	public static MessageSender createSender(LogConfigs configs,
			MessageReader reader, Producer<byte[], byte[]> prodcer,
			String topic, int partition) {
		boolean isproduct = configs.getBoolean(EVN_PRODUCT, false);
		if (isproduct) {
			return new MessageSender(reader, prodcer, topic, partition);
		} else {
			boolean mocknofecth = configs.getBoolean(MOCKNOFECTCH, false);
			boolean mockfecthAndCommit = configs.getBoolean(MOCKFECTCH_AND_COMMIT, false);
			if (mocknofecth &&  !mockfecthAndCommit) {
				return new MockSenderNoFetch(reader, prodcer, topic, partition);
			} else if (mockfecthAndCommit && !mocknofecth) {
				return new MockSenderFetchAndCommit(reader, prodcer, topic,
						partition);
			} else { // 缺省，无数据采集
				return new MockSenderNoFetch(reader, prodcer, topic, partition);
			}
		}
	}

}
