/*
 * Base for writers that persist messages, either one object per call or by draining an
 * MSCDataQueue.
 */
package com.fenvetix.msc.serialize;

import com.fenvetix.msc.utils.MSCDataQueue;

public abstract class AbstractSerializable {


    abstract public void writeMessages(MSCDataQueue blockingQueue);

    abstract public void writeMessage(Object message);

}
