/*
 * Picks the partition for each record. With partition_choose_by_time set, a PartitionChosenHis
 * rolls through partitions by day or by interval; its state is loaded from partition.his under
 * file_store_path/topic at construction and rewritten after each roll and on close. Otherwise, or
 * when that pick is outside the list, a murmur2 hash of the key is used, or a round-robin counter
 * for null keys. init must supply a non-null list before choosePart runs.
 */
package com.fenvetix.msc.common.partition;

import com.fenvetix.msc.common.configs.LogConfigs;
import com.fenvetix.msc.utils.FileUtils;
import com.fenvetix.msc.utils.NumberUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.utils.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultPartitionChooser implements PartitionChooser {
	
	private static Logger logger = LoggerFactory.getLogger(DefaultPartitionChooser.class);
	
	private LogConfigs config = null;
	
	private String topic = "";
	
	private List<PartitionInfo> partitions = null;
	
	private boolean chooseByTime = false;
	
	private PartitionChosenHis chosenByTimeHis=null;
	
	private final static String PARTITION_HIS_FILE =  "partition.his";
	
	private Path partitionHisFile = null;
	
	/**
	 * Starts at a random value; once it wraps past Integer.MAX_VALUE it turns negative, which
	 * toPositive absorbs.
	 */
	private final AtomicInteger counter = new AtomicInteger(new Random().nextInt());
	
	public DefaultPartitionChooser(LogConfigs config) throws IOException {
		this(null, config);
	}
	
	public DefaultPartitionChooser(List<PartitionInfo> parts, LogConfigs config) throws IOException {
		this.config = config;
		this.topic = config.getString("topic");
		this.chooseByTime = config.getBoolean("partition_choose_by_time", false);
		
		// The history must exist before init, because init hands it the partition count.
		if(this.chooseByTime) {
			this.chosenByTimeHis = new PartitionChosenHis(this);
			loadPartitionHisFromFile();
		}
		this.init(parts);
	}
	
	@Override
	public void init(List<PartitionInfo> parts) {
		this.partitions = parts;
		// An empty list is ignored by setNumPartitons, which keeps the previous count, 1 by
		// default.
		if(this.chooseByTime && parts != null ) {
			this.chosenByTimeHis.setNumPartitons(parts.size());
		}
	}
	
	private void loadPartitionHisFromFile() throws IOException {
		String logParentDir =  config.getString("file_store_path");
		partitionHisFile = Paths.get(logParentDir + "/" + topic, PARTITION_HIS_FILE);
		FileUtils.newFile(partitionHisFile);
		Properties props = FileUtils.loadAsProperties(partitionHisFile);
		if(props.size() == 0) {
			logger.info("Nothing existed in the file " + PARTITION_HIS_FILE + " of the " + partitionHisFile.toString()  );
			return;
		}
		logger.info("There is already info in the " + PARTITION_HIS_FILE + " file of the " + partitionHisFile.toString() 
		          + ", Content:\n" + props );
		// Missing keys fall back to 0 and -1, which the setters ignore, so the first time-based
		// pick rolls at once.
		long usedDayTimestamp = NumberUtils.toLong(props.get("lastUsedDayTimestamp"), 0L);
		this.chosenByTimeHis.setLastUsedDayTimestamp(usedDayTimestamp);
		
		int usedPartition = NumberUtils.toInteger(props.get("currentUsedPartition"), -1);
		this.chosenByTimeHis.setCurrentUsedPartition(usedPartition);
	}
	 
	// Clears the sign bit so the value can be used as a modulo operand
    private static int toPositive(int number) {
        // Integer.MIN_VALUE maps to 0 and -1 maps to 2147483647, whereas
        // Math.abs(Integer.MIN_VALUE) stays negative.
        return number & 0x7fffffff;
    }
    
    private int choosePartByTime() {
		return this.chosenByTimeHis.takePartitionByTime();
	}
    
	@Override
	public int choosePart(byte[] key) {
		int partition = 0;
		int numPartitions = this.partitions.size();
		if(this.chooseByTime) {
			partition = choosePartByTime();
			// A stale pick, such as a restored partition 5 after the list shrank to 3 entries,
			// falls through to the key-based rules.
			if(partition>=0 && partition<numPartitions) {
				return partition;
			}
		}
		
		/** 下面是kafka默认的规则，数据分配的分区不一定严格连续，在由于我们的system分区很多，不一定都用的上，
		 *  所以用 上面time方式，按时间主动切换分区，这样每个分区的文件数据段基本保证连续
		 */
		if (key == null) {
		    int nextValue = counter.getAndIncrement();
		    List<PartitionInfo> totalPartitions = this.partitions;
		    int totalSize = totalPartitions.size();
		    if (totalSize > 0) {
		        //避免系统分区过多浪费，用totalSize，但实现不了严格连续
		        int part = toPositive(nextValue) % totalSize;
		        partition = totalPartitions.get(part).partition();
		    } else {
		        // no partitions are available, give a non-available partition 
		        partition = toPositive(nextValue) % numPartitions;
		    }
		} else {
			// Equal keys always land on the same partition.
			partition = toPositive(Utils.murmur2(key)) % numPartitions;
		}
		return partition;
	}
	
	public PartitionChosenHis getChosenHis() {
		return chosenByTimeHis;
	}
	
	/**
	 * Does nothing unless time-based choice is on; I/O errors are printed, not rethrown.
	 */
	public void flushHisMetaData() {
		if(chooseByTime) {
			try {
				byte[] bytes = chosenByTimeHis.toBytes();
				if(bytes != null) {
					logger.debug("new partition chosen info \n[" + new String(bytes) + "] , to be written into the " + PARTITION_HIS_FILE + " file"  );
					FileUtils.newFile(this.partitionHisFile);
					Files.write(this.partitionHisFile, bytes );
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void close() {
		logger.debug("closing , flush partiton information [{}]", this.chooseByTime);
		flushHisMetaData();
	}

	public LogConfigs getConfig() {
		return config;
	}
}
