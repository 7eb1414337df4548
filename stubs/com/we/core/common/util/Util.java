package com.we.core.common.util;

/** Stand-in for the core library's Util, which can't be had: null or empty text is empty. */
public class Util {

	public static boolean isEmpty(Object obj) {
		return obj == null || obj instanceof CharSequence && ((CharSequence) obj).length() == 0;
	}
}
