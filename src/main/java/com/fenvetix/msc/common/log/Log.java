/*
 * Keeps one partition's log on disk as a map of numbered segments plus a version record that names
 * the current read and write data files. initiate() must run before append or read. It loads the
 * version file and each .log segment file in the directory, then picks the write and read segments
 * from the version's file names. append() encodes each message and writes it to the write segment,
 * rolling to the next segment number when that segment is full and the reader shares it. The
 * reader moves to the write segment once everything in its own segment has been sent. doAction()
 * flushes the version and all segment metadata, and deleteOldSegment() drops the segments that
 * report they may be deleted.
 */
package com.fenvetix.msc.common.log;

import com.fenvetix.msc.common.configs.LogConfigs;
import com.fenvetix.msc.common.exception.IllegalLogStatusException;
import com.fenvetix.msc.common.message.MessageData;
import com.fenvetix.msc.common.queue.DefalutMetaRepository;
import com.fenvetix.msc.common.queue.MetaObservee;
import com.fenvetix.msc.common.queue.MetaRepository;
import com.fenvetix.msc.utils.ByteUtils;
import com.fenvetix.msc.utils.FileUtils;
import com.fenvetix.msc.utils.IOUtils;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Log implements MetaObservee {
	private static Logger logger = LoggerFactory.getLogger(Log.class); 
	/**
	 * Serializes the roll check, the roll and the segment append inside append();
	 * rollReadSegmentByConds and flushMetaData use the object monitor instead.
	 */
	private ReentrantLock lock = new ReentrantLock();
	private Path logDir;
	private LogVersion version = null;
	/**
	 * Segments keyed by segment number; filled by loadSegments and rollWriterForRunningData,
	 * pruned by deleteOldSegment.
	 */
	private ConcurrentHashMap<Long,LogSegment> logSegments = new ConcurrentHashMap<>();
	/**
	 * Volatile so every thread sees the latest segment chosen by a roll.
	 */
	private volatile LogSegment curWriteLogSement = null;
	private volatile LogSegment curReadLogSegment = null;
	private LogConfigs config;
	private LogSegmentDeleteStrategy deletestratgy = null;
	private MetaRepository repo = null;
	
	public Log(Path partitionPath) {
		this(partitionPath,LogConfigs.newConfig());
	}
	
	public Log(Path partitionPath,LogConfigs configs) {
		this(partitionPath,configs,new DefaultLogSegmentDeleteStrategy(configs));
	}
	
	public Log(Path partitionPath,LogConfigs configs,LogSegmentDeleteStrategy deletestratgy){
		this(partitionPath,configs,deletestratgy,new DefalutMetaRepository());
	}
	/**
	 * Registers this log with the repository and hands it to the delete strategy, which then asks
	 * it for the current read segment; nothing is read from disk until initiate().
	 */
	public Log(Path partitionPath,LogConfigs configs,LogSegmentDeleteStrategy deletestratgy,MetaRepository repo) {
		this.logDir = partitionPath;
		this.config = configs;
		this.deletestratgy = deletestratgy;
		this.repo = repo;
		repo.register(this);
		deletestratgy.setLog(this);
	}
	public Path getLogDir() {
		return logDir;
	}
	public int getPartition() {
		// Yields -1 until initiate() has loaded the version, so an uninitiated log never matches a
		// real partition number.
		return version!=null? version.getPartition():-1; 
	}
	/**
	 * Creates the version file, the first data file and its status file, all using the starting
	 * segment number, and points both the read and the write file at that one data file; for
	 * partition 3 the version file is "3.version".
	 */
	public static void createNewLogFiles(Path basedir,String topic,int partition) throws IOException {
		Long startSegmentNo = LogConfigs.LOG_VERSION_CUR_WRITE_SEGMENTNO_DEFAULT;
		String newVersionFileName = String.valueOf(partition) + ".version";
		String newDataFileName = LogSegmentFactory.newDataFileName(partition,startSegmentNo);
		String newStatusFileName = LogSegmentFactory.newLogStatusFileName(partition,startSegmentNo);
		
		Path versionFilePath = FileUtils.newFile(basedir, newVersionFileName);
		FileUtils.newFile(basedir, newDataFileName);
		Path statusFilePath = FileUtils.newFile(basedir, newStatusFileName);
		
		LogVersion version = new LogVersion(versionFilePath);
		version.setCurrent_read_file(newDataFileName);
		version.setCurrent_write_file(newDataFileName);
		version.setCurrent_write_segmentNO(startSegmentNo);
		version.setPartition(partition);
		version.setTopic(topic);
		LogVersion.newAndInitVersion(version);
		
		LogSegmentStatusData segmentStatusData = new LogSegmentStatusData();
		LogSegment.newAndInitLogSegment(segmentStatusData, statusFilePath);
	}

	/**
	 * The version must be loaded first, because both segment lookups derive their segment numbers
	 * from the file names it holds.
	 */
	public void initiate() throws IllegalLogStatusException, IOException {
		version = loadVersion();
		if(version == null){
			throw new IllegalLogStatusException("can not initiate log for "+logDir.toString()+" becase missing version properites in the .version file" );
		}
		//load segments
		loadSegments();
		loadCurrentWriteSegment();
		loadCurrentReadSegment();
	}

	/**
	 * A directory may hold at most one .version file: a second one throws, and none returns null,
	 * which makes initiate() fail.
	 */
	private LogVersion loadVersion() throws IllegalLogStatusException, IOException {
		LogVersion versionTmp = null;
		DirectoryStream<Path> dirStream = null;
		try{
			dirStream = Files.newDirectoryStream(logDir, "*.version");
			Iterator<Path> dirIter = dirStream.iterator();
			while(dirIter.hasNext()){
				Path singleFile = dirIter.next();
				if(versionTmp != null){
					throw new IllegalLogStatusException("can not initiate log for "+logDir.toString()+" with more than one version file !" );
				}
				versionTmp = LogVersion.loadVersion(singleFile);
			}
		}catch(IOException e){
			logger.error("error when load the version info for the "+logDir+" details: "+e.getMessage());
			// The error is logged and rethrown, and the finally block closes the directory stream
			// on both paths.
			throw e;
			
		}finally{
			IOUtils.closeStream(dirStream);
		}
		
		return versionTmp;
	}

	/**
	 * init logSegments
	 */
	private void loadSegments() throws IOException {
		
		DirectoryStream<Path> dirStream = null;
		LogSegment seg = null;
		try{
			dirStream = Files.newDirectoryStream(logDir, "*.log");
			Iterator<Path> dirIter = dirStream.iterator();
			while(dirIter.hasNext()){
				// Each segment gets a back-reference to this log and is stored under its own
				// segment number, so a later file with the same number replaces the earlier entry.
				seg = LogSegmentFactory.creatLogSegment(dirIter.next(), deletestratgy);
				seg.referToLog(this);
				logSegments.put(seg.getSegNo(), seg);
			}
		}catch(IOException e){
			// A listing error stops initiate(), as a log with missing segments can not be used.
			logger.error("error when load the segment info for the "+logDir+" details:"+e.getMessage());
			throw e;
		}finally{
			IOUtils.closeStream(dirStream);
		}
	}
	public ConcurrentHashMap<Long, LogSegment> getLogSegments() {
		return logSegments;
	}
	/**
	 * load current write segment
	 * @throws IOException
	 */
	private void loadCurrentWriteSegment() throws IOException {
		String curWriteFileName = version.getCurrent_write_file();
		PartitionAndSeg partAndSeg = Log.extactSeqAndPartitionFromFileName(curWriteFileName);
		Long currentWriteSegNo = partAndSeg.getSegNo();
		// If no loaded segment has this number, the setter ignores the null and the write segment
		// is left unchanged.
		LogSegment logSementTmp = logSegments.get(currentWriteSegNo);
		setCurrenWriteLogSement(logSementTmp);
		
	}
	/**
	 * load current read segment
	 * @throws IllegalLogStatusException
	 * @throws IOException
	 */
	private void loadCurrentReadSegment() throws IllegalLogStatusException, IOException {
		String curReadFileName = version.getCurrent_read_file();
		PartitionAndSeg partAndSeg = Log.extactSeqAndPartitionFromFileName(curReadFileName);
		Long currentReadSegNo = partAndSeg.getSegNo();
		LogSegment logSementTmp = logSegments.get(currentReadSegNo);
		if(logSementTmp == null){
			throw new IllegalLogStatusException("can not initiate log for "+logDir.toString()+" because the read file "+curReadFileName+" has no segment" );
		}
		//resend from sendoffset , if sendOffset < readOffset
		Long sendOffset = logSementTmp.getSendOffset();
		Long readOffset = logSementTmp.getReadOffset();
		boolean checkReadRollFlag = true;
		if(sendOffset < readOffset){
			logSementTmp.setReadOffset(sendOffset);
			checkReadRollFlag = false;
		}
		setCurrentReadLogSegment(logSementTmp);
		if(checkReadRollFlag){
			rollReadSegmentByConds();
		}
	}

	/**
	 * Drops the last five characters, the length of ".data", then splits on "-": "3-12.data" gives
	 * partition 3 and segment 12; a name without a "-" or with non-numeric parts throws an
	 * unchecked exception.
	 */
	public static PartitionAndSeg extactSeqAndPartitionFromFileName(
			String fileName) {
		int suffixIndex = fileName.length()-".data".length();
		String fileNameWithoutSuffix = fileName.substring(0, suffixIndex);
		String[] partitionAndSeq = fileNameWithoutSuffix.split("-");
		int partitionNo = Integer.parseInt(partitionAndSeq[0]);
		Long seqNo = Long.parseLong(partitionAndSeq[1]);
		PartitionAndSeg partSeg = new PartitionAndSeg();
		partSeg.setPartion(partitionNo);
		partSeg.setSegNo(seqNo);
		return partSeg;
	}
	/**
	 * get this method for reader
	 * @return
	 */
	public LogSegment getCurrentReadLogSegment() {
		return curReadLogSegment;
	}
	
	/**
	 * Does nothing for null or for the segment already current; otherwise it clears the reading
	 * mark on the old segment before marking the new one.
	 */
	private void setCurrentReadLogSegment(LogSegment logSegment) throws IllegalLogStatusException, IOException {
		if(logSegment != null && logSegment != curReadLogSegment){
			if(curReadLogSegment != null){
				//the previous reading segment is no longer read
				curReadLogSegment.markNotReading();
			}
			logSegment.markReading();
			curReadLogSegment = logSegment;
		}
	}
	/**
	 * get this method for log manager to clean for remove 
	 * @return
	 */
	public LogSegment getCurrentWriteLogSement() {
		return curWriteLogSement;
	}
	/**
	 * Same rule as the read setter: a no-op for null or the same segment, otherwise the writing
	 * mark moves from the old segment to the new one.
	 */
	private void setCurrenWriteLogSement(LogSegment logSement) throws IOException {
		if(logSement != null && logSement != curWriteLogSement){
			if(curWriteLogSement != null){
				//the previous writing segment is no longer written
				curWriteLogSement.markNotWriting();
			}
			logSement.markWriting();
			curWriteLogSement = logSement;
		}
	}
	
	/**
	 * Encoding happens before the lock is taken, and the metadata flush happens after it is
	 * released, so only the roll and the segment append are serialized.
	 */
	public void append(MessageData msg) throws IllegalLogStatusException, IOException {
		Long wOffset = -1L;
		try {
			String encodeData = ByteUtils.encode(msg);
			lock.lock();
			if(checkIsNeedWriterRoll()){
				rollWriteFile();
				logger.info("The log has roll new segment "+curWriteLogSement.getSegNo()+" for the current write segment");
			}
			// Records are separated by "\r\n"; the returned value is the offset the segment
			// assigned to this record.
			wOffset = curWriteLogSement.append(encodeData+"\r\n");
			
			lock.unlock();
			//flush the meta-data of the current write segment into disk
			curWriteLogSement.flushMetaData();
		} catch (IOException ex) {
			logger.error("Log append for message[key:"+msg.getKey()+"], offset["+wOffset+"] exception : ",ex);
			throw ex;
		}finally{
			// Releases the lock if an exception left it held, for example from a failed roll.
			if(lock.isHeldByCurrentThread()){
				lock.unlock();
			}
			// wOffset stays -1 unless the segment append returned, so a failed append leaves the
			// message's offset untouched.
			if(wOffset>=0l){
				msg.setOffset(wOffset);
			}
		}
		
	}
	
	public boolean checkIsNeedWriterRoll(){
		// Rolls only when the segment is full, the reader is still on it, and its read offset has
		// moved off the default.
		if(isExceedMaxStoreLine() && isSameSegment()
				&& curWriteLogSement.getReadOffset() != LogConfigs.LOG_STATUS_READOFFSET_DEFAULT.longValue() ){
			return true;
		}
		return false;
	}
	public boolean isExceedMaxStoreLine() {
		long maxlineStore = config.getLong("file_store_maxline");
		// With file_store_maxline 1000, a write offset of 999 gives 1000 >= 1000, so the segment
		// counts as full.
		return (curWriteLogSement.getWriteOffset()+1) >= maxlineStore;
	}
	public LogSegment rollWriteFile() throws IllegalLogStatusException, IOException {
		Long nextWriteSegNo = -1L;
		LogSegment newLogSeg = null;
		try{
			// The next number comes from the version; an existing segment object with that number
			// is reused, otherwise the factory creates new files for it.
			nextWriteSegNo = version.nextWriteSegmentNo();
			if(logSegments.containsKey(nextWriteSegNo)){
				newLogSeg = logSegments.get(nextWriteSegNo);
			}else{
				newLogSeg = LogSegmentFactory.createLogSegmentUsingSegAndPartition(version.getPartition(), nextWriteSegNo, logDir,deletestratgy);
			}
			rollWriterForRunningData(nextWriteSegNo,newLogSeg);
		}catch(IOException e){
			logger.error("rollWriteFile exception for new segno["+nextWriteSegNo+"] files");
			throw e;
		}
		return newLogSeg;
	}
	
	/**
	 * roll write for the running files
	 * @param segNo
	 * @param logSegment
	 * @throws IllegalLogStatusException 
	 * @throws IOException 
	 */
	private void rollWriterForRunningData(Long segNo,LogSegment logSegment) throws IllegalLogStatusException, IOException {
		// The segment goes into the map first, so rollReadSegmentByConds can find it by number.
		logSegments.put(segNo, logSegment);
		setCurrenWriteLogSement(logSegment);
		String current_write_file = LogSegmentFactory.newDataFileName(version.getPartition(), segNo);
		version.setCurrent_write_file(current_write_file);
		
		version.setCurrent_write_segmentNO(segNo);
		// The version is flushed exactly once: inside the read roll if one happens, otherwise
		// here.
		if(!rollReadSegmentByConds()){
			version.flushMetaData();
		}
	}
	/**
	 * 1)readfile !=writefile, 2) sendoffset != default, 3)writeoffset== sendoffset, 
	 * @return
	 */
	public boolean checkIsNeedReaderRoll(){
		boolean checkIsNeedReaderRollFlag = false;
		// Since the reader never passes the writer, a different file means the reader is behind,
		// and an equal write and send offset means its segment is fully sent.
		if(!isSameSegment() && curReadLogSegment.getSendOffset() != LogConfigs.LOG_STATUS_SENDOFFSET_DEFAULT.longValue() 
				&& (curReadLogSegment.getWriteOffset() == curReadLogSegment.getSendOffset())){
			checkIsNeedReaderRollFlag = true;
		}
		if(logger.isDebugEnabled()){
			logger.debug("checkIsNeedReaderRoll :"+checkIsNeedReaderRollFlag+", check file: woffset["+curReadLogSegment.getWriteOffset()+"] soffset["+curReadLogSegment.getSendOffset()+"], log path"+curReadLogSegment.getLogPath());
		}
		return checkIsNeedReaderRollFlag;
	}
	/**
	 * if it is not valid for this roll, readSegment will do nothing
	 * @throws IllegalLogStatusException 
	 * @throws IOException 
	 */
	public synchronized boolean rollReadSegmentByConds() throws IllegalLogStatusException, IOException{
		if(checkIsNeedReaderRoll()){
			String lastReadFile = version.getCurrent_read_file();
			String currentWriteFile = version.getCurrent_write_file();
			PartitionAndSeg partAndSeg = Log.extactSeqAndPartitionFromFileName(currentWriteFile);
			Long nextSegmentNo = partAndSeg.getSegNo();
			LogSegment nextReadSegment= logSegments.get(nextSegmentNo);
			if(nextReadSegment==null){
				throw new IllegalLogStatusException("Roll readSegment by condition , exception : lack of running segment object["+nextSegmentNo+"]");
			}
			setCurrentReadLogSegment(nextReadSegment);
			version.setCurrent_read_file(currentWriteFile);
			
			//use version to flush
			version.flushMetaData();
			logger.info("Reader roll to file("+currentWriteFile+") from last read file :"+lastReadFile);
			return true;
		}
		return false;
		
	}
	
	/**
	 * Returns null when the segment has nothing more or when reading or decoding fails (the
	 * failure is logged); read() itself never rolls to another segment.
	 */
	public MessageData read() {
		try{
			String rawStrings = curReadLogSegment.read();
			if(rawStrings==null){
				return null;
			}
			MessageData data = ByteUtils.decode(rawStrings);
			// The message offset is the segment's read offset taken after the read has advanced
			// it.
			data.setOffset(curReadLogSegment.getReadOffset());
			return data;
		}catch(Exception e){
			logger.error("Error occured when reading message["+curReadLogSegment.getReadOffset()+"] from "+curReadLogSegment.getDataPath().getFileName(),e);
			return null;
		}
	}
	
	/**
	 * Closes every segment but leaves them in the map.
	 */
	public void close(){
		Collection<LogSegment> segments = logSegments.values();
		for(LogSegment logSeg : segments){
			logSeg.close();
		}
	}
	
	/**
	 * Asks the repository to notify its observers; doAction() is this log's callback as an
	 * observer.
	 */
	public void updateMetaData() throws IOException{
		try {
			repo.notifyUpdate();
		} catch (IOException e) {
			logger.error("fatal exception happened when update Meta Data ");
			throw e;
		}
	}

	/**
	 * The version is written first, then each segment's metadata.
	 */
	public synchronized void flushMetaData() throws IOException{
		version.flushMetaData();
		Collection<LogSegment> logSegs = logSegments.values();
		for(LogSegment logSeg :logSegs){
			logSeg.flushMetaData();
		}
	}
	
	/**
	 * Deletable segments are deleted on disk during iteration and removed from the map only
	 * afterwards, in a second loop.
	 */
	public void deleteOldSegment() throws IOException{
		Iterator<Map.Entry<Long, LogSegment>> it = logSegments.entrySet().iterator();
		Set<Long> shouldDeleteSegNos = new HashSet<Long>(); 
		while(it.hasNext()){
			Map.Entry<Long, LogSegment>  entry = it.next();
			LogSegment tmpSegment = entry.getValue();
			if(tmpSegment.checkCouldDelete()){
				tmpSegment.delete();
				shouldDeleteSegNos.add(entry.getKey());
			}
		}
		//remove unnecessary segments from memory
		for(Long seg : shouldDeleteSegNos){
			logSegments.remove(seg);
		}
		
		
	}
	
	/**
	 * Compares the file names stored in the version, not the segment objects.
	 */
	public boolean isSameSegment(){
		return version.getCurrent_read_file().equals(version.getCurrent_write_file());
	}
	

	public boolean checkNeedRedo() {
		return curReadLogSegment.checkNeedRedo();
	}
	@Override
	public void doAction() throws IOException {
		try {
			flushMetaData();
		} catch (IOException e) {
			logger.error("can not flush meta data into file on the disk",e);
			throw e;
		}
	}
}
