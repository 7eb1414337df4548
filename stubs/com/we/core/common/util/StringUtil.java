package com.we.core.common.util;

/** Stand-in for the core library's StringUtil, which can't be had: the redis key "key:value". */
public class StringUtil {

	public static String format(String key, String value) {
		return key + ":" + value;
	}
}
