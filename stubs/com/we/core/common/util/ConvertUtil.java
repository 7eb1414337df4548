package com.we.core.common.util;

/** Stand-in for the core library's ConvertUtil, which can't be had. */
public class ConvertUtil {

	public static String obj2str(Object obj) {
		return obj == null ? null : obj.toString();
	}
}
