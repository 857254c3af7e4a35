/*
 * Builds LogSegment objects from either file of a segment pair, or from a partition and segment
 * number. Given one file, it swaps the .log and .data suffixes to find the other file in the same
 * directory. Given numbers, it creates both files, writes default status data, then constructs the
 * segment, which loads that status back. Overloads without a strategy use
 * DefaultLogSegmentDeleteStrategy.
 */
package com.fenvetix.msc.common.log;

import com.fenvetix.msc.utils.FileUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogSegmentFactory {
	
	private static final Logger logger=LoggerFactory.getLogger(LogSegmentFactory.class);
	
	public static final String LogDataFileSuffix=".data";
	public static final String LogStatusFileSuffix=".log";
	/**
	 * path could be data file or the status file
	 *
	 */
	
	public static LogSegment creatLogSegment(Path path,LogSegmentDeleteStrategy deletestratgy) throws IOException{

		String fileName= path.getFileName().toString();
		// Lowercasing affects only the suffix check, so 3-17.LOG counts as a status file while the
		// original path is passed on; names with neither suffix return null.
		fileName = fileName.toLowerCase();
		if(fileName.endsWith(LogStatusFileSuffix)){
			return creatLogSegmentUsingLogStatusFile(path,deletestratgy);
		}else if(fileName.endsWith(LogDataFileSuffix)){
			return creatLogSegmentUsingLogDataFile(path,deletestratgy);
		}else{
			return null;
		}
	}
	
	
	
	/**
	 * Pairs 3-17.log with 3-17.data in the same directory; neither file is checked here, but the
	 * LogSegment constructor throws if either one is missing.
	 */
	public static LogSegment creatLogSegmentUsingLogStatusFile(Path logPath,LogSegmentDeleteStrategy deletestratgy) throws IOException{
		String fileName= logPath.getFileName().toString();
		int suffixIndex=fileName.length()-LogStatusFileSuffix.length();
		String fileNameWithoutSuffix=fileName.substring(0, suffixIndex);
		String dataFileName = fileNameWithoutSuffix+LogDataFileSuffix;
		
		Path dataFilePath=Paths.get(logPath.getParent().toString(),dataFileName);
		return new LogSegment(logPath,dataFilePath,deletestratgy);
	}
	
	/**
	 * @param path
	 * @param deletestratgy
	 * @return
	 * @throws IOException 
	 */
	public static LogSegment creatLogSegmentUsingLogDataFile(Path path,LogSegmentDeleteStrategy deletestratgy) throws IOException {
		String fileName= path.getFileName().toString();
		int suffixIndex=fileName.length()-LogDataFileSuffix.length();
		String fileNameWithoutSuffix=fileName.substring(0, suffixIndex);
		String logFileName = fileNameWithoutSuffix+LogStatusFileSuffix;
		
		Path logFilePath=Paths.get(path.getParent().toString(),logFileName);
		return new LogSegment(logFilePath,path,deletestratgy);
	}
	
	/**
	 * The default status must be written before the segment is constructed, because the
	 * constructor loads the status file and fails if it is missing. A fresh LogSegmentStatusData
	 * means every offset starts at its LogConfigs default.
	 */
	public static LogSegment createLogSegmentUsingSegAndPartition(int partition,Long segNo,Path logBaseDir,LogSegmentDeleteStrategy deletestratgy) throws UnsupportedEncodingException ,IOException{
		String dataFileName= newDataFileName(partition, segNo);
		Path dataFilePath=Paths.get(logBaseDir.toString(),dataFileName);
		
		String logStatusFileName= newLogStatusFileName(partition, segNo);
		Path logFilePath=Paths.get(logBaseDir.toString(), logStatusFileName);
		
		FileUtils.newFile(dataFilePath);
		FileUtils.newFile(logFilePath);

		LogSegmentStatusData segmentStatusData = new LogSegmentStatusData();
		LogSegment.newAndInitLogSegment(segmentStatusData, logFilePath);
		
		return new LogSegment(logFilePath,dataFilePath,deletestratgy);
	}
	
	/**
	 * Partition 3 and segment 17 give 3-17.data, and newLogStatusFileName gives 3-17.log;
	 * LogSegment parses that same pattern back into its numbers.
	 */
	public static String newDataFileName(int partition,Long segNo) {
		return "" + partition + "-" + segNo + LogDataFileSuffix;
	}
	
	public static String newLogStatusFileName(int partition,Long segNo) {
		return "" + partition + "-" + segNo + LogStatusFileSuffix;
	}
	
	
	public static LogSegment creatLogSegmentUsingLogStatusFile(Path logStatusPath) throws IOException {
		return creatLogSegmentUsingLogStatusFile(logStatusPath,new DefaultLogSegmentDeleteStrategy());
	}

	public static LogSegment creatLogSegmentUsingLogDataFile(Path logDataPath) throws IOException {
		return creatLogSegmentUsingLogDataFile(logDataPath,new DefaultLogSegmentDeleteStrategy());
	}
	
}
