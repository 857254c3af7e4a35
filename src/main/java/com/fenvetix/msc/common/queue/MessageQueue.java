/*
 * Moves messages from a Log into a bounded in-memory queue and lets a reader peek, remove and
 * commit them. append and loadToQueueFromLog both go through the synchronized offerToQueue. A
 * non-null message is queued only when there is room and its offset directly follows the current
 * read segment's read offset. Otherwise an empty queue is refilled by reading the log until it is
 * full or the segment's write offset is reached. After sending, the caller removes the messages
 * and calls updateSoffsetAndReaderRoll to store the send offset and let the log roll its read
 * segment.
 */
package com.fenvetix.msc.common.queue;

import com.fenvetix.msc.common.configs.LogConfigs;
import com.fenvetix.msc.common.exception.IllegalLogStatusException;
import com.fenvetix.msc.common.log.Log;
import com.fenvetix.msc.common.log.LogSegment;
import com.fenvetix.msc.common.message.MessageData;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息队列
 * 通过读取Log文件中数据载入内存队列
 * 
 */
public class MessageQueue implements MetaObservee {
	private static final Logger logger = LoggerFactory.getLogger(MessageQueue.class);

	private int capacity = 0;
	
	private Log log = null;
	
	private FenvetixMessageQueue<MessageData> queue = null;
	
	public MessageQueue(int capacity, Log log){
		this( capacity, log, new DefalutMetaRepository(), LogConfigs.newConfig());
	}

	public MessageQueue(int capacity,Log log, LogConfigs configs){
		this( capacity, log, new DefalutMetaRepository(),configs);
	}
	
	public MessageQueue(int capacity,Log log, MetaRepository repo, LogConfigs configs) {
		this.capacity = capacity;
		this.queue = new FenvetixMessageQueue<MessageData>(this.capacity);
		this.log = log;
		// Registering hands this object to repo, so a later checkPoint on that repository can call
		// doAction on it.
		repo.register(this);
	}
	

	/**
	 * @return the log
	 */
	public Log getLog() {
		return log;
	}

	public boolean isFull() {
		return queue.isFull();
	}
	
	public boolean isEmpty(){
		return queue.isEmpty(); 
	}
	
	public int size(){
		return queue.size();
	}
	
	public int getCapacity() {
		return capacity;
	}
	
	/**
	 * 追加消息数据
	 * 
	 * @param data
	 * @throws IOException
	 * @throws IllegalLogStatusException
	 */
	public boolean append(MessageData data) throws IOException, IllegalLogStatusException {
		return this.offerToQueue( data );
	}
	
	
	/**
	 * 通过 查看log数据加载到内存
	 * @throws IllegalLogStatusException 
	 * @throws IOException 
	 */
	public boolean loadToQueueFromLog() throws IOException, IllegalLogStatusException{
		return this.offerToQueue( null );
	}
	
	/**
	 * 存入队列过程
	 * @param data   空  ： 从日志文件读取后 存入  < 不为空时，从调用者传递进来的 data 中存入， 程序判断是否需要从日志加载数据到队列
	 * @return
	 * @throws IOException 
	 * @throws IllegalLogStatusException 
	 */
	private synchronized boolean offerToQueue(MessageData data) throws IOException, IllegalLogStatusException{
		 if(data != null){
			 boolean isFullFlag = this.isFull();
			 if(!isFullFlag){
				 // Only a message whose offset is the read offset plus one is accepted; for
				 // example, read offset 41 accepts offset 42, and any other offset returns false.
				 if(isWRoffsetMapping(data)){
					 if( queue.add(data)){
						 // 每次读取的时候 累加
						 log.getCurrentReadLogSegment().read();
						 return true;
					 }
				 }
			 }
			 // Only the full case is logged; an offset mismatch or a refused add returns false
			 // silently.
			 if(isFullFlag){
				 logger.info("The queue now is full, so no need to put to queue");
			 }
			 return false;
		 }else{
			 // QUEUE IS EMPTY
			 if( this.isEmpty() ){
				 if(logger.isDebugEnabled()){
					 logger.debug("The queue now is empty, do load from log data file for log " + log.getPartition() + " topic " + log.getLogDir());
				 }
				 // A non-empty queue returns true without touching the log, so refilling happens
				 // only after everything queued has been removed.
				 return  this.doLoadFromlog();
			 }else{
				 // NOT EMPTY
				 return true;
			 }
		 }
	}
	
	/**
	 * 判断数据的写位置是否紧接当前读段的读位置
	 * @param data
	 * @return
	 */
	private boolean isWRoffsetMapping(MessageData data){
		if(log.isSameSegment()){
			Long writeOffset = data.getOffset();
			Long readOffset = log.getCurrentReadLogSegment().getReadOffset();
			// readOffset + 1 unboxes to a long, so the == compares numbers, not Long objects.
			return (readOffset + 1) == writeOffset;
		}else{
			// When log.isSameSegment() is false, every direct append is refused.
			return false;
		}
	}
	
	/**
	 * 从日志文件中加载数据
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 * @throws IllegalLogStatusException
	 */
	private boolean doLoadFromlog() throws UnsupportedEncodingException, IOException, IllegalLogStatusException{
		LogSegment rSegement = log.getCurrentReadLogSegment();
		Long rOffset = rSegement.getReadOffset();
		boolean loadFlag = false;
		// The loop ends when the queue is full, when the last queued offset reaches the segment's
		// write offset, when log.read() returns null, or when the add is refused.
		while( !this.isFull() && ( rOffset < rSegement.getWriteOffset() ) ){
			MessageData data  = log.read();
			if(data != null && this.queue.add(data)){
				// rOffset tracks the offset of the last queued message, which the loop condition
				// compares with the write offset.
				rOffset = data.getOffset();
				loadFlag = true;
				if(logger.isDebugEnabled()){
					logger.debug("doLoadFromlog: queue size:"+this.queue.size()+", current read file:" + log.getCurrentReadLogSegment().getLogPath() + ", read offset: " + rOffset );
				}
			}else{
				if(data == null){
					if(logger.isDebugEnabled()){
						logger.debug("doLoadFromlog: read end ! => queue size:"+this.queue.size()+", current read file:" + log.getCurrentReadLogSegment().getLogPath() );
					}
				}
				break;
			}
		}
		if(loadFlag){
			// Metadata is flushed only when at least one message was queued in this call.
			rSegement.flushMetaData();
		}
		return loadFlag;
	}
	
	/**
	 * 读取队列头部最开始的数据
	 * @return
	 */
	public MessageData peek(){
		return this.peek(0);
	}
	
	/**
	 * 读取队列中指定index位置的数据
	 * @param index
	 * @return
	 */
	public MessageData peek(int index){
		// An out-of-range index gives null.
		return queue.peek(index);
	}
	

	
	/**
	 * get fetch data from queue
	 * @param startIndex
	 * @param maxsize
	 * @return
	 */
	public FetchDataInfo peek(int startIndex, int maxsize){
		FetchDataInfo fetchDataInfo = new FetchDataInfo();
		// Collects up to maxsize messages from startIndex and stops at the first missing index;
		// for example, startIndex 2 and maxsize 3 on a 4-element queue return indexes 2 and 3. The
		// batch's offsets and segment number stay at 0.
		for(int i =0; i < maxsize ; i ++){
			int pos = startIndex+i;
			MessageData data = queue.peek(pos);
			if(data == null){
				break;
			}
			fetchDataInfo.addData(data);
		}
		return fetchDataInfo;
	}
	
	/**
	 * 读取多条数据
	 * @param count
	 * @return
	 */
	public List<MessageData> peekMultiData(int count){
		return queue.peekMultiData(count);
	}
	
	
	/**
	 * 移除队列头部指定数量的数据
	 * @param count
	 */
	public int removeMultiData(int count){
		logger.debug("invoke removeMultiData, count = " + count + " , current queue size="+ queue.size());
		// Removes from the head, capped at the current size, and returns how many were actually
		// removed.
		return queue.removeMultiData(count);
	}
	
	/**
	 * 移除消息
	 * @param data
	 */
	public boolean remove(MessageData data){
		logger.debug("remove message["+ data +"] from queue ");
		// Removes the first queued element equal to data by equals and reports whether one was
		// found.
		return queue.remove(data);
	}
	

	/**
	 * 移除消息 列表
	 */
	public void removeMessages(List<MessageData> datas){
		for(MessageData data : datas){
			// 不关注是否移除记录 
			remove(data);
		}
	}
	
	/**
	 * update
	 * @param lastSOffset
	 * @throws IllegalLogStatusException
	 * @throws IOException
	 */
	public void updateSoffsetAndReaderRoll(Long lastSOffset) throws IllegalLogStatusException, IOException{
		LogSegment currentReadSegment = log.getCurrentReadLogSegment();
		logger.debug("updateSoffsetAndReaderRoll (flushMetaData : send offset), file:" + currentReadSegment.getLogPath());
		// 设置并写入到soffset文件
		currentReadSegment.setSendOffset(lastSOffset);
		currentReadSegment.flushMetaData();
		log.rollReadSegmentByConds();
	}

	@Override
	public void doAction() {
		
	}
}
