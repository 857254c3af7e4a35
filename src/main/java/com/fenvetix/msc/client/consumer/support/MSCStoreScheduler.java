/*
 * Runs a background loop that wakes every 200 ms and walks a shared map of topic to MSCDataQueue.
 * Each non-empty queue is handed to a new MessageSerializable, built from the local data path and
 * the topic, to write its messages to disk. The loop runs until shutdown() clears runningTag. It
 * then sets exitFlag, which callers poll through isExitFlag() to learn that run() has returned.
 */
package com.fenvetix.msc.client.consumer.support;

import com.fenvetix.msc.serialize.MessageSerializable;
import com.fenvetix.msc.utils.MSCDataQueue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This scheduler is responsible for store fail record to local disk file.
 * 
 */
public class MSCStoreScheduler implements Runnable {
	private static final Logger logger = LoggerFactory.getLogger(MSCStoreScheduler.class);
	private Map<String, MSCDataQueue> queueMap = null;
	private String localDataPath = null;
	/**
	 * Both flags are volatile because shutdown() and isExitFlag() are called from threads other
	 * than the one inside run().
	 */
	private volatile boolean runningTag = true;
	private volatile boolean exitFlag = false;
	
	public MSCStoreScheduler( Map<String, MSCDataQueue> mscDataQueueMap, String dataPath ) {
		this.queueMap = mscDataQueueMap;
		if (dataPath != null) {
			this.localDataPath = dataPath;
		}
	}

	@Override
	public void run() {
		logger.info("scheduler thread is starting...");
		
		// An interrupt during the sleep is only logged, and the loop carries on until runningTag
		// is false.
		while (runningTag) {
			try {
				MSCDataQueue dataQueue = null;
				String topic = null;
				Iterator<Map.Entry<String, MSCDataQueue>> it = queueMap.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, MSCDataQueue> entry = it.next();
					topic = entry.getKey();
					dataQueue = entry.getValue();
					if (!dataQueue.isEmpty()) {
						logger.debug("DataQueue is not empty, the size is:" + dataQueue.getQueueSize());
						try {
							MessageSerializable messageWrite = new MessageSerializable(this.localDataPath, topic);
							messageWrite.writeMessages(dataQueue);
						} catch ( FileNotFoundException e ) {
							logger.error( "local file can not found, can not found after create" ,e);
						} catch (IOException e) {
							logger.error("can not create the file error, please check the directory you supply, "
									+ "or the file name, or ObjectOutputStream Object create error", e);
						}
					}
				}

			} catch (  Exception e ) {
				// Any other failure ends only the current pass over the map; the next pass starts
				// after the sleep.
				logger.error("exception(MSCScheduler) : "  ,e);
			}

			try {
				Thread.sleep( 200 );
			} catch (InterruptedException e) {
				logger.warn("scheduler thread interrupted");
			}
		}
		exitFlag = true;
	}
	
	/**
	 * Judge whether the scheduler exit.
	 * 
	 */
	public boolean isExitFlag() {
		return exitFlag;
	}

	/**
	 * Shutdown the scheduler.
	 * 
	 */
	public void shutdown() {
		runningTag = false;
	}
}
