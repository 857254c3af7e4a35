/*
 * Picks a directory and loads a properties file from it, either msc.properties or a file the
 * caller names. With no path given, it takes the root of the class loader's resources, keeps the
 * part of that URL after the scheme, and on Windows also drops the leading slash. The OS type
 * comes from FenvetixConsumerGroup.OSTYPE; any value other than Linux or Windows raises
 * OSChaosException.
 */
package com.fenvetix.msc.utils;

import com.fenvetix.msc.client.consumer.FenvetixConsumerGroup;
import com.fenvetix.msc.exception.OSChaosException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadProperty {

	private static final Logger logger = LoggerFactory.getLogger(LoadProperty.class);
	
	/**
	 * Directory of the properties files; each getter appends "/" and a file name to it.
	 */
	private String path = null;
	
	private static final String FILENAME = "msc.properties";
	
	public LoadProperty() throws OSChaosException{
		this(null);
	}
	public LoadProperty(String filePath) throws OSChaosException{
		if (filePath != null) {
			this.path = filePath;
		} else {
			logger.info("client did not supply properties file or object, search file from classpath");
			
			// the URI's part after the scheme is decoded, so a folder with spaces is found as it is named
			String tmpPath = URI.create(this.getClass().getClassLoader().getResource("").toString()).getSchemeSpecificPart();
			 // e.g. "file:/opt/app/classes/" has the part "/opt/app/classes/", which Linux keeps
			 // from the first slash, while Windows turns "/C:/app/classes/" into
			 // "C:/app/classes/".
			 if (FenvetixConsumerGroup.OSTYPE.equals("Linux")) { 
				 path = tmpPath.substring(tmpPath.indexOf("/"));
			 } else if (FenvetixConsumerGroup.OSTYPE.equals("Windows")){
				path = tmpPath.substring((tmpPath.indexOf("/")+1)); 
			 } else {
				 throw new OSChaosException();
			 }
		}
	}
	
	/**
	 * Reads msc.properties from path; a missing file is logged and rethrown as a new
	 * FileNotFoundException, and the stream is closed in finally on every outcome.
	 */
	public Properties getProperty() throws IOException {
		Properties props = new Properties();
	
        FileInputStream is = null;
        try {
            is = new FileInputStream(path + "/" + FILENAME);
        } catch (FileNotFoundException e) {
            logger.error("property file in:" + path + " did not found->"+ FILENAME);
            throw new FileNotFoundException();
        }
        try {
            logger.info("load the properties file from the ClassPath:" + path);
            props.load(is);
        } catch (IOException e) {
            logger.error("property file load error", e);
            throw new IOException();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {

                    logger.error("property file stream close error", e);
                }
            }
        }
        return props;

		
		
	}
	
	/**
	 * Same steps as getProperty but with a file name the caller chooses, in the same directory.
	 */
	public Properties getProperty(String fileName) throws IOException {
		Properties props = new Properties();
        FileInputStream is = null;
        try {
            is = new FileInputStream(path + "/" + fileName);
        } catch (FileNotFoundException e) {
            logger.error("property file in:" + path + " did not found", e);
            throw new FileNotFoundException();
        }
        try {
            logger.info("load the properties file from the ClassPath:" + path);
            props.load(is);
        } catch (IOException e) {
            logger.error("property file load error", e);
            throw new IOException();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {

                    logger.error("property file stream close error", e);
                }
            }
        }
        return props;
	}

}
