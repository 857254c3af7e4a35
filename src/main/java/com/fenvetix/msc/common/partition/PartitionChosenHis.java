/*
 * Holds the time-based partition state: the partition in use and when it was taken.
 * takePartitionByTime rolls cyclically to the next partition once the calendar day changes, which
 * is the default, or once partition_choose_change_interval milliseconds pass. After a roll it may
 * append a line to partition.trace and has the owning DefaultPartitionChooser persist toBytes into
 * partition.his. An unlocked check is repeated inside synchronized(this), so concurrent callers
 * make one roll per due time.
 */
package com.fenvetix.msc.common.partition;

import com.fenvetix.msc.common.configs.LogConfigs;
import com.fenvetix.msc.utils.FileUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.PartitionInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartitionChosenHis {
	
	private static Logger logger = LoggerFactory.getLogger(PartitionChosenHis.class);

	/**
	 * SimpleDateFormat is not thread-safe: dayFormat is guarded by its own lock in
	 * getDayTimestamp, and dayHisFormat is used only inside the synchronized(this) block.
	 */
	private SimpleDateFormat dayFormat = new SimpleDateFormat ("yyyy-MM-dd");
	private SimpleDateFormat dayHisFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
	
	private final static String PARTITION_TRACE_FILE = "partition.trace";
	private Path traceFilePath = null;
	
	private DefaultPartitionChooser partitionChooser = null;
	
	private boolean isChangePartitionByDay = true;
	/**
	 * Per instance, so each topic keeps its own interval.
	 */
	private long patitionChangeInterval = LogConfigs.PARTITION_CHOOSE_CHANGEINTERVAL_DEFAUL;
	
	private int numPartitons = 1;
	
	/**
	 * 0 and -1 mean never used; either one makes isChangePartitionTime return true, forcing a roll
	 * on the first pick.
	 */
	private long  lastUsedDayTimestamp = 0L;
	private int currentUsedPartition = -1;
	
	public PartitionChosenHis(DefaultPartitionChooser pc) {
		this.partitionChooser  = pc;
		this.isChangePartitionByDay = pc.getConfig().getBoolean("partition_choose_by_day", true);
		if(this.isChangePartitionByDay) {
			logger.info("PartitionChosenHis: The partition strategy is rolling by day");
		} else {
			this.patitionChangeInterval = pc.getConfig().getLong("partition_choose_change_interval", LogConfigs.PARTITION_CHOOSE_CHANGEINTERVAL_DEFAUL );
			logger.info("The partition will roll by every [" + this.patitionChangeInterval + "] millisecond");
		}
	}
	
	public int getNumPartitons() {
		return numPartitons;
	}

	public void setNumPartitons(int numPartitons) {
		if(numPartitons>0) {
			this.numPartitons = numPartitons;
		}
	}

	public long getLastUsedDayTimestamp() {
		return lastUsedDayTimestamp;
	}

	/**
	 * Non-positive values are ignored, so the 0 fallback for a missing history entry does not
	 * overwrite a stored value.
	 */
	public void setLastUsedDayTimestamp(long lastUsedDayTimestamp) {
		if(lastUsedDayTimestamp > 0L) {
			this.lastUsedDayTimestamp = lastUsedDayTimestamp;
		}
	}

	public int getCurrentUsedPartition() {
		return currentUsedPartition;
	}

	public void setCurrentUsedPartition(int currentUsedPartition) {
		if(currentUsedPartition >= 0) {
			this.currentUsedPartition = currentUsedPartition;
		}
	}
	
	public int takePartitionByTime()  {
		// With one partition, or no count set, the answer is always 0 and no state, trace or file
		// is touched.
		if(numPartitons <= 1 ) {
			return 0;
		} 
		Long currentTime = System.currentTimeMillis();
		// currentTime is read once before the lock; the second check under the lock sees any roll
		// another thread just made and then returns false.
		if(isChangePartitionTime(currentTime, true)) {
			synchronized (this) {
				if(isChangePartitionTime(currentTime, false)) {
					try {
					
						this.currentUsedPartition = nextPartiton();
						
						Date currentDate = new Date(currentTime);  
						if(this.isChangePartitionByDay) {
							// Day mode stores the start of the current day so later checks compare
							// whole days; interval mode stores the exact millisecond.
							this.lastUsedDayTimestamp = getDayTimestamp(currentDate);
						} else {
							this.lastUsedDayTimestamp = currentTime;
						}
						
						// Day rolls are always traced, interval rolls only when debug logging is
						// on. Each line is the roll time, then " ==> ", then the new partition.
						if(logger.isDebugEnabled() || this.isChangePartitionByDay) {
							String outLine = dayHisFormat.format(currentDate) + " ==> " + this.currentUsedPartition;
							logTraceUsedPartiton(outLine);
						}
						
						// Persists the new state after every roll; any exception in this block is
						// printed and swallowed.
						partitionChooser.flushHisMetaData();
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return this.currentUsedPartition;
	}
	
	/**
	 * Example with 3 partitions: 0 gives 1, 2 wraps to 0, and the never-used -1 also gives 0.
	 */
	private int nextPartiton() {
		int nextPartition = 0;
		if(this.currentUsedPartition >=0 && this.numPartitons > 1 ) {
			nextPartition = this.currentUsedPartition + 1;
			if(nextPartition >= this.numPartitons) {
				nextPartition = 0;
			}
		}
		return nextPartition;
	}
	
	/**
	 * The boolean only controls the debug log line: the unlocked check passes true, the locked
	 * recheck passes false.
	 */
	private boolean isChangePartitionTime(Long currentTime, boolean isDebugEnabled) {
		boolean changeFlag = false;
		Long lastUsedDayTime = this.lastUsedDayTimestamp;
		Long thresholdInterval = this.patitionChangeInterval;
		if(this.currentUsedPartition<0 || this.lastUsedDayTimestamp <=0 ) //第一次
		{
			changeFlag = true;
		} else {
			if(this.isChangePartitionByDay) {
				try {
					Date date = new Date(this.lastUsedDayTimestamp);
					lastUsedDayTime = getDayTimestamp(date);
					currentTime = getDayTimestamp(new Date(currentTime)); 
					// Both values are now start-of-day millis, so the same day differs by 0 and
					// any later day by millions, which makes a threshold of 1 mean the day
					// changed.
					thresholdInterval = 1L ; //注意一般这里一定是天数差
					if(currentTime < lastUsedDayTime) {
						//这里可能是测试中改变了时间重新测试时时间出现倒流情况，需要把历史天数倒流以确保下次符合正常流程的推进
						logger.info("isChangePartitionTime[by day], need modify the lastUsedDayTime : currentTime[{}] lastUsedDayTime[{}]" 
						            , currentTime, lastUsedDayTime);
						// Setting the last day to currentTime - 1 makes compareTime return true,
						// so the roll stores today and normal progress resumes.
						lastUsedDayTime = currentTime - thresholdInterval;
					}
					
				} catch (Exception e) {
					logger.error("isChangePartitionTime,  exception: ", e);
					return true;
				}
			}
			// Interval example: with last 1000000 and interval 10000, a roll is due from 1010000
			// on.
			changeFlag = compareTime(currentTime, lastUsedDayTime, thresholdInterval );
		}
		
		if(isDebugEnabled) {
			logger.debug("isChangePartitionTime: by day[{}], changeFlag[{}], currentTime[{}] lastUsedDayTime[{}] thresholdInterval[{}]"
					, this.isChangePartitionByDay, changeFlag, currentTime, lastUsedDayTime, thresholdInterval);
		}
		return changeFlag;
	}
	
	private boolean compareTime(Long currentTime , Long lastUsedTime, Long thresholdInterval) {
		return currentTime - lastUsedTime >= thresholdInterval;
	}
	
	/**
	 * Formatting to yyyy-MM-dd and parsing back drops the time of day, giving midnight in the
	 * default time zone.
	 */
	private long getDayTimestamp(Date currentDate) throws ParseException {
		// the check before the lock in takePartitionByTime comes here too, so the format is locked
		synchronized (dayFormat) {
			String currentDay = dayFormat.format(currentDate);
			currentDate = dayFormat.parse(currentDay);
			return currentDate.getTime();
		}
	}

	private void logTraceUsedPartiton(String info) {
		try {
			LogConfigs config = this.partitionChooser.getConfig();
			// The path is built once, in the same file_store_path/topic directory as
			// partition.his.
			if(this.traceFilePath == null) {
				String logParentDir =  config.getString("file_store_path");
				String topic = config.getString("topic");
				traceFilePath = Paths.get(logParentDir + "/" + topic, PARTITION_TRACE_FILE);
			    
			}
			// Files.write with APPEND alone fails when the file is absent, so the file is ensured
			// first; if that fails, the line is dropped.
			if(!forceMakingTraceFile()) {
				return ;
			}
			info += "\r\n";
			Files.write(traceFilePath, info.getBytes(), StandardOpenOption.APPEND);
			
		} catch (IOException e) {
			logger.error("fail to write partition history trace info [" + info + "] to {}" , PARTITION_TRACE_FILE);
			e.printStackTrace();
		}
	}
	
	private boolean forceMakingTraceFile() {
		try {
			FileUtils.newFile(traceFilePath);
			return true;
		} catch (IOException e) {
			logger.error("fail to create the partition history trace info file:" + PARTITION_TRACE_FILE + " in Path" + traceFilePath);
			e.printStackTrace();
		}
		return false;
	}
	
	public byte[] toBytes() throws UnsupportedEncodingException {
		StringBuilder parthisTemp = new StringBuilder();
		try {
			// Each field is written as key=value followed by \n\r; loadPartitionHisFromFile reads
			// back only lastUsedDayTimestamp and currentUsedPartition, so the other fields are
			// only informational.
			parthisTemp.append("isChangePartitionByDay="         ).append("" + this.isChangePartitionByDay       ).append("\n\r");
			parthisTemp.append("patitionChangeInterval="         ).append("" + this.patitionChangeInterval       ).append("\n\r");
			parthisTemp.append("numPartitons="         ).append("" + this.numPartitons       ).append("\n\r");
			parthisTemp.append("lastUsedDayTimestamp=" ).append("" + this.lastUsedDayTimestamp).append("\n\r");
			parthisTemp.append("currentUsedPartition=" ).append("" + this.currentUsedPartition).append("\n\r");
			parthisTemp.append("lastUsedDay="          ).append("" + new Date(this.lastUsedDayTimestamp)).append("\n\r");
			parthisTemp.append("update.time="          ).append("" + new Date() ).append("\n\r");
			return parthisTemp.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("UnsupportedEncodingException occured when invoking PartitionChosenHis.toBytes(), version info: " + parthisTemp.toString(), e);
			throw e;
		}
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		String topic = "topic1";
		Map<String, Object>propertiesMap = new HashMap<String, Object>();
		propertiesMap.put("partition_choose_by_time", true);
		propertiesMap.put("partition_choose_by_day", false);
		propertiesMap.put("partition_choose_change_interval", "10000");
		propertiesMap.put("file_store_path", "D:\\soa\\MQSendData\\");
		propertiesMap.put("topic", topic);
		LogConfigs config = new LogConfigs(propertiesMap );
		List<PartitionInfo> parts = new ArrayList<PartitionInfo>();
		parts.add(new PartitionInfo(topic, 0, null, null, null));
		parts.add(new PartitionInfo(topic, 1, null, null, null));
		parts.add(new PartitionInfo(topic, 2, null, null, null));
		DefaultPartitionChooser chooser = new DefaultPartitionChooser(parts, config);
		// With a 10000 ms interval and one call per second, the partition rolls about every ten
		// calls, cycling 0, 1, 2, and the key hash is never used.
		for(int i=0; i<10000000; i++) {
			chooser.choosePart("message 1".getBytes());
			Thread.sleep(1000L);
		}
		chooser.close();
		
	}
}
