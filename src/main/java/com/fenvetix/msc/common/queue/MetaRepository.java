/*
 * notifyUpdate delegates to the subclass's checkPoint, which decides how the observers collected
 * through register are acted on.
 */
package com.fenvetix.msc.common.queue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class MetaRepository {
	
	protected List<MetaObservee> observers = new ArrayList<MetaObservee>();
	
	public void register(MetaObservee obsevee){
		this.observers.add(obsevee);
	}
	
	public void notifyUpdate() throws IOException{
		this.checkPoint();
	}
	

	public abstract void checkPoint() throws IOException;
}
