/*
 * Holds a batch of fetched messages in insertion order together with start offset, end offset and
 * segment number, all of which default to 0. Callers fill it with addData or addDataList and read
 * it by iterating, through getDataList or through size.
 */
package com.fenvetix.msc.common.queue;

import com.fenvetix.msc.common.message.MessageData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 抽取出来的消息数据包装类
 */
public class FetchDataInfo implements Iterable<MessageData>{
	private Long startOffset = 0L;
	
	private Long endOffset = 0L;
	
	private Long segmentNo = 0L;
	
	private List<MessageData> dataList = new ArrayList<MessageData>();
	
	public FetchDataInfo(){}
	
	/**
	 * 增加消息数据
	 * @param data
	 */
	public void addData(MessageData data){
		this.dataList.add(data);
	}
	
	/**
	 * 增加消息数据列表
	 * @param dataList
	 */
	public void addDataList(List<MessageData> dataList){
		// Null or empty lists are ignored and leave the batch unchanged.
		if(dataList!= null && dataList.size()>0){
			this.dataList.addAll(dataList);
		}
	}
	

	public Long getSegmentNo() {
		return segmentNo;
	}

	public void setSegmentNo(Long segmentNo) {
		this.segmentNo = segmentNo;
	}

	public Long getStartOffset() {
		return startOffset;
	}

	public void setStartOffset(Long startOffset) {
		this.startOffset = startOffset;
	}

	public Long getEndOffset() {
		return endOffset;
	}

	public void setEndOffset(Long endOffset) {
		this.endOffset = endOffset;
	}

	@Override
	public Iterator<MessageData> iterator() {
		return dataList.iterator();
	}

	/**
	 * @return the dataList
	 */
	public List<MessageData> getDataList() {
		// Returns the live list, so changes made through it alter this batch.
		return dataList;
	}
	
	public int size(){
		return this.dataList.size();
	}

}
