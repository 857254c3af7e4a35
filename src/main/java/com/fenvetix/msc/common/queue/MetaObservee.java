/*
 * Callback that a MetaRepository invokes on registered observers during a checkpoint.
 */
package com.fenvetix.msc.common.queue;

import java.io.IOException;

public interface MetaObservee {
	public void doAction() throws IOException;
}
