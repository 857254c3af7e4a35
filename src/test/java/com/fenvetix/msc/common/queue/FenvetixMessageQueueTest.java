/*
 * Checks that a FenvetixMessageQueue built with 2 returns its head from poll, and null once empty
 * instead of blocking.
 */
package com.fenvetix.msc.common.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FenvetixMessageQueueTest {

	@Test
	public void pollGivesTheHeadAndNullWhenEmpty() {
		FenvetixMessageQueue<String> queue = new FenvetixMessageQueue<String>(2);
		queue.add("a");
		assertEquals("a", queue.poll());
		assertNull(queue.poll());
	}
}
