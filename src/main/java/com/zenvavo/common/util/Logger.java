package com.zenvavo.common.util;

import android.util.Log;

/**
 * Logger util
 * 
 */
public class Logger {
	
	/**
	 * Logs a debug message and uses caller as tag automatically
	 * @param caller Caller of the function (typically "this")
	 * @param msg message to log
	 */
	public static <T> void d(T caller, String msg) {
		String tag = caller == null ? "Debug" : caller.getClass().getSimpleName();		
		longInfo(tag, msg);
	}
	
	/**
	 * Logs a debug message
	 * @param msg message to log
	 */
	public static void d(String msg) {
		d(null, msg);
	}
	
	/**
	 * Logs a warning message and uses caller as tag automatically
	 * @param caller Caller of the function (typically "this")
	 * @param msg message to log
	 */
	public static <T> void w(T caller, String msg) {
		String tag = caller.getClass().getSimpleName();
		Log.w(tag, msg);
	}
	
	/**
	 * Logs an error message and uses caller as tag automatically
	 * @param caller Caller of the function (typically "this")
	 * @param msg message to log
	 */
	public static <T> void e(T caller, String msg) {
		String tag = caller.getClass().getSimpleName();
		Log.e(tag, msg);
	}
	
	/**
	 * Logs an info message and uses caller as tag automatically
	 * @param caller Caller of the function (typically "this")
	 * @param msg Message to log
	 */
	public static <T> void i(T caller, String msg) {
		String tag = caller.getClass().getSimpleName();
		Log.i(tag, msg);
	}
	
	/**
	 * Logs a debug message in chunks of at most 4000 characters
	 * @param tag Log tag
	 * @param str Message to log
	 */
	private static void longInfo(String tag, String str) {
	    if(str.length() > 4000) {
	        Log.d(tag, str.substring(0, 4000));
	        longInfo(tag, str.substring(4000));
	    } else
	        Log.d(tag, str);
	}
}
