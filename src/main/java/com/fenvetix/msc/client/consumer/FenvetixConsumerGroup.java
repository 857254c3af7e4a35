/*
 * Builds a Kafka high-level consumer group from properties and runs the caller's MSCCallback on
 * every received message. The properties come from a file, the default loaded by LoadProperty, or
 * a given Properties object. The constructors only check topics, zookeeper.connect and group.id,
 * parse the topics string into a topic-to-thread-count map and create one MSCDataQueue per topic;
 * nothing connects until startReceive. startReceive starts the connector, one MSCConsumer per
 * stream, a MSCStoreScheduler thread and a cleanup task, all sharing one ConsumerAck.
 * destoryConsumerGroup tears these down in a fixed order, and runningFlag keeps start and destroy
 * alternating.
 */
package com.fenvetix.msc.client.consumer;

import com.fenvetix.msc.client.MSCCallback;
import com.fenvetix.msc.client.consumer.support.ConsumerAck;
import com.fenvetix.msc.client.consumer.support.MSCStoreScheduler;
import com.fenvetix.msc.client.consumer.support.OutOfDateFiles;
import com.fenvetix.msc.exception.FilePathNotExistException;
import com.fenvetix.msc.exception.InvalidPropertyParameterException;
import com.fenvetix.msc.exception.NoTopicsException;
import com.fenvetix.msc.exception.OSChaosException;
import com.fenvetix.msc.exception.OverMuchThreadsException;
import com.fenvetix.msc.utils.FileSystem;
import com.fenvetix.msc.utils.LoadProperty;
import com.fenvetix.msc.utils.MSCDataQueue;
import com.fenvetix.msc.utils.OSInfo;
import com.fenvetix.msc.utils.TopicParas;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kafka.consumer.Consumer;
import kafka.consumer.ConsumerConfig;
import kafka.consumer.KafkaStream;
import kafka.javaapi.consumer.ConsumerConnector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 扩展标准的分组KafkaConsumer，实现消息队列客户端功能，由一套多线程消息接收、消息处理、回调处理机制组成。
 * <p>用法：</br>1、在项目中实现消息处理回调接口MSCCallback的doAction函数</br>
 * 2、准备consumer配置文件或配置参数<br/>
 * 3、参照接口说明创建消费对象并启动</br>
 * 
 */
public class FenvetixConsumerGroup {
	private static final Logger logger = LoggerFactory.getLogger(FenvetixConsumerGroup.class);
	private static final String SHUTDOWN_HOOK_KEY = "shutdown.hook";

	/**
	 * Created lazily by initConsumer and set back to null on destroy, so each start after a
	 * destroy gets a new connector.
	 */
	private ConsumerConnector consumer = null;
	/**
	 * Fixed pool with one thread per requested stream; a new pool is created on every start.
	 */
	private ExecutorService executor_Consumer = null;
	/**
	 * Single-thread schedule that runs OutOfDateFiles over the local cache folder.
	 */
	private ScheduledExecutorService executor_Remove = null;
	private Properties props = null;
	private String topicsString;
	/**
	 * Drains the per-topic queues to files under the local path; it runs on its own thread, not on
	 * either pool.
	 */
	private MSCStoreScheduler scheduler = null;
	private MSCCallback callInterface = null;
	/**
	 * One instance shared by every MSCConsumer of a start, which address it by their thread
	 * numbers; flushed by commitAndDestroy on destroy.
	 */
	private ConsumerAck consumerAck = null;
	/**
	 * Topic name to number of consumer threads, parsed from the topics property; never empty once
	 * construction succeeds.
	 */
	private Map<String, Integer> topicMap = null;
	/**
	 * Shared between the MSCConsumers, which fill it when retries fail, and the scheduler, which
	 * empties it.
	 */
	private Map<String, MSCDataQueue> mscDataQueueMap = null;
	private Set<MSCConsumer> mscConsumerSet = null;
	/**
	 * Kept so the hook is added to the Runtime at most once per group.
	 */
	private Thread shutdownHook = null;

	/**
	 * Computed once when the class loads and passed to FileSystem.createFilePath for every path
	 * built here.
	 */
	public static final String OSTYPE = OSInfo.getOSType();
	// 记录客户端线程运行标记
	public boolean runningFlag = false;

	/**
	 * 构造函数</br>使用默认配置文件生成consumer property
	 * 
	 * @param callbackInterface
	 *            , 必须，消息回调方法
	 * @throws NoTopicsException
	 * @throws IOException
	 * @throws InvalidPropertyParameterException
	 * @throws OSChaosException
	 * 
	 */
	public FenvetixConsumerGroup(MSCCallback callbackInterface)
			throws InvalidPropertyParameterException, IOException,
			NoTopicsException, OSChaosException {
		// The cast selects the String constructor; a bare null would match both the String and the
		// Properties overloads and not compile.
		this((String) null, callbackInterface);
	}

	/**
	 * 构造函数</br>使用给定配置文件生成consumer property
	 * 
	 * @param filePath
	 *            配置文件路径
	 * @param callbackInterface
	 *            ，必须，消息回调方法
	 * @throws NoTopicsException
	 * @throws IOException
	 * @throws InvalidPropertyParameterException
	 * @throws OSChaosException
	 * 
	 */
	public FenvetixConsumerGroup(String filePath, MSCCallback callbackInterface)
			throws InvalidPropertyParameterException, IOException,
			NoTopicsException, OSChaosException {

		LoadProperty propertyHandler = new LoadProperty(filePath);
		props = propertyHandler.getProperty();
		constructConsumer(props, callbackInterface);
	}

	/**
	 * 构造函数</br>使用给定配置创建consumer
	 * 
	 * @param properties
	 * @param callbackInterface
	 * @throws InvalidPropertyParameterException
	 * @throws NoTopicsException
	 * 
	 */
	public FenvetixConsumerGroup(Properties properties,
			MSCCallback callbackInterface)
			throws InvalidPropertyParameterException, NoTopicsException {
		constructConsumer(properties, callbackInterface);
	}

	/**
	 * 初始化consumer</br>验证并生成topicMap,mscDataQueueMap供其他对象使用
	 * 
	 * @param properties
	 * @param callbackInterface
	 * @throws InvalidPropertyParameterException
	 * @throws NoTopicsException
	 */
	private void constructConsumer(Properties properties,
			MSCCallback callbackInterface)
			throws InvalidPropertyParameterException, NoTopicsException {

		// Both fields are set before validation because validateParameters reads props.
		this.props = properties;
		this.callInterface = callbackInterface;

		// Validation comes before parsing, so a missing topics property raises
		// InvalidPropertyParameterException instead of passing null to TopicParas.
		validateParameters();

		topicsString = this.props.getProperty("topics");

		generateTopicMap(topicsString);

		generateMSCDataQueueMap();
	}

	/**
	 * 生成由topic-threadNumbers构成的集合
	 * 
	 * @param topicsString
	 *            topic格式化字符串
	 * @throws NoTopicsException
	 */
	private void generateTopicMap(String topicsString) throws NoTopicsException {
		TopicParas topicAndThreadNums = new TopicParas(topicsString);
		topicMap = topicAndThreadNums.generateTopicMap();
		// A topics string that parses to no entries is rejected here, so startReceive always has
		// at least one topic.
		if (topicMap.size() == 0) {
			throw new NoTopicsException("No topics exception");
		}
	}

	/**
	 * 封装各个topic的对应的缓存队列对象
	 */
	private void generateMSCDataQueueMap() {
		mscDataQueueMap = new HashMap<String, MSCDataQueue>();
		Iterator<Map.Entry<String, Integer>> it = topicMap.entrySet().iterator();
		Map.Entry<String, Integer> entry = null;
		while (it.hasNext()) {
			entry = it.next();
			// A topic with a null name gets no queue; its consumers later receive a null queue,
			// and FenvetixMSCCall then skips local caching.
			if (entry.getKey() != null) {
				mscDataQueueMap.put(entry.getKey(), new MSCDataQueue());
				logger.debug("create queue : key = " + entry.getKey());
			} else
				logger.warn("there is a topic name error, please check the properties you gave...");
		}
	}

	/**
	 * 检查必需的配置参数
	 * 
	 * @throws InvalidPropertyParameterException
	 */
	private void validateParameters() throws InvalidPropertyParameterException {
		// 必须的topics参数检查
		if (props.getProperty("topics") == null) {
			logger.warn("the topics property is necessary");
			throw new InvalidPropertyParameterException("topics");
		}
		// 必须的zookeeper.connect参数检查
		if (props.getProperty("zookeeper.connect") == null) {
			logger.warn("the zookeeper.connect property is necessary");
			throw new InvalidPropertyParameterException("zookeeper.connect");
		}
		// 必须的group.id参数检查
		if (props.getProperty("group.id") == null) {
			logger.warn("the group.id property is necessary");
			throw new InvalidPropertyParameterException("group.id");
		}
	}

	/**
	 * 根据配置讯息创建MQ consumer客户端
	 */
	private void initConsumer() {
		if (consumer == null) {
			consumer = Consumer
					.createJavaConsumerConnector(createConsumerConfig());
			logger.info("initConsumer: create consumer object");
		}
	}

	/**
	 * 生成kafka原生consumer参数
	 * 
	 * @return kafka.consumer.ConsumerConfig
	 */
	private ConsumerConfig createConsumerConfig() {
		return new ConsumerConfig(props);
	}

	/**
	 * 将消息缓存到本地时需要验证、构建正确的操作系统环境的文件路径
	 * 
	 * @param localPath
	 *            文件缓存路径
	 * @return
	 * @throws OSChaosException
	 * @throws FilePathNotExistException
	 */
	private String validateLocalFilePath(String localPath)
			throws FilePathNotExistException, OSChaosException {
		String pathWithSubFolder = null;
		if (localPath == null) {
			logger.warn("you did not supply local data dir, we use the default ClassPath");
			// Without local.data.path the root of this class loader's classpath is used as the
			// cache base; a classpath of jars alone has no such folder.
			URL classPathRoot = this.getClass().getClassLoader().getResource("");
			if (classPathRoot == null) {
				throw new FilePathNotExistException("no classpath folder, set local.data.path");
			}
			// Turns a URL such as file:/opt/app/classes/ into /opt/app/classes/, with percent
			// escapes such as %20 decoded back to spaces.
			String tmpLocalPath = URI.create(classPathRoot.toString()).getSchemeSpecificPart();
			pathWithSubFolder = FileSystem.createFilePath(tmpLocalPath, OSTYPE);
		} else {
			pathWithSubFolder = FileSystem.createFilePath(localPath, OSTYPE);
		}
		return pathWithSubFolder;
	}

	/**
	 * 创建消费对象，开始消息处理
	 * 
	 * @throws OSChaosException
	 * @throws FilePathNotExistException
	 * 
	 */
	public void startReceive() throws OverMuchThreadsException,
			FilePathNotExistException, OSChaosException {
		// A second start while running only logs; it neither throws nor creates more threads.
		if (runningFlag) {
			logger.warn("MQ client has been opened, you have try to open it before close it, please be careful");
			return;
		}
		// The local path is checked before the connector exists, so a failed check leaves no
		// connector with streams behind.
		String localPath = validateLocalFilePath(props
				.getProperty("local.data.path"));
		initConsumer();
		Map<String, Integer> topicCountMap = new HashMap<String, Integer>();
		Set<String> topicSet = topicMap.keySet();
		logger.debug("topic set is:" + topicSet.toString());

		String tmpTopic = null;
		int threadNum = 0;
		int threadCount = 0;

		// Thread counts are summed across topics; for example, counts of 3 and 2 give threadCount
		// 5.
		for (Iterator<String> it = topicSet.iterator(); it.hasNext();) {
			tmpTopic = it.next();
			threadNum = topicMap.get(tmpTopic);
			threadCount += threadNum;
			topicCountMap.put(tmpTopic, threadNum);
		}
		// description 消息处理线程数量最大设置为200 ．
		if (threadCount < 1 || threadCount > 200) {
			throw new OverMuchThreadsException();
		}

		// Kafka returns, for each topic, the number of streams asked for in topicCountMap; each
		// stream becomes one consumer task.
		Map<String, List<KafkaStream<byte[], byte[]>>> consumerMap = consumer
				.createMessageStreams(topicCountMap);

		// Started before any consumer, so the queues already have a reader when the first failed
		// message is put.
		scheduler = new MSCStoreScheduler(this.mscDataQueueMap, localPath);
		new Thread(scheduler).start();

		// Sized to the total, so every stream gets its own pool thread and no stream waits for
		// another.
		executor_Consumer = Executors.newFixedThreadPool(threadCount);
		logger.info("Create consumer thread pool with threads:" + threadCount);

		int threadNumber = 0;
		MSCConsumer mscConsumer = null;
		List<KafkaStream<byte[], byte[]>> streams = null;
		String topic = null;
		mscConsumerSet = new HashSet<MSCConsumer>();
		// Built after the connector so it can commit through it, and before any MSCConsumer runs,
		// since their loops call begin and commit on it.
		consumerAck = new ConsumerAck(consumer, props);

		for (Iterator<String> it = topicSet.iterator(); it.hasNext();) {
			topic = it.next();
			streams = consumerMap.get(topic);

			// threadNumber keeps counting across topics: topics with 3 and 2 threads get numbers 0
			// to 4, which are unique keys for the shared ConsumerAck.
			for (KafkaStream<byte[], byte[]> stream : streams) {
				mscConsumer = new MSCConsumer(stream, threadNumber,
						mscDataQueueMap.get(topic));
				// The callback and the ack are set before submit because run uses both from the
				// first message on.
				mscConsumer.setCallFunc(callInterface);
				mscConsumer.setConsumerAck(consumerAck);
				mscConsumerSet.add(mscConsumer);
				executor_Consumer.submit(mscConsumer);
				threadNumber++;
			}
		}

		executor_Remove = Executors.newScheduledThreadPool(1);			
		// First run one hour after start, then every 12 hours; the Thread object is used only as a
		// Runnable and is never started itself.
		executor_Remove.scheduleAtFixedRate(new Thread(new OutOfDateFiles(new File(
				localPath), props)), 1, 12, TimeUnit.HOURS);
		logger.info("start a thread periodically clean the out of date files");
		
		// The hook is registered only when shutdown.hook is exactly "true", and once for this
		// group: it serves every later start too.
		if ("true".equals(props.getProperty(SHUTDOWN_HOOK_KEY)) && shutdownHook == null) {
			shutdownHook = new Thread() {
				public void run() {
					destoryConsumerGroup();
					if (logger.isWarnEnabled()) {
						logger.warn("------>>>msc shutdown through shutdown hook");
					}
				}
			};
			Runtime.getRuntime().addShutdownHook(shutdownHook);
		}
		// Set only after everything has started; an exception earlier leaves it false, so
		// destoryConsumerGroup would return at once.
		runningFlag = true;
	}

	/**
	 * 设置消息处理线程的停止标记
	 */
	private void setMSCConsumerStopFlags() {
		if (mscConsumerSet != null) {
			Iterator<MSCConsumer> it = mscConsumerSet.iterator();
			while (it.hasNext()) {
				it.next().setStopFlag();
			}
			mscConsumerSet.clear();
			mscConsumerSet = null;
		}
	}

	/**
	 * 停止MQ消息处理机制</br>结束并等待消息处理线程</br>结束并等待消息暂存线程</br>结束并等待消息文件清理线程
	 */
	public void destoryConsumerGroup() {
		// This guard also reduces a shutdown hook that fires after an explicit destroy to a
		// warning.
		if (!runningFlag) {
			logger.warn("MQ client has been closed, you have try to close the client again!");
			return;
		}
		long closeStartTm = System.currentTimeMillis();
		logger.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>> Starting destory ConsumerGroup, time: "
				+ closeStartTm);
		// Consumers are flagged first so their loops and retries end before the pool is shut down;
		// this call also waits on ConsumerAck for each consumer and discards the set.
		setMSCConsumerStopFlags();
		try {
			if (executor_Consumer != null) {
				if (!executor_Consumer.isShutdown()) {
					executor_Consumer.shutdown();
				}
				// Waits up to 15 seconds; on timeout the remaining threads keep running and
				// teardown continues anyway.
				if (!executor_Consumer.awaitTermination(15 * 1000,
						TimeUnit.MILLISECONDS)) {
					logger.warn("Time out waiting for consumer threads to shut down, exiting uncleanly");
				} else {
					logger.info("consume message thread pool is shutdown");
				}
			}
			executor_Consumer = null;

		} catch (InterruptedException e) {
			logger.warn("Interrupted during shutdown, exiting uncleanly");
		}

		// Called after the consumer threads have been stopped and waited on, and before the
		// connector it commits through is shut down.
		consumerAck.commitAndDestroy();

		if (scheduler != null) {
			scheduler.shutdown();
			// Polls the scheduler's exit flag every 50 ms for at most 100 rounds, about 5 seconds;
			// interrupts during the sleep are ignored.
			int loop = 100;
			while (loop-- > 0) {
				if (!scheduler.isExitFlag()) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
				} else
					break;
			}
			// Because of the post-decrement, an exit seen at the first check logs 50, and a full
			// timeout leaves loop at -1 and logs 5050.
			logger.info("Write message thread is shutdown after waiting "
					+ (100 - loop) * 50 + " milliseconds");
			scheduler = null;
		}
		// The connector is shut down only after the offsets and the scheduler are done.
		if (consumer != null) {
			consumer.shutdown();
			logger.info("consumer object is shudown");
		}
		consumer = null;
		try {
			if (executor_Remove != null) {
				if (!executor_Remove.isShutdown()) {
					executor_Remove.shutdown();
				}
				// Cleanup gets 2 seconds; a run still in progress may continue after this returns.
				if (!executor_Remove.awaitTermination(2 * 1000,
						TimeUnit.MILLISECONDS)) {
					logger.error("Time out waiting for remove out of files threads to shut down, exiting uncleanly");
				} else {
					logger.info("Remove log file thread pool is shutdown");
				}
			}

			executor_Remove = null;
		} catch (InterruptedException e) {
			logger.warn("Interrupted during shutdown, exiting uncleanly");
		}
		long closeEndTm = System.currentTimeMillis();
		logger.info("@@@@@@@@@@@@@@@@@@@@@@@@@@@@ DestoryConsumerGroup at time: "
				+ closeEndTm + " , total used time: "
				+ (closeEndTm - closeStartTm));
		// Cleared last, so startReceive is refused until the whole teardown has finished.
		runningFlag = false;
	}
}
