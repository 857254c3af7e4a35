package com.fenvetix.msc.common.log;

import com.fenvetix.msc.common.configs.LogConfigs;

/**
 * Never allows deletion until setLog has attached a log.
 */
public class DefaultLogSegmentDeleteStrategy implements LogSegmentDeleteStrategy {
	private Log log = null;
	private LogConfigs config;
	
	public DefaultLogSegmentDeleteStrategy(){
		config = LogConfigs.newConfig();
	}
	public DefaultLogSegmentDeleteStrategy(LogConfigs config){
		this.config = config;
	}
	@Override
	public void setLog(Log paraLog) {
		log = paraLog;
	}
	
	@Override
	public boolean checkDelete(LogSegmentStatusData statusData) {
		boolean needDeleteFlag = false;
		// a segment may be deleted once it is neither read nor written and lies far enough behind the current read segment
		if(!statusData.isCurrentReading() && !statusData.isCurrentWriting() && (log != null)){
			long segment_delete_window = config.getLong(LogConfigs.LOG_SEG_DELETE_WINDOW,LogConfigs.LOG_SEG_DELETE_WINDOW_DEFAULT);
			long currentSegno = log.getCurrentReadLogSegment().getSegNo();
			// With the default window of 5 and current read segment 12, segment 6 may go (12 - 6 =
			// 6 > 5), but segment 7 may not.
			if((currentSegno - statusData.getSegNo()) > segment_delete_window ){
				return true;
			}
		}
		return needDeleteFlag;
	}

}
