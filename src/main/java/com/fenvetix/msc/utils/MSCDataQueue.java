package com.fenvetix.msc.utils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MSCDataQueue {

    private static final Logger logger = LoggerFactory
            .getLogger(MSCDataQueue.class);

    private BlockingQueue<Object> blockingQueue = null;
    /* default queue size, user can customize it through the constructor */
    private static final int queueSize = 2000;

    public MSCDataQueue() {
        this(queueSize);
    }

    public MSCDataQueue(int queueSize) {
        if (queueSize < 1000) {
            queueSize = 1000;
            logger.warn("queue size you set is too small, now be modified to " + queueSize);
        }
        blockingQueue = new ArrayBlockingQueue<Object>(queueSize);
    }

    /**
     * puts a message at the end of the queue, blocks if queue is full
     *
     * @param message
     */
    public void putMessage(Object message) {
        try {
            blockingQueue.put(message);
        } catch (InterruptedException e) {
            logger.info("Fenvetix MSC System blockingqueue interrupted:", e);
            Thread.currentThread().interrupt();
        }

    }

    /**
     * puts a message at the end of the queue, if queue is full, then discard it.
     *
     * @param message
     */
    public boolean offerMessage(Object message) {
        return blockingQueue.offer(message);
    }

    /**
     * gets a message from the top of the queue, returns null if queue is empty
     */
    public Object getMessage() {
        return blockingQueue.poll();
    }

    public boolean isEmpty() {
        return blockingQueue.isEmpty();
    }

    public int getQueueSize() {
        return blockingQueue.size();
    }
}
