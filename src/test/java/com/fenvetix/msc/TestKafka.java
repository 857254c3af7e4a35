package com.fenvetix.msc;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kafka.api.FetchRequestBuilder;
import kafka.javaapi.FetchResponse;
import kafka.javaapi.consumer.SimpleConsumer;
import kafka.message.MessageAndOffset;
import kafka.server.KafkaConfig;
import kafka.server.KafkaServerStartable;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * ZooKeeper and one Kafka 0.8.2.2 broker in this JVM on 127.0.0.1, started once for all test
 * classes and stopped when the JVM ends. Topics are created on first use with two partitions.
 */
public class TestKafka {
	public static String zkConnect;
	public static String brokerList;
	private static int brokerPort;
	private static KafkaServerStartable broker;
	private static KafkaProducer<byte[], byte[]> producer;

	public static synchronized void start() throws Exception {
		if (broker != null) {
			return;
		}
		File dir = Files.createTempDirectory("msc-kafka").toFile();
		ZooKeeperServer zk = new ZooKeeperServer(new File(dir, "zk"), new File(dir, "zk"), 2000);
		final ServerCnxnFactory zkFactory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
		zkFactory.startup(zk);
		zkConnect = "127.0.0.1:" + zkFactory.getLocalPort();
		try (ServerSocket socket = new ServerSocket(0)) {
			brokerPort = socket.getLocalPort();
		}
		brokerList = "127.0.0.1:" + brokerPort;
		Properties props = new Properties();
		props.put("broker.id", "0");
		props.put("host.name", "127.0.0.1");
		props.put("port", String.valueOf(brokerPort));
		props.put("log.dir", new File(dir, "kafka").getPath());
		props.put("zookeeper.connect", zkConnect);
		props.put("num.partitions", "2");
		broker = new KafkaServerStartable(new KafkaConfig(props));
		broker.startup();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				broker.shutdown();
				zkFactory.shutdown();
			}
		});
	}

	/** Settings of a consumer group that reads from the start and notices a stop within 500 ms. */
	public static Properties consumerProps(String topics, String groupId, File localDataPath) {
		Properties props = new Properties();
		props.put("topics", topics);
		props.put("zookeeper.connect", zkConnect);
		props.put("group.id", groupId);
		props.put("auto.offset.reset", "smallest");
		props.put("consumer.timeout.ms", "500");
		props.put("local.data.path", localDataPath.getPath());
		return props;
	}

	/** Sends one message straight through a Kafka producer, waiting for the ack. */
	public static void produce(String topic, String key, String value) throws Exception {
		synchronized (TestKafka.class) {
			if (producer == null) {
				Properties props = new Properties();
				props.put("bootstrap.servers", brokerList);
				producer = new KafkaProducer<byte[], byte[]>(props, new ByteArraySerializer(), new ByteArraySerializer());
			}
		}
		producer.send(new ProducerRecord<byte[], byte[]>(topic, key.getBytes(), value.getBytes())).get();
	}

	/**
	 * Reads a partition from offset 0 until it holds at least count messages or 30 s pass. Each
	 * message is given as "key=value", the key as null when it has none.
	 */
	public static List<String> fetch(String topic, int partition, int count) throws Exception {
		List<String> found = new ArrayList<String>();
		SimpleConsumer consumer = new SimpleConsumer("127.0.0.1", brokerPort, 10000, 1024 * 1024, "test");
		try {
			long end = System.currentTimeMillis() + 30000;
			while (found.size() < count && System.currentTimeMillis() < end) {
				Thread.sleep(200);
				found.clear();
				FetchResponse response = consumer.fetch(new FetchRequestBuilder().clientId("test")
						.addFetch(topic, partition, 0L, 1024 * 1024).build());
				for (MessageAndOffset mo : response.messageSet(topic, partition)) {
					found.add(text(mo.message().key()) + "=" + text(mo.message().payload()));
				}
			}
		} finally {
			consumer.close();
		}
		return found;
	}

	public static byte[] bytes(ByteBuffer buffer) {
		byte[] bytes = new byte[buffer.remaining()];
		buffer.duplicate().get(bytes);
		return bytes;
	}

	private static String text(ByteBuffer buffer) {
		return buffer == null ? null : new String(bytes(buffer));
	}
}
