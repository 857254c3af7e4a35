/*
 * Checked exception thrown when a log's on-disk state is inconsistent.
 */
package com.fenvetix.msc.common.exception;

public class IllegalLogStatusException extends Exception {
	private static final long serialVersionUID = 2247259608451312408L;
	
	public IllegalLogStatusException(String message){
		super(message);
	}
}
