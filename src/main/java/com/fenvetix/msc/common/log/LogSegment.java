/*
 * Manages one partition segment as a pair of files: a properties-style status file holding offsets
 * and flags, and a data file of text lines. Construction parses partition and segment numbers from
 * the status file name and loads the status file into a LogSegmentStatusData. It then leaves both
 * data streams closed, so markWriting must come before append and markReading before read. append
 * raises the write offset once per call and read raises the read offset once per line.
 * flushMetaData rewrites the status file from the in-memory counters, and the send offset, moved
 * by callers, is compared with the write offset to decide whether a resend is needed.
 */
package com.fenvetix.msc.common.log;

import com.fenvetix.msc.common.exception.IllegalLogStatusException;
import com.fenvetix.msc.utils.FileUtils;
import com.fenvetix.msc.utils.IOUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A log segment consists of:
 *   1. status file
 *   2. data file
 *   3. deleteStrategy, strategy to check segment files, could be delete or not
 */
public class LogSegment {

	private static Logger logger= LoggerFactory.getLogger(LogSegment.class);
	
	/**
	 * In-memory offsets and flags for this segment; changes reach the status file only when
	 * flushMetaData runs.
	 */
	private LogSegmentStatusData statusData=null;
	private int partitionNo;
	private Long segNo;
	private Path logPath=null;
	private Path dataPath=null;
	/**
	 * Non-null only between markWriting and markNotWriting, close or delete.
	 */
	private BufferedWriter brwriter=null;
	/**
	 * Non-null only between markReading and markNotReading, close or delete; its position tracks
	 * the read offset.
	 */
	private BufferedReader bfread=null;
	private LogSegmentDeleteStrategy deleteStrategy=null;

    private Log log=null;
	
	/**
	 * Uses DefaultLogSegmentDeleteStrategy for checkCouldDelete.
	 */
	public LogSegment(Path logPath,Path dataPath) throws IOException{
		this(logPath,dataPath,new DefaultLogSegmentDeleteStrategy());
	}
	
	/**
	 * Loads the status file at once, so it must already exist and its name must follow the
	 * partition-segment.log pattern; IOExceptions from loading propagate to the caller.
	 */
	public LogSegment(Path paraLogPath,Path dataPath,LogSegmentDeleteStrategy strategy) throws IOException {
		this.logPath=paraLogPath;
		this.dataPath=dataPath;
		this.deleteStrategy=strategy;
		
		// Must run before load, because load copies segNo into the status data.
		this.extractSegAndParition(logPath);
		
		this.load();
	}
	
	/**
	 * Strips the four-character .log suffix and splits on '-': 3-17.log gives partition 3 and
	 * segment 17. A name without a dash throws ArrayIndexOutOfBoundsException, and non-numeric
	 * parts throw NumberFormatException.
	 */
	private void extractSegAndParition(Path paraLogPath){
		String fileName=paraLogPath.getFileName().toString();
		int suffixIndex=fileName.length()-".log".length();
		String fileNameWithoutSuffix=fileName.substring(0, suffixIndex);
		
		String[] partAndSeg= fileNameWithoutSuffix.split("-");
		this.partitionNo=Integer.parseInt(partAndSeg[0]);
		this.segNo=Long.parseLong(partAndSeg[1]);
	}
	
	private void load() throws IOException{
		Properties logProperties= new Properties();
		
		InputStream is=null;
		try{
			is=Files.newInputStream(logPath, StandardOpenOption.READ);
			logProperties.load(is);
		} catch (IOException e) {
			logger.error("load segment file information , exception : "+e.getMessage());
			throw e;
		} finally{
			IOUtils.closeStream(is);
		}
		// Keys absent from the file keep their defaults; the segment number is not stored in the
		// file, so it comes from the name.
		this.statusData=LogSegmentStatusData.loadFromMap(logProperties);
		this.statusData.setSegNo(this.segNo);
		
		try{
            // Opening both streams fails with an IOException if the data file is missing, because
            // APPEND without CREATE needs an existing file. The finally below closes and nulls
            // both streams in every case, so construction ends with no open streams.
            this.brwriter = Files.newBufferedWriter(dataPath, FileUtils.CHAR_SET,StandardOpenOption.APPEND);
            this.bfread = Files.newBufferedReader(dataPath, FileUtils.CHAR_SET);
		}catch (IOException e) {
			logger.error("load and open segment files, exception : "+e.getMessage());
			throw e;
		} finally{
			this.close();
		}
	}
	
	/**
	 * @param statusDataTmp
	 * @param statusFile
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	public static void newAndInitLogSegment(LogSegmentStatusData statusDataTmp,Path statusFile) throws UnsupportedEncodingException ,IOException{
		// Files.write with no options creates statusFile or truncates an existing one before
		// writing.
		try {
			byte[] status_byte= toBytes(statusDataTmp);
			Files.write(statusFile,status_byte);
		} catch (IOException ex) {
			logger.error("IOException(newAndInitLogSegment)  , "+ statusFile.getFileName() ,ex);
			throw ex;
		}
	}

	public Long getSegNo() {
		return this.segNo;
	}
	
	public int getPartitionNo(){
		return this.partitionNo;
	}
	
	public Path getLogPath(){
		return this.logPath;
	}
	public Path getDataPath(){
		return this.dataPath;
	}

	public LogSegmentStatusData getStatusData() {
		// Returns a deep copy made by serializing and deserializing, so changes to the result do
		// not reach this segment's counters.
		return SerializationUtils.clone(statusData);
	}
	
	public long getWriteOffset(){
		return this.statusData.getWoffset();
	}
	private long incementWriteOffset(){
		return this.statusData.incrementWoffset();
	}
	public long getReadOffset(){
		return this.statusData.getRoffset();
	}
	public void setReadOffset(long roffset){
		this.statusData.setRoffset(roffset);
	}
	private long incementReadOffset(){
		return this.statusData.incrementRoffset();
	}
	public long getSendOffset(){
		return this.statusData.getSoffset();
	}
	public void setSendOffset(long soffset){
		this.statusData.setSoffset(soffset);
	}
	public void incementSendOffset(){
		this.statusData.incrementSoffset();
	}
	/**
	 * Needs markWriting first, since the writer is null otherwise. Flushing hands the text to the
	 * file before the write offset is bumped, and the new offset is returned, e.g. 4 becomes 5. No
	 * newline is added, so callers must end each message with one for read to split on.
	 */
	public long append(String msgString) throws IOException{
		this.brwriter.append(msgString);
		this.brwriter.flush();
		return this.incementWriteOffset();
	}

	
	/**
	 * Rewrites the whole status file from the current counters with a fresh updatetime; counter
	 * changes made after the last call exist only in memory.
	 */
	public void flushMetaData() throws UnsupportedEncodingException ,IOException{
		try {
			byte[] status_byte= toBytes(statusData);
			if(status_byte!=null){
				Files.write(logPath,status_byte);
			}
		} catch (IOException ex) {
			logger.error("IOException(LogSeqment.flushMetaData())  , "+ logPath.getFileName() ,ex);
			throw ex;
		}
	}
	
	public void delete() throws IOException{
		// Streams are closed first so the files are not held open while they are removed.
		this.close();
		
		Files.deleteIfExists(logPath);
		Files.deleteIfExists(dataPath);
		logger.info("delete finished for log path {}, data path {}",logPath ,dataPath);
	}

	public boolean couldDelte() {
		// Reads only the loaded or set delete flag; checkCouldDelete asks the strategy instead.
		return this.statusData.isDelete();
	}
	
	public boolean checkCouldDelete(){
		return deleteStrategy.checkDelete(this.statusData);
	}
	
	/**
	 * True when some written messages are unsent: send offset 3 and write offset 5 give true,
	 * while equal offsets give false.
	 */
	public boolean checkNeedRedo() {
		Long s=this.getSendOffset();
		Long w=this.getWriteOffset();
		return (s<w);
	}
	
	/**
	 * 
	 * @return
	 * @throws IOException
	 */
	public String read() throws IOException{
		// Returns null both at the end of the data and when markReading has not opened the reader;
		// the read offset rises only when a line is returned.
		String line=null;
		if(bfread!=null && (line=this.bfread.readLine())!=null){
			//have successfully read a line from the file
			this.incementReadOffset();
		}
		return line;
	}
	
	/**
	 * @throws IllegalLogStatusException
	 * @throws IOException 
	 */
	public void markReading() throws IllegalLogStatusException, IOException{
		// If the reader is already open, only the reading flag is set and the file position stays
		// where it is.
		synchronized(this){
			if(bfread==null){
				try{
					bfread = Files.newBufferedReader(dataPath, FileUtils.CHAR_SET);
					// A fresh reader starts at the top of the file, so it is moved past the lines
					// already counted by the read offset.
					this.moveFileReadPoint();
				} catch (IOException e) {
					logger.error("markReading for "+ this.dataPath.getFileName()+ ", exception : "+ e.getMessage());
					throw e;
				}
			}
			this.statusData.setCurrentReading(true);
		}
	}

	/**
	 * @param newReadOffset
	 * @throws IllegalLogStatusException
	 * @throws IOException
	 */
	public void resetReadingOffset(long newReadOffset) throws IllegalLogStatusException, IOException{
		// Closing the reader first makes markReading open a new one and skip to newReadOffset;
		// calling markReading alone would keep the old position.
		setReadOffset(newReadOffset);
		
		markNotReading();
		markReading();
		
	}
	
	/**
	 * Skips readPos+1 lines, because the post-decrement test passes for readPos, readPos-1 and so
	 * on down to 0: a read offset of 2 consumes three lines. A negative offset skips nothing, and
	 * running out of lines throws IllegalLogStatusException.
	 */
	private void moveFileReadPoint() throws IllegalLogStatusException, IOException{
		String line=null;
		long readPos=this.getReadOffset();
		if(readPos>=0){
			while(readPos-- >=0){
				line=this.bfread.readLine();
				if(line==null){
					throw new IllegalLogStatusException("Move read pointer to read offset, but checked invalid data");
				}
			}
		}
	}

	public void markNotReading(){
		
		synchronized(this){
			// Clears the flag and releases the reader, so the next markReading reopens it and
			// repositions it from the stored offset.
			this.statusData.setCurrentReading(false);
			if(this.bfread!=null){
				IOUtils.closeStream(bfread);
				bfread=null;
			}
		}
	}

	/**
	 * @throws IOException 
	 */
	public synchronized void markWriting() throws IOException {
		// Reuses an open writer; otherwise it opens one in APPEND mode, so new text always goes
		// after the existing data.
		synchronized(this){
			if(brwriter==null){
				try{
					this.brwriter = Files.newBufferedWriter(dataPath, FileUtils.CHAR_SET,StandardOpenOption.APPEND);
				} catch (IOException e) {
					logger.error("markWriting for "+ this.dataPath.getFileName()+ ", exception : "+ e.getMessage());
					throw e;
				}
			}
			this.statusData.setCurrentWriting(true);
		}
	}

	public void markNotWriting(){
		
		synchronized(this){
			// Releasing the writer here means append fails until markWriting runs again.
			this.statusData.setCurrentWriting(false);
			if(this.brwriter!=null){
				IOUtils.closeStream(brwriter);
				brwriter=null;
			}
		}
	}
	
	
	/**
	 * Releases both streams without changing the reading or writing flags; load and delete rely on
	 * it.
	 */
	public void close(){
		/**
		 * 关闭资源
		 */
		if (brwriter != null) {
			IOUtils.closeStream(brwriter);
			this.brwriter = null;
		}
		if (bfread != null) {
			IOUtils.closeStream(bfread);
			this.bfread = null;
		}
		
	}
	
	
	/**
	 * @param statusObj
	 * @return
	 * @throws UnsupportedEncodingException 
	 */
	public static byte[] toBytes(LogSegmentStatusData statusObj) throws UnsupportedEncodingException{
		// Produces key=value lines that Properties.load and LogSegmentStatusData.loadFromMap read
		// back; segNo and the reading, writing and resend flags are not written. Each line ends
		// with \n\r, which Properties treats as two terminators around an empty line that it
		// skips, and updatetime records when serialization happened.
		byte[] status_byte = null;
		try {
			StringBuilder logTemp = new StringBuilder();
			logTemp.append("delete").append("=").append(statusObj.isDelete()).append("\n\r");
			logTemp.append("roffset").append("=").append(statusObj.getRoffset()).append("\n\r");
			logTemp.append("woffset").append("=").append(statusObj.getWoffset()).append("\n\r");
			logTemp.append("soffset").append("=").append(statusObj.getSoffset()).append("\n\r");
			logTemp.append("stop_process").append("=").append(statusObj.getStop_process()).append("\n\r");
			logTemp.append("last_succ_send").append("=").append(statusObj.getLast_succ_send()).append("\n\r");
			logTemp.append("process_err_tryday").append("=").append(statusObj.getProcess_err_tryday()).append("\n\r");
			logTemp.append("updatetime").append("=").append(System.currentTimeMillis()).append("\n\r");
			status_byte = logTemp.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("UnsupportedEncodingException(toBytes) , "+statusObj.toString() ,e);
			throw e;
		}
		return status_byte;
	}

    public void referToLog(Log log) {
        this.log=log;
    }
}
