/*
 * Contract: init with the partition list, then choosePart per key, then close.
 */
package com.fenvetix.msc.common.partition;

import java.util.List;

import org.apache.kafka.common.PartitionInfo;

public interface PartitionChooser {

	void init(List<PartitionInfo> parts);

	int choosePart(byte[] key);
	
	void close();
	

}
