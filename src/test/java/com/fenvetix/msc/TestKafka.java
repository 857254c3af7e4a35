package com.fenvetix.msc;

import com.fenvetix.msc.common.configs.LogConfigs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import org.apache.kafka.common.serialization.StringSerializer;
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
		File dir = tempDir();
		ZooKeeperServer zk = new ZooKeeperServer(new File(dir, "zk"), new File(dir, "zk"), 2000);
		final ServerCnxnFactory zkFactory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
		zkFactory.startup(zk);
		zkConnect = "127.0.0.1:" + zkFactory.getLocalPort();
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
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

	/**
	 * Settings of a consumer group that reads from the start, notices a stop within 500 ms, and
	 * leaves the offset commits to the group's own ConsumerAck.
	 */
	public static Properties consumerProps(String topics, String groupId, File localDataPath) {
		Properties props = new Properties();
		props.put("topics", topics);
		props.put("zookeeper.connect", zkConnect);
		props.put("group.id", groupId);
		props.put("auto.offset.reset", "smallest");
		props.put("consumer.timeout.ms", "500");
		props.put("auto.commit.enable", "false");
		props.put("local.data.path", localDataPath.getPath());
		return props;
	}

	/** Sends one message straight through a Kafka producer, waiting for the ack. */
	public static void produce(String topic, int partition, String key, String value) throws Exception {
		synchronized (TestKafka.class) {
			if (producer == null) {
				Properties props = new Properties();
				props.put("bootstrap.servers", brokerList);
				producer = new KafkaProducer<byte[], byte[]>(props, new ByteArraySerializer(), new ByteArraySerializer());
			}
		}
		producer.send(new ProducerRecord<byte[], byte[]>(topic, partition, key.getBytes(), value.getBytes())).get();
	}

	/**
	 * Reads both partitions of a topic from offset 0, once and then again until they hold at least
	 * count messages or 30 s pass. Each message is given as "partition:key=value", the key as null
	 * when it has none, its bytes as ISO-8859-1 characters so that they can be got back exactly.
	 */
	public static List<String> fetch(String topic, int count) throws Exception {
		List<String> found = new ArrayList<String>();
		SimpleConsumer consumer = new SimpleConsumer("127.0.0.1", brokerPort, 10000, 1024 * 1024, "test");
		try {
			long end = System.currentTimeMillis() + 30000;
			do {
				Thread.sleep(200);
				found.clear();
				for (int partition = 0; partition < 2; partition++) {
					FetchResponse response = consumer.fetch(new FetchRequestBuilder().clientId("test")
							.addFetch(topic, partition, 0L, 1024 * 1024).build());
					for (MessageAndOffset mo : response.messageSet(topic, partition)) {
						found.add(partition + ":" + text(mo.message().key()) + "=" + text(mo.message().payload()));
					}
				}
			} while (found.size() < count && System.currentTimeMillis() < end);
		} finally {
			consumer.close();
		}
		return found;
	}

	/** Producer settings for a topic, journaled under store, with String keys and values. */
	public static LogConfigs producerConfig(String topic, File store, String... keysAndValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("topic", topic);
		map.put("bootstrap.servers", brokerList);
		map.put("fenvetix.keySerializer", StringSerializer.class.getName());
		map.put("fenvetix.valueSerializer", StringSerializer.class.getName());
		map.put("file_store_path", store.getPath());
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return new LogConfigs(map);
	}

	public static File tempDir() throws IOException {
		return Files.createTempDirectory("msc-test").toFile();
	}

	private static String text(ByteBuffer buffer) {
		if (buffer == null) {
			return null;
		}
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}
}
