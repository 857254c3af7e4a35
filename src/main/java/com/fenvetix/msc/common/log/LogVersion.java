/*
 * Tracks the segment files currently read and written for a partition and the current write
 * segment number, stored as key=value lines at versionPath. loadVersion parses such a file,
 * newAndInitVersion writes one for a given instance, and flushMetaData rewrites the file from the
 * instance's own fields. Both writers produce the same layout, which loadVersion reads back. The
 * topic is held only in memory and is never written or loaded.
 */
package com.fenvetix.msc.common.log;

import com.fenvetix.msc.common.configs.LogConfigs;
import com.fenvetix.msc.utils.IOUtils;
import com.fenvetix.msc.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogVersion implements Serializable{
	private static Logger logger= LoggerFactory.getLogger(LogVersion.class);
	
	public static final String LOG_VERSION_FILE=".version";
	private static final long serialVersionUID = 8785588973402810017L;
	private Path versionPath = null;
	private String topic;
	private int partition;
	private String current_read_file = null;
	private String current_write_file = null;
	/**
	 * setCurrent_write_segmentNO replaces this object instead of updating it.
	 */
	private AtomicLong current_write_segmentNO = new AtomicLong(
			LogConfigs.LOG_VERSION_CUR_WRITE_SEGMENTNO_DEFAULT);

	public LogVersion() {
	}
	
	/**
	 * flushMetaData writes to this path; the no-argument constructor leaves it null until
	 * loadVersion sets it.
	 */
	public LogVersion(Path versionPath){
		this.versionPath=versionPath;
	}

	public String getCurrent_read_file() {
		return current_read_file;
	}

	public void setCurrent_read_file(String current_read_file) {
		this.current_read_file = current_read_file;
	}

	public String getCurrent_write_file() {
		return current_write_file;
	}

	public void setCurrent_write_file(String current_write_file) {
		this.current_write_file = current_write_file;
	}

	public Long getCurrent_write_segmentNO() {
		return current_write_segmentNO.get();
	}

	public void setCurrent_write_segmentNO(Long current_write_segmentNO) {
		// A null argument throws NullPointerException when it is unboxed for the new AtomicLong.
		this.current_write_segmentNO = new AtomicLong(
				current_write_segmentNO);
	}
	public Long nextWriteSegmentNo(){
		// Only computes the next number: a stored 7 yields 8 and stays 7 until it is set.
		return this.current_write_segmentNO.get()+1;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public int getPartition() {
		return partition;
	}

	public void setPartition(int partition) {
		this.partition = partition;
	}
	
	public Path getVersionPath() {
		return versionPath;
	}

	private void setVersionPath(Path versionPath) {
		this.versionPath = versionPath;
	}

	/**
	 * Returns null unless both current_read_file and current_write_file are present and non-empty;
	 * the segment number and partition are optional and otherwise keep their defaults. A failed
	 * open throws IOException, and malformed numbers throw NumberFormatException.
	 */
	public static LogVersion loadVersion(Path paraVerPath) throws IOException{
		LogVersion version = new LogVersion();
		version.setVersionPath(paraVerPath);
		
		Properties versionProperties= new Properties();
		
		InputStream is=null;
		try{
			is=Files.newInputStream(paraVerPath, StandardOpenOption.READ);
			versionProperties.load(is);
		}finally{
			IOUtils.closeStream(is);
		}
		String curReadFile= versionProperties.getProperty("current_read_file");
		String curWriteFile= versionProperties.getProperty("current_write_file");
		if (Utils.notNullorEmpty(curReadFile)
				&& Utils.notNullorEmpty(curWriteFile)) {

			version.setCurrent_read_file(curReadFile);
			version.setCurrent_write_file(curWriteFile);
			String curWriteSegmentNo=versionProperties.getProperty("current_write_segmentNO");
			if(Utils.notNullorEmpty(curWriteSegmentNo)){
				version.setCurrent_write_segmentNO(Long.parseLong(curWriteSegmentNo));
			}
			String partitionString= versionProperties.getProperty("partition");
			if(Utils.notNullorEmpty(partitionString)){
				version.setPartition(Integer.parseInt(partitionString));
			}
		} else {
			return null;
		}
		return version;
	}
	/**
	 * @param paraVersion
	 * @throws IOException
	 */
	public static void newAndInitVersion(LogVersion paraVersion) throws IOException {
		// initialize the version info
		Path verPath= paraVersion.getVersionPath();
		// The file name is used only in error messages; a null path gives an empty name there.
		String verPathName=(verPath!=null)? verPath.getFileName().toString():"";
		try {
			StringBuilder versionTemp = new StringBuilder();
			versionTemp.append("current_read_file").append("=").append(paraVersion.getCurrent_read_file()).append("\n\r");
			versionTemp.append("current_write_file").append("=").append(paraVersion.getCurrent_write_file()).append("\n\r");
			versionTemp.append("current_write_segmentNO").append("=").append(paraVersion.getCurrent_write_segmentNO()).append("\n\r");
			versionTemp.append("partition").append("=").append(paraVersion.getPartition()).append("\n\r");
			versionTemp.append("updatetime").append("=").append(System.currentTimeMillis()).append("\n\r");
			
			byte[] version_byte = versionTemp.toString().getBytes("UTF-8");
			// Files.write with no options creates the file or truncates an existing one.
			Files.write(verPath, version_byte);
		} catch (UnsupportedEncodingException e) {
			logger.error("UnsupportedEncodingException(newAndInitVersion), version file path: " + verPathName);
			throw e;
		} catch (IOException ex) {
			logger.error("IOException(newAndInitVersion), version file path: " + verPathName);
			throw ex;
		}
	}
	
	/**
	 * Same key=value layout as newAndInitVersion, ending lines with \n\r, which Properties.load
	 * accepts; loadVersion ignores updatetime.
	 */
	public byte[] toBytes() throws UnsupportedEncodingException{
		StringBuilder versionTemp = new StringBuilder();
		try {
			versionTemp.append("current_read_file").append("=").append(current_read_file).append("\n\r");
			versionTemp.append("current_write_file").append("=").append(current_write_file).append("\n\r");
			versionTemp.append("current_write_segmentNO").append("=").append(current_write_segmentNO.get()).append("\n\r");
			versionTemp.append("partition").append("=").append(partition).append("\n\r");
			versionTemp.append("updatetime").append("=").append(System.currentTimeMillis()).append("\n\r");
			return versionTemp.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("UnsupportedEncodingException occured when invoking logVersion.toBytes(), version info: "+versionTemp.toString() ,e);
			throw e;
		}
	}
	
	
	/**
	 * Rewrites the whole version file from the current fields; versionPath must have been set by
	 * the path constructor or by loadVersion.
	 */
	public void flushMetaData() throws UnsupportedEncodingException ,IOException{
		String verPathName="";
		try {
			verPathName=versionPath.getFileName().toString();
			byte[] version_byte= toBytes();
			Files.write(versionPath,version_byte);
		} catch (IOException ex) {
			logger.error("IOException(flushMetaData), version file path: " +verPathName);
			throw ex;
		}
	} 
}
