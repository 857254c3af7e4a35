/*
 * Maps the os.name property to "Windows" or "Linux" by a case-insensitive substring match,
 * returning null for any other system.
 */
package com.fenvetix.msc.utils;

/**
 * for determine operating system
 *
 */
public class OSInfo {
	
	public static String getOSType() {
		
		String tmpOSType =  System.getProperty("os.name").toLowerCase();
		if (tmpOSType.indexOf("windows") >= 0) {
			return "Windows";
		} else if (tmpOSType.indexOf("linux") >= 0) {
			return "Linux";
		} else {
			return null;
		}
	}
	
	public static void main(String[] args) {

		String os = OSInfo.getOSType();
		System.out.println(os);
	}

}
