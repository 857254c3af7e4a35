/*
 * Sends three messages through a producer bean, then consumes them with a consumer group whose
 * callback prints each message and counts down a shared latch. The main thread waits on that latch
 * for up to 60 s. It then stops the group before closing the producer and sets the process exit
 * status from whether the wait finished.
 */
import com.fenvetix.msc.client.consumer.FenvetixConsumerGroup;
import com.fenvetix.msc.client.producer.FenvetixProducer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.FileSystemResource;

/**
 * Gets a FenvetixProducer from Spring, sends three messages, and receives them with a
 * FenvetixConsumerGroup. run.sh starts ZooKeeper and Kafka on 127.0.0.1 before, and stops them
 * after.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
		// The XML path is relative to the working directory, so main must be started from the
		// directory that holds example/.
		new XmlBeanDefinitionReader(beans).loadBeanDefinitions(new FileSystemResource("example/beans.xml"));
		FenvetixProducer producer = beans.getBean("producer", FenvetixProducer.class);
		// The producer is initialized here, after the bean is fetched and before any send.
		producer.init();
		producer.send(null, "a message without a key");
		producer.send("user-1", "a message with a key");
		// The third argument picks partition 1 explicitly instead of deriving a partition from the
		// key.
		producer.send("user-2", "a message to partition 1", 1);
		System.out.println("sent 3 messages to topic example");

		// Set to 3, one count per message sent above, so await returns true only after three
		// callback runs.
		CountDownLatch received = new CountDownLatch(3);
		FenvetixConsumerGroup group = new FenvetixConsumerGroup("example", tuple -> {
			// The first message was sent without a key, so getKey() can be null and is checked
			// before building a String.
			String key = tuple.getKey() == null ? null : new String(tuple.getKey());
			System.out.println("received topic=" + tuple.getTopic() + " partition=" + tuple.getPartition()
					+ " offset=" + tuple.getOffset() + " key=" + key + " value=" + new String(tuple.getMessage()));
			received.countDown();
			// Returning true reports the message as handled; the consumer tests show that a false
			// return makes the group call the callback again.
			return true;
		});
		group.startReceive();
		// Returns false if 60 s pass with the count still above zero, which happens when fewer
		// than three messages arrive.
		boolean all = received.await(60, TimeUnit.SECONDS);
		group.destoryConsumerGroup();
		producer.close();
		System.out.println(all ? "all 3 messages received" : "timed out before all messages arrived");
		// The exit status is 0 only when all three messages were received, and 1 otherwise.
		System.exit(all ? 0 : 1);
	}
}
