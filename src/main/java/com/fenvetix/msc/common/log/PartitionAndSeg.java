/*
 * Mutable holder pairing an int partition number with a Long segment number, which stays null
 * until set.
 */
package com.fenvetix.msc.common.log;

public class PartitionAndSeg {

	private int	partion;
	private Long segNo;
	
	public int getPartion() {
		return partion;
	}
	public void setPartion(int partion) {
		this.partion = partion;
	}
	public Long getSegNo() {
		return segNo;
	}
	public void setSegNo(Long segNo) {
		this.segNo = segNo;
	}
	
	
	
}
