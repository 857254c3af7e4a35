package com.fenvetix.msc.client.consumer.support;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import kafka.javaapi.consumer.ConsumerConnector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The acknowledge processing of offset with kafka.
 */
public class ConsumerAck {

	private static final Logger logger = LoggerFactory.getLogger(ConsumerAck.class);

	private static final int COMMIT_INTERVAL_DEF = 5 * 1000;
	/**
	 * Static, so the ConsumerAck built most recently with the property sets the interval for every
	 * instance.
	 */
	private static int commitIntervalMs = COMMIT_INTERVAL_DEF;
	private long lastCommitTime = System.currentTimeMillis();
	private ConsumerConnector connector = null;

	public static final int PUSH = 1;
	public static final int POP = 0;
	
	private Integer fillObject = new Integer(PUSH);
	
	/**
	 * Maps a thread to fillObject while it holds a message and to null once it is done. Offsets
	 * are committed only when no entry is non-null. Threads never seen here count as done.
	 */
	private Map<Integer, Object> inProcessMessages = Collections.synchronizedMap(new HashMap<Integer, Object>());
	private volatile boolean runningFlag = true;
	
	public ConsumerAck(ConsumerConnector conn, Properties props) {
		
		if (props != null){
			String usrCommitInterval = props.getProperty("user.commit.interval.time");
			if (usrCommitInterval != null) {
				try {
					commitIntervalMs = Integer.parseInt(usrCommitInterval);
				} catch (NumberFormatException e) {
					logger.warn("user submit para: user.commit.interval.time format error, use default value");
				}
				// A value under 1500 ms falls back to the 5000 ms default. A value that fails to
				// parse leaves the interval as it was.
				if (commitIntervalMs < 1500) {
					commitIntervalMs = COMMIT_INTERVAL_DEF;
				}
				logger.info("update the commit offset interval :" + commitIntervalMs);
			} else {
				logger.info("user did not supply para user.commit.interval.time, use default value : "
						+ commitIntervalMs);
			}
		}

		this.connector = conn;
	
	}

	public boolean begin(Integer threadNo) {
		return _process(PUSH, threadNo);
	}

	/**
	 * @param threadNo  Consumer thread id
	 * @return true if the consumer offset was committed, false otherwise
	 */
	public boolean commit(Integer threadNo) {
		// The thread is marked done before the interval check, so it counts as done even when this
		// call returns early.
		inProcessMessages.put(threadNo, null);
		
		long elapsedTime = System.currentTimeMillis() - lastCommitTime;
		
		if (elapsedTime < commitIntervalMs) {
			return false;
		}
		
		return _process(POP, threadNo);
	}
	
	private synchronized boolean _process(int flag, Integer threadNo) {
		
		if ( PUSH == flag ) {
			inProcessMessages.put(threadNo, fillObject);
			return true;
		} else if (POP == flag) {
			// Runs under the lock, so begin() callers block while this waits for idle threads.
			return checkAndCommitOffset(false);
		}
		
		return true;
	}

	/**
	 * Check whether or not to commit offset 
	 * 
	 * @param isForceCommit Force to commit consumer offset when the value set to true, false otherwise
	 * @return boolean
	 */
	public boolean checkAndCommitOffset(boolean isForceCommit) {
		try {
			boolean commitFlag = isForceCommit;
			long elapsedTime = System.currentTimeMillis() - lastCommitTime;
			if (!commitFlag && elapsedTime >= commitIntervalMs) {
				// the time elapsed from last commit is too long.
				if (elapsedTime >= 2 * commitIntervalMs) {
					while (runningFlag && !checkIsNeedCommit()) {
						Thread.sleep(100);
					}
				}
				commitFlag = true;
			}
			if (commitFlag) {
				// Even a forced commit is skipped, returning false, while any thread still holds a
				// message.
				if (checkIsNeedCommit()) {
					connector.commitOffsets(true);
					lastCommitTime = System.currentTimeMillis();
					logger.debug("=========> Commit consumer offset by every " + commitIntervalMs 
							+ " millseconds, time: " + new Date());
					return true;
				}
			}
		} catch (Exception ex) {
			logger.error("checkAndCommitOffset exception ", ex);
		}
		return false;
	}
	
	/**
	 * Check whether or not to commit offset 
	 * 
	 * @return boolean
	 */
	private boolean checkIsNeedCommit() {
		synchronized (inProcessMessages) {
			Iterator<Integer> ite = inProcessMessages.keySet().iterator();
			Integer threadNo = null;
			while (ite.hasNext()) {
				threadNo = ite.next();
				if (inProcessMessages.get(threadNo) != null) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Stop waiting for the consumer threads to finish their in-process
	 * messages before committing the offset.
	 */
	public void stopWaitAllCompleted() {
		runningFlag = false;
	}

	/**
	 * Stop the client and commit offset by force, finished all jobs and
	 * destroy consumer client.
	 */
	public void commitAndDestroy() {
		this.runningFlag = false;
		
		checkAndCommitOffset(true);
		
		this.inProcessMessages.clear();
		// The map is null afterwards, so this instance must not be used again.
		this.inProcessMessages = null;
	}
}
