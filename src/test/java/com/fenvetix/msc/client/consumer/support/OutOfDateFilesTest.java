/*
 * Checks that OutOfDateFiles deletes files whose name begins with a yyyy-MM-dd date older than
 * remove.interval.days, and keeps newer and undated files. It also checks that an interval outside
 * the accepted range leaves the default in force.
 */
package com.fenvetix.msc.client.consumer.support;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvetix.msc.TestKafka;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.junit.Test;

public class OutOfDateFilesTest {

	@Test
	public void removesDatedFilesOlderThanInterval() throws Exception {
		File dir = TestKafka.tempDir();
		// 8 days back is past the 5-day interval, so this file goes; 3 days back is within it, so
		// that one stays.
		File old = spillFile(dir, 8);
		File recent = spillFile(dir, 3);
		// No date prefix, so its age can't be read from the name and it must be kept.
		File undated = new File(dir, "notes.log");
		undated.createNewFile();
		Properties props = new Properties();
		props.put("remove.interval.days", "5");
		// run() is called directly, so the deletion has finished before the assertions.
		new OutOfDateFiles(dir, props).run();
		assertFalse(old.exists());
		assertTrue(recent.exists());
		assertTrue(undated.exists());

		// 2 is outside 4 to 60 and ignored: the interval stays 5 days
		props.put("remove.interval.days", "2");
		new OutOfDateFiles(dir, props).run();
		assertTrue(recent.exists());
	}

	private static File spillFile(File dir, int daysAgo) throws Exception {
		// 24L makes the product long; for 8 days it is 8 × 86,400,000 = 691,200,000 ms.
		Date day = new Date(System.currentTimeMillis() - daysAgo * 24L * 3600 * 1000);
		File file = new File(dir, new SimpleDateFormat("yyyy-MM-dd").format(day) + "-topic.log");
		file.createNewFile();
		return file;
	}
}
