/*
 * Keeps one MessageQueue per topic and Log pair in a synchronized multimap and creates queues on
 * demand with the configured capacity. getOrCreateMessageQueue first looks without the lock, then
 * looks again inside synchronized(this) before creating, loading and registering a new queue.
 * close clears all queues and makes any later creation be removed right after it is added.
 */
package com.fenvetix.msc.common.queue;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.fenvetix.msc.common.configs.LogConfigs;
import com.fenvetix.msc.common.exception.IllegalLogStatusException;
import com.fenvetix.msc.common.log.Log;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageQueueManager {
	
	private final LogConfigs configs;
	
	private static final Logger logger = LoggerFactory.getLogger(MessageQueueManager.class);

	private int queueLen = LogConfigs.MESSAGEQUEUE_CAPACITY_DEFALUT;
	
	private boolean runningFlag = true;
	
	private ListMultimap<String, MessageQueue> multimap = null;
	
	public MessageQueueManager(LogConfigs configs){
		ArrayListMultimap<String, MessageQueue> multimap = ArrayListMultimap.create();
		this.multimap = Multimaps.synchronizedListMultimap(multimap);
		this.configs = configs;
		this.queueLen = configs.getInteger(LogConfigs.MESSAGEQUEUE_CAPACITY, LogConfigs.MESSAGEQUEUE_CAPACITY_DEFALUT);
	}
	
	
	/**
	 * 主题和日志组成 一个消息队列
	 * @param topic
	 * @param log
	 * @return
	 */
	public MessageQueue getOrCreateMessageQueue(String topic ,Log log){
		MessageQueue queue = exists(topic,log);
		if(queue != null){
			return queue;
		}
		synchronized(this){
			// The second lookup under the lock keeps two threads from both creating a queue for
			// the same pair.
			queue = exists(topic,log);
			if(queue !=null){
				return queue;
			}
			queue = new MessageQueue(queueLen,log);
			try {
				// Load failures are only printed, and the queue is still registered, possibly
				// empty.
				queue.loadToQueueFromLog();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalLogStatusException e) {
				e.printStackTrace();
			}
			addMessageQueue(topic, queue);
			// After close, the new queue is taken out of the map again but is still returned to
			// the caller.
			if(!runningFlag){
				removeMessageQueue(topic,log);
			}
		}
		return queue;
	}
	
	/**
	 * 判断此主题和日志的队列是否存在
	 * @param topic
	 * @param log
	 * @return
	 */
	public MessageQueue exists(String topic, Log log)
	{
		List<MessageQueue> qs = getMessageQueue(topic);
		// the multimap's views are iterated under its own lock, which its writers take too
		synchronized (multimap) {
			for(MessageQueue q : qs){
				// Logs are matched by identity, not by equals.
				if(q.getLog() == log){
					return q;
				}
			}
		}
		return null;
	}
	
	public List<MessageQueue> getMessageQueue(String topic){
		// The returned list is a live view of the multimap, so removing from it removes the queue
		// from the multimap.
		return multimap.get(topic);
	}
	
	private void addMessageQueue(String topic, MessageQueue queue){
		multimap.put(topic, queue);
	}
	
	/**
	 * 移除消息 队列
	 * @param topic
	 * @param log
	 * @return
	 */
	public boolean removeMessageQueue(String topic, Log log){
		List<MessageQueue> qs = getMessageQueue(topic);
		for(MessageQueue q : qs){
			if(q.getLog() == log){
				// Removing through the view list drops the queue from the multimap itself.
				return qs.remove(q);
			}
		}
		return false;
	}
	
	public void close(){
		this.runningFlag = false;
		if(multimap != null){
			multimap.clear();
		}
	}
}
