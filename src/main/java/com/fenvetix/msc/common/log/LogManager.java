/*
 * Holds every partition log, grouped by topic in a synchronized multimap, under a parent directory
 * read from "file_store_path" with the layout parent/topic/partition. startup() loads each
 * existing topic and partition directory, then schedules a single background task that repeatedly
 * deletes old segments from every log. getOrCreateLog() returns a log already held or builds the
 * directories and files for a new one. close() clears the running flag, stops the cleaner, closes
 * each log and empties the map; a log created after the flag is cleared is removed again at once.
 */
package com.fenvetix.msc.common.log;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.fenvetix.msc.common.configs.LogConfigs;
import com.fenvetix.msc.common.exception.IllegalLogStatusException;
import com.fenvetix.msc.utils.FileUtils;
import com.fenvetix.msc.utils.IOUtils;
import com.fenvetix.msc.utils.Utils;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogManager {
	
	private static final Logger logger = LoggerFactory.getLogger(LogManager.class);
	private final LogConfigs configs;
	private ListMultimap<String, Log> multimap = null;
	/**
	 * Volatile because the cleaner thread and creating threads read it while close() clears it
	 * from another thread.
	 */
	private volatile boolean runningFlag = true;
	/**
	 * One thread, so cleaning passes never overlap.
	 */
	private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

	public LogManager(LogConfigs configs){
		this.configs = configs;
		ListMultimap<String,Log> multimapTmp = ArrayListMultimap.create();
		// The wrapper locks single operations only; iterating any of its views needs a manual lock
		// on the multimap.
		multimap = Multimaps.synchronizedListMultimap(multimapTmp);
	}
	
	public String getLogParentDir(){
		return configs.getString("file_store_path",LogConfigs.LOG_PARENT_DIR_DEFAULT);
	}
	/**
	 * Double-checked lookup: the first check takes no manager lock, and the second runs under this
	 * lock so two callers cannot both create the same partition.
	 */
	public Log getOrCreateLog(String topic,int partition) throws IllegalLogStatusException, IOException {
		Log log = exists(topic,partition);
		if(log!= null){
			logger.debug("The log of topic {} partition {} already exists",topic,partition);
			return log;
		}else{
			synchronized (this) {
				log = exists(topic,partition);
				if(log == null){
					logger.info("create log for topic {} partition {} ",topic,partition);
					log = createNewLog(topic,partition);
				}
			}
		}
		return log;
		
	}
	/**
	 * create log for a givern partition of the topic
	 * @param topic
	 * @param partition
	 * @throws IllegalLogStatusException
	 * @throws IOException
	 */
	private Log createNewLog(String topic, int partition) throws IllegalLogStatusException, IOException {
		// Example: parent "/data", topic "orders" and partition 2 give the directory
		// /data/orders/2.
		Path subTopicDir = Paths.get(getLogParentDir(), topic);
		FileUtils.newDirectories(subTopicDir);
		Path subPartitionDir = Paths.get(subTopicDir.toString(),partition+"");
		FileUtils.newDirectories(subPartitionDir);
		Log.createNewLogFiles(subPartitionDir,topic,partition);
		
		Log log = generateLog(subPartitionDir);
		addLog(topic,log);
		
		// If close() ran meanwhile, the new log is closed and removed again but still returned to
		// the caller.
		if (!runningFlag) removeLog(topic,partition);
		return log;
	}
	
	private Log generateLog(Path partitionDir) throws IllegalLogStatusException, IOException{
		Log log = new Log(partitionDir,configs);
		log.initiate();
		return log;
	}
	
	public Log exists(String topic,int partition){
		// getLog returns the multimap's live list view, not a copy.
		List<Log> logs = getLog(topic);
		// the multimap's views are iterated under its own lock, which its writers take too
		synchronized (multimap) {
			for(Log log : logs){
				if(log.getPartition() == partition){
					return log;
				}
			}
		}
		return null;
	}
	
	public List<Log> getLog(String topic){
		return multimap.get(topic);
	}
	
	private void addLog(String topic,Log log){
		multimap.put(topic, log);
	}
	/**
	 * Closes the matching log before removing it and returns the list's removal result; false when
	 * no log has that partition.
	 */
	public boolean removeLog(String topic,int partition){
		List<Log> logs = getLog(topic);
		for(Log log : logs){
			if(log.getPartition() == partition){
				log.close();
				return logs.remove(log);
			}
		}
		return  false;
	}
	/**
	 * Loading errors propagate before the cleaner is scheduled; both delay values are in seconds.
	 */
	public void startup() throws IOException, IllegalLogStatusException{
		runningFlag = true;
		loadLog();
		executor.scheduleWithFixedDelay(new LogCleaner(), 
				configs.getLong("log_clean_start_delay",LogConfigs.LOG_CLEAN_DELAY_DEFALUT), 
				configs.getLong("log_clean_repeat_period",LogConfigs.LOG_CLEAN_REPEAT_PERIOD_DEFAULT), 
				TimeUnit.SECONDS);
	}
	
	/**
	 * Only directories at the top level are treated as topics; plain files are skipped.
	 */
	public void loadLog() throws IOException, IllegalLogStatusException {
		Path logBaseDir = Paths.get(getLogParentDir());
		DirectoryStream<Path> dirStream = null;
		//iterate for each topic
		String subDirFileName = "";
		try {
			dirStream = Files.newDirectoryStream(logBaseDir);
			Iterator<Path> iterSubDirs = dirStream.iterator();
			while(iterSubDirs.hasNext()){
				Path subDir = iterSubDirs.next();
				if (Files.isDirectory(subDir)) {
					subDirFileName = subDir.getFileName().toString();
					doLoadLog(subDirFileName,subDir);
				}
			}
		} catch (IOException e) {
			logger.error("fatal error happends when load log for topic {}",subDirFileName);
			e.printStackTrace();
			throw e;
		}finally{
			IOUtils.closeStream(dirStream);
		}
		
	}
	
	private void doLoadLog(String topic, Path topicDir)throws IllegalLogStatusException, IOException{
		DirectoryStream<Path> dirStream = null;
		//iterate for each partition
		String subDirFileName = "";
		try {
			dirStream = Files.newDirectoryStream(topicDir);
			Iterator<Path> iterSubDirs = dirStream.iterator();
			while(iterSubDirs.hasNext()){
				Path subDir = iterSubDirs.next();
				if (Files.isDirectory(subDir)) {
					subDirFileName = subDir.getFileName().toString();
					// Partition directory names must be integers; otherwise parseInt throws an
					// unchecked exception that the IOException handler does not catch.
					int partition = Integer.parseInt(subDirFileName);
					// A partition already held is not initiated a second time.
					if(exists(topic,partition) ==null){ //skip partitions whose log is already loaded
						Log log = generateLog(subDir);
						addLog(topic,log);
					}
				}
			}
		} catch (IOException e) {
			logger.error("fatal error happends when load log for partition {}",subDirFileName);
			e.printStackTrace();
			throw e;
		}finally{
			IOUtils.closeStream(dirStream);
		}
	}
	/**
	 * Interrupts the cleaner, waits up to 5 seconds, then drops the executor so a second close()
	 * skips this block.
	 */
	public void close(){
		this.runningFlag = false;
		if(executor != null){
			if(!executor.isShutdown()){
				try{
					executor.shutdownNow();
					if(!executor.awaitTermination(5000, TimeUnit.MILLISECONDS)){
						logger.warn("Time out waiting for clean threads to shut down, exiting uncleanly");
					}else{
						logger.info("clean thread pool is shutdown");
					}
				}catch(InterruptedException e){
					Thread.currentThread().interrupt();
				}
				executor = null;
			}
		}
		// Each log is closed through the multimap's map view before the whole multimap is cleared.
		Set<Map.Entry<String,Collection<Log>>> topicLogsAll = multimap.asMap().entrySet();
		for(Map.Entry<String,Collection<Log>> logsOfTopic : topicLogsAll){
			String topic = logsOfTopic.getKey();
			Collection<Log> logs = logsOfTopic.getValue();
			for(Log log : logs){
				logger.info("closing the log for partition {},topic {}",log.getLogDir(),topic);
				log.close();
			}
			logger.info("have closed all the logs of topic:{}",topic);
		}
		multimap.clear();
		
	}
	public Map<String,Collection<Log>> getTopicLogsMap(){
		return multimap.asMap();
	}
	
	/**
	 * deletes the old segments of every log while the manager is running
	 */
	private void cleanLog(){
		Set<Map.Entry<String,Collection<Log>>> topicLogsAll = multimap.asMap().entrySet();
		// Held for the whole pass, so no log is added or removed while the views are iterated.
		synchronized (multimap) {
			for(Map.Entry<String,Collection<Log>> logsOfTopic : topicLogsAll){
				// Checking the flag between topics and between logs lets close() end a pass early.
				if(!runningFlag) break;
				String topic = logsOfTopic.getKey();
				Collection<Log> logs = logsOfTopic.getValue();
				for(Log log : logs){
					// Errors are caught per log, so one failing log does not stop the cleaning of
					// the rest.
					try{
						if(!runningFlag) break;
						logger.debug("checking for removing old log for partition {},topic {}",log.getLogDir(),topic);
						log.deleteOldSegment();
					}catch(Exception e){
						e.printStackTrace();
						logger.error("error delete old the log for partition {},topic {},details:"+e.getMessage(),log.getLogDir());
					}
				}
			}
		}
	}
	
	private class LogCleaner implements Runnable {
		@Override
		public void run() {
				// Each scheduled run logs the current date and makes one full cleaning pass.
				logger.info("clean log at {}", Utils.getSystemCurrentDate());
				cleanLog();
			
		}
		
	}
}
