/*
 * Decides from a segment's status data whether that segment may be deleted.
 */
package com.fenvetix.msc.common.log;

public interface LogSegmentDeleteStrategy {

	public void setLog(Log log);
	
	public boolean checkDelete(LogSegmentStatusData statusData);
}
