/*
 * Accepts keyed messages for one topic, turns keys and values into bytes, picks a partition, and
 * appends each message to a per-partition Log and MessageQueue. It starts a sender through
 * MessageHandlerManager with that queue and the shared KafkaProducer. init() must run before
 * send(); before that and after close(), send() drops messages and returns false. The partition
 * list is read when the producer is built and refreshed at most every 10 minutes during sends.
 */
package com.fenvetix.msc.client.producer;

import com.fenvetix.msc.common.configs.LogConfigLoader;
import com.fenvetix.msc.common.configs.LogConfigs;
import com.fenvetix.msc.common.exception.IllegalLogStatusException;
import com.fenvetix.msc.common.log.Log;
import com.fenvetix.msc.common.log.LogManager;
import com.fenvetix.msc.common.message.MessageData;
import com.fenvetix.msc.common.partition.DefaultPartitionChooser;
import com.fenvetix.msc.common.partition.PartitionChooser;
import com.fenvetix.msc.common.queue.MessageQueue;
import com.fenvetix.msc.common.queue.MessageQueueManager;
import com.fenvetix.msc.common.sender.MessageHandlerManager;
import com.fenvetix.msc.security.audit.AbstractAudit;
import com.fenvetix.msc.security.audit.LogBackAudit;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FenvetixProducer {
	private static Logger logger = LoggerFactory.getLogger(FenvetixProducer.class);
	/**
	 * Static, so each instance built with the no-argument constructor overwrites the path that
	 * every instance sees.
	 */
	private static String configFile = null;

	private String topic = "";
	private PartitionChooser partChooser = null;
	private KafkaProducer<byte[],byte[]> producer = null;
	private List<PartitionInfo> partitionList = null;
	private Serializer keySerializer = null;
	private Serializer valueSerializer = null;
	private AbstractAudit auditor = null;
	long lastQueryForPartitonsTm = 0;
	
	private LogManager logManager;
	private MessageQueueManager queuemanager;
	private LogConfigs config = LogConfigs.newConfig();
	private MessageHandlerManager msgHanderMan = new MessageHandlerManager();
	/**
	 * Set by init() and cleared by close(); send() refuses messages while it is false.
	 */
	private boolean runningFlag = false;
	
	
	public FenvetixProducer() throws Exception{
		// The mqpconf system property wins; otherwise mqpconf.properties is found on the classpath
		// and getSchemeSpecificPart() strips the URI scheme to leave a path. If that resource is
		// absent too, getResource returns null and construction throws.
		configFile = System.getProperty("mqpconf");

		if (configFile != null && !configFile.isEmpty()) {
			logger.info("Find the configuration in the System.getProperty, file Path property: "
							+ configFile);
		} else {
			logger.info("Could not find the mqpconf.properties within the  System.getProperty");
			configFile = URI.create(getClass().getClassLoader()
					.getResource("mqpconf.properties").toString()).getSchemeSpecificPart();
			logger.info("Find the mqpconf.properties in the classloader resouces ,file Path:"
							+ configFile);
		}
		constructProducer(configFile);
	}
	
	public FenvetixProducer( String configFile ) throws Exception{
		constructProducer( configFile );
	}
	
	public FenvetixProducer( LogConfigs config ) throws Exception{
		constructProducer( config );
	}

	
	private void constructProducer( String configFile ) throws Exception{
		config = LogConfigLoader.loadAsLogconfigs( configFile );
		constructProducer( config );
	}
	
	private void constructProducer( LogConfigs configs ) throws Exception{
		config = configs;
		topic = config.getString( "topic" );
		
		// init audit producer .
		auditor = new LogBackAudit();
		
		queuemanager = new MessageQueueManager( config );
		logManager  = new LogManager( config );
		
		// Serializers are built by class name from the configuration and configured with isKey
		// true for keys and false for values. The KafkaProducer gets byte-array serializers
		// because send() turns objects into bytes before anything is queued.
		keySerializer = config.getConfiguredInstance( "fenvetix.keySerializer", Serializer.class);
		keySerializer.configure(config.getMap(), true);
		
		valueSerializer = config.getConfiguredInstance( "fenvetix.valueSerializer", Serializer.class);
		valueSerializer.configure(config.getMap(), false);
		
		producer = new KafkaProducer<byte[],byte[]>( config.getProperties(), new ByteArraySerializer() , new ByteArraySerializer() );
		// Reads the topic's partitions from the cluster now; init() later rejects a null or empty
		// result.
		partitionList = producer.partitionsFor( topic );
		
		partChooser = new DefaultPartitionChooser( partitionList , config );
	}
	
	public FenvetixProducer( String topic , Properties kafkaproperties ,LogConfigs configs , Serializer keySerializer , Serializer valueSerializer ) throws Exception{
		this( topic , new LogManager( configs ) ,new  MessageQueueManager( configs ) , 
		 new LogBackAudit() ,
		 kafkaproperties , keySerializer  ,valueSerializer , new DefaultPartitionChooser(configs),  configs);
	}
	
	public FenvetixProducer( String topic , LogConfigs configs , Serializer keySerializer , Serializer valueSerializer ) throws Exception{
		this( topic , new LogManager( configs ) ,new  MessageQueueManager( configs ) , 
		 new LogBackAudit() ,
		 configs.getProperties() , keySerializer  ,valueSerializer , new DefaultPartitionChooser( configs ),  configs);
	}
	
	/**
	 * In this path the chooser gets the partition list only when init() calls partChooser.init, so
	 * init() must run before sending.
	 */
	public FenvetixProducer( String topic , LogManager logManager , MessageQueueManager queuqmanager ,AbstractAudit auditor, Properties kafkaproperties , Serializer keySerializer , Serializer valueSerializer , PartitionChooser partChooser ,LogConfigs config ) {
		this.topic = topic;
		this.auditor = auditor;
		this.queuemanager = queuqmanager;
		this.logManager = logManager;
		this.keySerializer = keySerializer;
		this.valueSerializer = valueSerializer;
		this.config = config;
		
		producer = new KafkaProducer<byte[],byte[]>( kafkaproperties, new ByteArraySerializer() , new ByteArraySerializer() );
		partitionList = producer.partitionsFor( topic );
		this.partChooser = partChooser;
		
	}
	
	
	public void init() throws IOException, IllegalLogStatusException
	{
		// A second init() while running does nothing, so logs, queues and senders are set up once
		// per start.
		if( runningFlag ){
			return;
		}
		
		if( partitionList == null || partitionList.size() <= 0 )
		{
			
			throw new IllegalLogStatusException("not get valid partitons for the topic : " + topic);
		}
		
		lastQueryForPartitonsTm = System.currentTimeMillis();
		
		partChooser.init( partitionList );
		logManager.startup(); 
		
		int numPartitions = partitionList.size();
		// Sets up one log, one queue and one sender for each partition index from 0 to count minus
		// one; for four partitions that is 0, 1, 2 and 3.
		for(int partition =0; partition < numPartitions ; partition++ )
		{
			Log log = logManager.getOrCreateLog(topic, partition);
			MessageQueue queue = queuemanager.getOrCreateMessageQueue( topic , log );
			msgHanderMan.newAndStartSender(queue, config, producer,topic, partition );
		}
		runningFlag = true;
	}
	
	public void checkAssignPartitions() {
		Long currentTime = System.currentTimeMillis();
				
		// 600000 ms is 10 minutes. The timestamp moves before the query, so a failing or empty
		// lookup is not retried until the next window.
		if (currentTime - lastQueryForPartitonsTm > 600000) { // every 10 minutes, re-get the partition of the topic
			lastQueryForPartitonsTm = currentTime;
			
			List<PartitionInfo> tmpPartitons = producer.partitionsFor( topic );
			
			int count = partitionList.size();
			// Only a change in partition count replaces the list. For example, going from 4 to 6
			// partitions re-initialises the chooser, while a result of the same size, or null or
			// empty, keeps the old list.
			if ( tmpPartitons != null && tmpPartitons.size() > 0 && tmpPartitons.size() != count) {
				partitionList = tmpPartitons;
				partChooser.init(partitionList);
			}
		}
	}
	
	public boolean send( Object key , Object value  )
	{	
		return send( key , value  , -1 );
	}
	
	public boolean send( byte[] key , byte[] value )
	{
		return send( key , value  , -1 );
	}

	public boolean send( Object key ,Object value , int partition ){
		byte[] keybytes = null,valbytes = null;
		// byte[] keys and values pass through unchanged. A null key stays null and is not
		// serialized, while a null value is still handed to the value serializer. A serializer
		// exception is logged and the send returns false.
		boolean flag = (key instanceof byte[]);
		if( !flag ){
			try{
				if( key != null ){
					keybytes  = keySerializer.serialize( topic, key);
				}
			}catch(Exception ex){
				logger.error( "Error occured when serializing message key [" + getShowKey(key) +"]" , ex );
				return false;
			}
		}else{
			keybytes = (byte[])key;
		}
		
		flag = (value instanceof byte[]);
		if (!flag) {
			try {
				valbytes = valueSerializer.serialize(topic, value);
			} catch (Exception ex) {
				logger.error("Error occured when serializing message value ["
						+ (value != null ? value.toString() : null) + "] ,key [" 
						+ getShowKey(key) + "]", ex);
				return false;
			}
		} else {
			valbytes = (byte[])value;
		}
		
		return send(keybytes, valbytes, partition);
	}
	
	public boolean send( byte[] key ,byte[] value  , int partition  )
	{
		// The null-value check runs before the running check, so a null value is rejected even
		// when the producer is stopped.
		if( !checkMessage( key , value )){
			return false;
		}

		if( !runningFlag )
		{
			logger.warn( "Message sending api has been closed or not initialized,discard message: key {} value {}." , 
					getShowKey(key) , new String(value) );
			return false;
		}

		try 
		{
			// check assigned partitions
			checkAssignPartitions();

			// if the specified partition is invalide, just calculate it according to the key.
			if( !checkIsValidPartition( partition ))
			{
				// Covers a partition that is negative or not below the current count; with 4
				// partitions, a request for 4 goes to the chooser.
				partition = calPartitionForTopic( key );
			}
			
			if (partition < 0) {
				partition = 0;
				logger.warn("not get the target partition, now using the first partiton[0] of topic: " + topic);
			}
			// A true result only means the message was appended to the partition's log and then to
			// its queue; this method makes no Kafka call itself.
			MessageData data = new MessageData( key , value );
			// Log, queue and sender lookups run on every send, not only in init(), so a partition
			// index added by a refresh is handled on its first message.
			Log log = logManager.getOrCreateLog(topic, partition);
			MessageQueue queue = queuemanager.getOrCreateMessageQueue( topic , log );
			// if not init it as well.
			msgHanderMan.newAndStartSender(queue, config , producer , topic , partition );
			// 2 . append to the log
			log.append( data );
			// 3. append to the message queue
			queue.append( data );
		
		} catch (IllegalLogStatusException e) {
			logger.error("fatal error happend, the log status is invalid. Mesage key["+getShowKey(key)+"]" , e );
			return false;
		}catch (Exception e) {
			logger.error("fatal error happend when sending message, key["+getShowKey(key)+"]" , e );
			return false;
		}
		return true;
	}
	
	private boolean checkMessage( Object key , Object value ){
		if( value == null ){
			logger.warn("Message is invalid, key["+ getShowKey(key) +"] value is null !" );
			return false;
		}
		
		return true;
	}
	
	private String getShowKey(Object key){
		String showKey = "";
		// Byte keys are shown as text in the platform default charset, and a null key shows as an
		// empty string.
		if ( key instanceof byte[] ){
			showKey = new String( (byte[])key );
		}else if( key != null){
			showKey = key.toString();
		}
		return showKey;
	}
	
	public boolean checkIsValidPartition(int part){
		if(part < 0){
			return false;
		}else if( partitionList == null || partitionList.size() <= 0 ){
			return false;
		}
		
		int numPartitions = partitionList.size();
		if( part >= numPartitions ){
			return false;
		}
		return true;
	}
	
	public int calPartitionForTopic( byte[] key )
	{
		return partChooser.choosePart( key );
	}
	
	public List<PartitionInfo> getAllPartitions(){
		checkAssignPartitions();
		// Returns a copy, so callers cannot change the list the producer uses.
		return new ArrayList<PartitionInfo>( partitionList );
	}
	
	public LogConfigs getProducerConfig(){
		return config;
	}

	public MessageQueueManager getQueueqmanager() {
		return queuemanager;
	}


	public LogManager getLogManager() {
		return logManager;
	}


	public synchronized void close(){
		if(!runningFlag) return;
		
		long closeStartTm = System.currentTimeMillis();
		logger.info("Starting closing producer, time: " + closeStartTm);
		
		// Senders are stopped before the queues and logs they were started with are closed; keep
		// that order when adding steps.
		msgHanderMan.shutdown();
		queuemanager.close();
		logManager.close();
		
		if( partChooser != null){
			partChooser.close();
		}
		
		long closeEndTm = System.currentTimeMillis();
		logger.info("Producer closed at time: " + closeEndTm + " , total used time: " + (closeEndTm - closeStartTm));
		
		// runningFlag is cleared only after everything is closed, and close() is synchronized, so
		// concurrent calls do the shutdown once.
		runningFlag = false;
	}
}
