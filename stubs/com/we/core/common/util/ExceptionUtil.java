package com.we.core.common.util;

/** Stand-in for the core library's ExceptionUtil, which can't be had. */
public class ExceptionUtil {

	public static void checkEmpty(Object value, String name) {
		if (Util.isEmpty(value)) {
			throw new IllegalArgumentException(name + "不能为空");
		}
	}
}
