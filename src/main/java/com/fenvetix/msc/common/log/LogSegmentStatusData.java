/*
 * Holds one segment's state: write, read and send offsets as atomic counters, a delete flag,
 * stop_process, process_err_tryday, the last successful send date, and flags that exist only in
 * memory. loadFromMap builds an instance from the properties text that LogSegment.toBytes writes
 * and keeps defaults for absent or empty keys. Being Serializable lets LogSegment hand out deep
 * copies through SerializationUtils.clone.
 */
package com.fenvetix.msc.common.log;

import com.fenvetix.msc.common.configs.LogConfigs;
import com.fenvetix.msc.utils.Utils;

import java.io.Serializable;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class LogSegmentStatusData implements Serializable{
	private static final long serialVersionUID = -3278012284281162525L;
	/**
	 * Never read from or written to the status file; LogSegment sets it from the file name after
	 * loading.
	 */
	private Long segNo;
	/**
	 * The three offsets are atomic so concurrent increments are not lost; the other fields are
	 * plain and unsynchronized.
	 */
	private AtomicLong woffset = new AtomicLong(LogConfigs.LOG_STATUS_WRITEOFFSET_DEFAULT);
	private AtomicLong roffset = new AtomicLong(LogConfigs.LOG_STATUS_READOFFSET_DEFAULT);
	private AtomicLong soffset = new AtomicLong(
			LogConfigs.LOG_STATUS_SENDOFFSET_DEFAULT);
	private AtomicBoolean delete = new AtomicBoolean(
			false);
	private short stop_process = LogConfigs.LOG_STATUS_STOPPROCESS_DEFAULT;
	//default: 30 days.
	private int process_err_tryday = LogConfigs.LOG_STATUS_PROCESS_ERR_TRYDAY_DEFAULT;
	private String last_succ_send = LogConfigs.LOG_STATUS_LAST_SUCC_SENDDATE_DEFAULT;
	private boolean resendDone =false;
	private boolean currentReading =false;
	private boolean currentWriting = false;
	
	/**
	 * A non-numeric offset or number throws NumberFormatException, and a delete value other than
	 * true (ignoring case) becomes false.
	 */
	public static LogSegmentStatusData loadFromMap(Properties props){
		LogSegmentStatusData data= new LogSegmentStatusData();
		
		String woffsetString=props.getProperty("woffset");
		if (Utils.notNullorEmpty(woffsetString))
			data.setWoffset(Long.parseLong(woffsetString));
		
		String roffsetString=props.getProperty("roffset");
		if (Utils.notNullorEmpty(roffsetString))
			data.setRoffset(Long.parseLong(roffsetString));
		
		// soffset is applied before last_succ_send because setSoffset stamps the current date. A
		// stored date read afterwards overrides that stamp, while a file with soffset but no date
		// keeps today's date.
		String soffsetString=props.getProperty("soffset");
		if (Utils.notNullorEmpty(soffsetString))
			data.setSoffset(Long.parseLong(soffsetString));
		
		String deleteString= props.getProperty("delete");
		if (Utils.notNullorEmpty(deleteString))
			data.setDelete(Boolean.parseBoolean(deleteString));
		
		String stopProcessString= props.getProperty("stop_process");
		if(Utils.notNullorEmpty(stopProcessString)){
			data.setStop_process(Short.parseShort(stopProcessString));
		}
		String lastSendDateString=props.getProperty("last_succ_send");
		if(Utils.notNullorEmpty(lastSendDateString))
			data.setLast_succ_send(lastSendDateString);
        String processErrTryDayString=props.getProperty("process_err_tryday");
        if(Utils.notNullorEmpty(processErrTryDayString))
            data.setProcess_err_tryday(Integer.parseInt(processErrTryDayString));
		return data;
	}
	
	public LogSegmentStatusData() {}

	public Long getRoffset() {
		return roffset.get();
	}

	public void setRoffset(Long offset) {
		this.roffset.set(offset);
	}
	
	public Long incrementRoffset(){
		return this.roffset.incrementAndGet();
	}
	
	public Long getWoffset() {
		return woffset.get();
	}

	public void setWoffset(Long offset) {
		this.woffset.set(offset);
	}
	public Long incrementWoffset(){
		return this.woffset.incrementAndGet();
	}
	

	public Long getSoffset() {
		return soffset.get();
	}

	/**
	 * Every explicit set also records today's date as the last successful send; incrementSoffset
	 * does not.
	 */
	public void setSoffset(Long offset) {
		this.soffset.set(offset);
		this.setLast_succ_send(Utils.getSystemCurrentDate());
	}
	public Long incrementSoffset(){
		return this.soffset.incrementAndGet();
	}

	public boolean isDelete() {
		return delete.get();
	}

	public void setDelete(boolean delete) {
		this.delete.getAndSet(delete);
	}

	public short getStop_process() {
		return stop_process;
	}

	public Long getSegNo() {
		return segNo;
	}

	public void setSegNo(Long segNo) {
		this.segNo = segNo;
	}

	public void setStop_process(short stop_process) {
		this.stop_process = stop_process;
	}

	public int getProcess_err_tryday() {
		return process_err_tryday;
	}

	public void setProcess_err_tryday(int process_err_tryday) {
		this.process_err_tryday = process_err_tryday;
	}

	public String getLast_succ_send() {
		return last_succ_send;
	}

	public void setLast_succ_send(String last_succ_send) {
		this.last_succ_send = last_succ_send;
	}

	public boolean isResendDone() {
		return resendDone;
	}

	public void setResendDone(boolean resendDone) {
		this.resendDone = resendDone;
	}

	public boolean isCurrentReading() {
		return currentReading;
	}

	public void setCurrentReading(boolean currentReading) {
		this.currentReading = currentReading;
	}

	public boolean isCurrentWriting() {
		return currentWriting;
	}

	public void setCurrentWriting(boolean currentWriting) {
		this.currentWriting = currentWriting;
	}

	@Override
	public String toString() {
		// The atomic fields print their current values; segNo is left out.
		return "LogSegmentStatusData [woffset=" + woffset 
				+ ", roffset=" + roffset 
				+ ", soffset=" + soffset 
				+ ", currentReading=" + currentReading
				+ ", currentWriting=" + currentWriting 
				+ ", delete=" + delete 
				+ ", resendDone=" + resendDone
				+ ", stop_process=" + stop_process 
				+ ", process_err_tryday="
				+ process_err_tryday + ", last_succ_send=" + last_succ_send + "]";
	}	
	
}
