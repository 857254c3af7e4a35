/*
 * Parses a topic list like "a:2;b:3" into a map from trimmed topic name to thread count.
 */
package com.fenvetix.msc.utils;

import com.fenvetix.msc.exception.NoTopicsException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * transfer the user input topicsstring to topic+threadnums
 */
public class TopicParas {
	
private static final Logger logger = LoggerFactory.getLogger(TopicParas.class);
	
	private static final String TOPICDELIMITER = ";";
	private static final String INNERDELIMITER = ":";
	private String topicsString = null;
	private Map<String,Integer> topicWithThreadNums = null;

	/**
	 * topic1:1;topic2:2
	 * @param topicsString
	 */
	public TopicParas(String topicsString) {

		 this.topicsString = topicsString;
		 topicWithThreadNums = new HashMap<String,Integer>();

	} 
	
	/**
	 * topic1:1;topic2:2
	 * @throws NoTopicsException 
	 * 
	 */
	public   Map<String, Integer> generateTopicMap() throws NoTopicsException {
		
		// e.g. " a:2; ;b:0;c:x " gives {a=2, b=1, c=1}: blank entries are skipped, 0 becomes 1 and
		// a non-numeric count falls back to 1.
		String[] mixTuples = topicsString.split(TOPICDELIMITER);
		int len = mixTuples.length;
		String tempTopic = "";
		int singleThreadCount = 1;
		for (int i = 0; i < len; i++) {
			tempTopic = mixTuples[i].trim();
			if (tempTopic.length() > 0) {
				String[] topicAndNums = tempTopic.split(INNERDELIMITER);
				// An entry without exactly one colon, such as "a" or "a:1:2", aborts the whole
				// parse with NoTopicsException.
				if (topicAndNums.length != 2) {
					// warning
					logger.warn("user properties with topic with exceptions:"
							+ mixTuples[i]);
					throw new NoTopicsException(
							"invalid topic information");
				}
				try {
					singleThreadCount = Integer.parseInt(topicAndNums[1].trim());
					// Only zero is raised to 1; a negative count is kept as parsed.
					if (singleThreadCount == 0) {
						singleThreadCount = 1;
					}
				} catch (NumberFormatException e) {
					logger.warn("topic:" + tempTopic +",thread number format error, please check, use default 1");
					// warning .properties file topic format error
					 singleThreadCount = 1;
				}
				// A repeated topic overwrites its earlier count, and the map is a field, so a
				// second call adds to the map returned by the first.
				topicWithThreadNums.put(topicAndNums[0].trim(), singleThreadCount);
				logger.info("topic:" + topicAndNums[0] + ",threads:" + singleThreadCount);
			}
		}

		return topicWithThreadNums;

	}

}
