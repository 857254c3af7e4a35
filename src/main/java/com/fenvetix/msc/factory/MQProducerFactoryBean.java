/*
 * Exposes one producer for a fixed topic to Spring. After properties are set, afterPropertiesSet
 * loads the config file and builds the producer, which getObject then returns as a singleton.
 */
package com.fenvetix.msc.factory;

import com.fenvetix.msc.client.producer.FenvetixProducer;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

public class MQProducerFactoryBean implements FactoryBean<FenvetixProducer>,
		InitializingBean {

	static final String DEFAULT_CONFIG = "mqproducer.properties";
	FenvetixProducerFactory factory = null;
	FenvetixProducer producer = null;
	String topic = "";
	String configFile = DEFAULT_CONFIG;

	public MQProducerFactoryBean(String paraTopic) {
		this(DEFAULT_CONFIG, paraTopic);
	}

	public MQProducerFactoryBean(String cfgFile, String paraTopic) {
		configFile = cfgFile;
		topic = paraTopic;
	}

	public String getConfigFile() {
		return configFile;
	}

	/**
	 * Only takes effect if called before afterPropertiesSet, which reads the file name.
	 */
	public void setConfigFile(String configFile) {
		this.configFile = configFile;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		factory = new FenvetixProducerFactory(configFile);
		producer = factory.createProducerSpecTopic(topic);
	}

	@Override
	public FenvetixProducer getObject() throws Exception {
		// Returns null until afterPropertiesSet has run.
		return producer;
	}

	@Override
	public Class<?> getObjectType() {
		// Falls back to the declared producer class while none has been built yet.
		return (producer != null ? producer.getClass() : FenvetixProducer.class);
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

}
