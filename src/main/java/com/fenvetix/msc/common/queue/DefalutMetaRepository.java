/*
 * Checkpoints by calling doAction on every registered observer, in registration order.
 */
package com.fenvetix.msc.common.queue;

import java.io.IOException;

/**
 * 默认的 协作对象
 */
public class DefalutMetaRepository extends MetaRepository {

	@Override
	public void checkPoint() throws IOException {
		for(MetaObservee observee : observers){
			observee.doAction();
		}
	}

}
