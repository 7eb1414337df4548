package com.we.core.common.exception.impl;

/** Stand-in for the core library's TimeoutException, which can't be had. */
public class TimeoutException extends RuntimeException {

	public TimeoutException(String message) {
		super(message);
	}
}
