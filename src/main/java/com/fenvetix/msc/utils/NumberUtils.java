/*
 * Converts a config value to Integer or Long: null or an empty string gives the default, other
 * strings are parsed, and any other object is cast.
 */
package com.fenvetix.msc.utils;

public class NumberUtils {
	public static Integer toInteger(Object obj, int defaultValue) {
		if (obj == null)
			return defaultValue;
		if (obj instanceof String) {
			String objString = (String) obj;
			if (!objString.isEmpty()) {
				return Integer.parseInt(objString);
			} else {
				return defaultValue;
			}
		} else {
			// A non-String of another boxed type, such as a Long here, throws ClassCastException.
			return (Integer) obj;
		}
	}
	public static Long toLong(Object obj,Long defaultValue){
		if(obj==null)
			return  defaultValue;
		if(obj instanceof String){
			String objString=(String)obj;
			if (!objString.isEmpty()) {
				return Long.parseLong(objString);
			} else {
				return defaultValue;
			}
		}else{
			return (Long)obj;
		}
	}
}
