/*
 * Builds per-topic producer settings from one classpath properties file and creates producers from
 * them. The constructor loads the file into defaults, then catalogConfig splits it. Keys prefixed
 * by a listed topic and a dot belong to that topic with the prefix removed, and other keys are
 * shared. Each topic's set is stored as a LogConfigs. createProducerSpecTopic looks the topic up,
 * then validates and builds a new producer on every call.
 */
package com.fenvetix.msc.factory;

import com.fenvetix.msc.client.producer.FenvetixProducer;
import com.fenvetix.msc.common.configs.LogConfigs;
import com.fenvetix.msc.common.exception.IllegalLogStatusException;
import com.fenvetix.msc.utils.IOUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FenvetixProducerFactory {
	private static Logger logger = LoggerFactory
			.getLogger(FenvetixProducerFactory.class);
	private Map<String, LogConfigs> catalogRepository = new HashMap<String, LogConfigs>(
			0);
	private Properties defaults = new Properties();

	public FenvetixProducerFactory(String configFile) throws Exception {
		loadConfigFrom(configFile);
		catalogConfig();
	}

	public void loadConfigFrom(String configFile) throws Exception {

		// A missing resource gives a null stream, so Properties.load throws NullPointerException,
		// which is rethrown to the caller.
		InputStream in = this.getClass().getClassLoader()
				.getResourceAsStream(configFile);
		try {
			defaults.load(in);
			logger.info("FenvetixProducerFactory.loadConfigFrom, configFile:"
					+ configFile);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			IOUtils.closeStream(in);
		}
	}

	public void catalogConfig() {
		Properties cloneProperties = (Properties) defaults.clone();
		String topics = defaults.getProperty("topics");
		// Without a topics list nothing is catalogued, and later producer requests fail.
		if (null == topics || topics.isEmpty()) {
			return;
		}
		cloneProperties.remove("topics");
		String[] topicArray = topics.split(",");
		Properties common = new Properties();
		// The first pass also copies keys of other topics, so the next pass strips any key
		// prefixed by any listed topic; for topics a,b with a.x=1, b.x=2 and y=3, only y=3 stays
		// shared.
		for (String topic : topicArray) {
			Iterator<Map.Entry<Object, Object>> entryIter = cloneProperties
					.entrySet().iterator();
			while (entryIter.hasNext()) {
				Map.Entry<Object, Object> entry = entryIter.next();
				String key = (String) entry.getKey();
				if (!key.startsWith(topic + ".")) {
					common.put(key, entry.getValue());
				}
			}
		}
		for (String topic : topicArray) {
			Iterator<Map.Entry<Object, Object>> entryIter = common.entrySet()
					.iterator();
			while (entryIter.hasNext()) {
				Map.Entry<Object, Object> entry = entryIter.next();
				String key = (String) entry.getKey();
				if (key.startsWith(topic + ".")) {
					entryIter.remove();
				}
			}

		}
		for (String topic : topicArray) {
			Iterator<Map.Entry<Object, Object>> entryIter = cloneProperties
					.entrySet().iterator();
			Properties propOfTopic = new Properties();
			while (entryIter.hasNext()) {
				Map.Entry<Object, Object> entry = entryIter.next();
				String key = (String) entry.getKey();
				if (key.startsWith(topic + ".")) {
					String newKeywithNotopic = key
							.substring(topic.length() + 1);
					propOfTopic.put(newKeywithNotopic, entry.getValue());
				}
			}
			// Set before the shared keys are merged, so a shared topic key cannot replace it.
			propOfTopic.put("topic", topic);
			Iterator<Map.Entry<Object, Object>> commonentryIter = common.entrySet()
					.iterator();
			while (commonentryIter.hasNext()) {
				Map.Entry<Object, Object> entry = commonentryIter.next();
				String key = (String) entry.getKey();
				// Topic keys win over shared ones: with a.y=5 and y=3, topic a keeps y=5.
				if (!propOfTopic.containsKey(key)) {
					propOfTopic.put(key, entry.getValue());
				}
			}

			LogConfigs config = createConfigForSpecTopic(topic, propOfTopic);
			catalogRepository.put(topic, config);
		}
	}

	private LogConfigs createConfigForSpecTopic(String topic,
			Properties propOfTopic) {
		LogConfigs config = LogConfigs.newConfig();
		Set<Map.Entry<Object, Object>> poperties = propOfTopic.entrySet();
		for (Map.Entry<Object, Object> entry : poperties) {
			config.setProperty((String) entry.getKey(), entry.getValue());
		}
		return config;
	}

	public Map<String, LogConfigs> getCatalogRepository() {
		// Returns a copy of the map, so callers cannot add or remove entries, though the
		// LogConfigs objects themselves are shared.
		return new HashMap<String, LogConfigs>(catalogRepository);
	}

	public FenvetixProducer createProducerSpecTopic(String topic)
			throws Exception {

		LogConfigs config = catalogRepository.get(topic);
		if (config == null) {
			throw new IllegalLogStatusException(
					"not get valid configurations for the topic : " + topic);
		}
		config.validateConfigs();
		return new FenvetixProducer(config);
	}
}
