/*
 * Deletes old message files from one local directory, in a single pass each time it is run. run()
 * lists the directory's entries, keeps those whose names begin with a yyyy-MM-dd date older than
 * the retention period, and deletes them. Each step stores its set in a field that the next step
 * reads, so the three private methods must run in that order.
 */
package com.fenvetix.msc.client.consumer.support;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutOfDateFiles implements Runnable{
	private static final Logger logger = LoggerFactory.getLogger(OutOfDateFiles.class);
	private File localPath = null;
	private Set<File> allLocalMessageFiles = null;
	private Set<File> outOfDateFiles = null;
	private static final long GRANULARITY = 24 * 60 * 60 * 1000;
	/**
	 * Retention in days, default 10. It is static, so each constructor call that accepts a new
	 * value changes it for every instance.
	 */
	private static int INTERVAL = 10;

	
	public OutOfDateFiles(File file, Properties props) {
		localPath = file;
		
		// props must not be null. Only values from 4 to 60 are taken; for example "3" or "90"
		// leave INTERVAL unchanged and log no warning.
		String removeInterval = props.getProperty("remove.interval.days");
		if (removeInterval != null) {
			try {
				int days = Integer.parseInt(removeInterval);
				if (days > 3 && days <= 60) {
					INTERVAL = days;
				}
			} catch (NumberFormatException e) {
				logger.warn("user submit para: remove.interval.days format error, use default value: "
						+ INTERVAL + " days");
			}
			logger.info("remove out of date file at interval time:" + INTERVAL + " days");
		} else {
			logger.warn("user did not supply para remove.interval.days, use default value : "
					+ INTERVAL + " days");
		}
	}
	private void getAllMessageFiles(){
		allLocalMessageFiles = new HashSet<File>();
		File[] files = localPath.listFiles();
		if (files != null) {
			allLocalMessageFiles.addAll( Arrays.asList( files));
		}
	}

	private void filterMessageFiles(Set<File> fileSet ){
		outOfDateFiles = new HashSet<File>();
		
		String tmpFileName = null;
		String historyDateStr = null;
		Date date = new Date();
		Date historyDate = null;
		long vanishPeriods = 0;
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
		String prefixName = sdf.format(date);
		int dateLen = prefixName.length();

		Iterator<File> it = fileSet.iterator();
		while (it.hasNext()) {
			File tmpFile = it.next();
			tmpFileName = tmpFile.getName();
			// The format yields a 10-character string, so dateLen - 8 is 2 and only the first two
			// characters of the current year are matched. Names must also be longer than 10
			// characters, so a name that is only a date is skipped.
			if (tmpFileName.length() > prefixName.length()
					&& tmpFileName.startsWith(prefixName.substring(0, dateLen - 8))) { // names starting like a current date
				// extract date
				historyDateStr = tmpFileName.trim().substring(0, prefixName.length());
				logger.debug("filterMessageFiles, historyDateStr=" + historyDateStr);
				try {
					historyDate = sdf.parse(historyDateStr);
					vanishPeriods = date.getTime() - historyDate.getTime();
					// now includes the time of day while the parsed date is midnight, and the
					// division truncates. With INTERVAL 10, a file dated 10 days back gives 10 and
					// is kept; one dated 11 days back gives 11 and is deleted.
					if (vanishPeriods / GRANULARITY > INTERVAL) {
						outOfDateFiles.add(tmpFile);
					}
				} catch (ParseException e) {
					logger.warn("file names:" + tmpFileName +
							"deal with Parse exception, do it next time.");
				}
			}
		}
	}

	private void removeOutOfDateFiles( Set<File> files ){
		Iterator<File> it = files.iterator();

		while( it.hasNext() ){
			logger.debug("start cleanning out of date files");
			File tmpFile = it.next();
			try {
				if (tmpFile.exists()) {
					tmpFile.delete();
					logger.info("remove out of date file:" + tmpFile.getName());
				}
			} catch (Exception e) {
				logger.error("file remove error, with name:" + tmpFile.getName());
			}
		}
	}

	public void run() {
		logger.info( "start clean the out of date files....." );
		getAllMessageFiles();
		if( !allLocalMessageFiles.isEmpty() ){
			filterMessageFiles( allLocalMessageFiles );
			removeOutOfDateFiles( outOfDateFiles );
		}
	}
	
	// for debug only
	public static void main(String args[]) {
		Properties props = new Properties();
		props.put("remove.interval.days", "4");
		
        Thread thread = new Thread(new OutOfDateFiles(new File("/tmp/mscfolder"), props));
        thread.start();
        try {
			Thread.sleep(1000 * 5);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        System.out.println("over");
        
    }
}
