/*
 * Returns the value of the first cookie named cookieKey, or null when the request has no cookies
 * or none match.
 */
package com.we.sso.util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class TokenUtil {

	public static String getToken(HttpServletRequest request, String cookieKey) {
		if (request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				if (cookie.getName().equals(cookieKey)) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}
}
