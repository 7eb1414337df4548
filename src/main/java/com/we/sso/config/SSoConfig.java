/*
 * Plain settings holder with Lombok accessors; the interceptor reads cookieKey to locate the
 * request's token.
 */
package com.we.sso.config;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@EqualsAndHashCode
@ToString
public class SSoConfig {
	
	private String loginPage;
	
	private String cookieKey;
	
	private String domain;

	private String appKey;
}
