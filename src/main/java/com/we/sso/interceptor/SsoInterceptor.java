/*
 * Spring MVC interceptor that lets a request reach its handler only when the request is exempt or
 * carries a token that maps to a positive user id. preHandle first resolves the token and looks up
 * the user through the injected ILoginService. It then passes static paths, the root servlet path,
 * HttpRequestHandler handlers, excluded prefixes and substrings, and controllers or methods marked
 * NotSSo. For any other request it adds CORS headers and throws TimeoutException when the token or
 * user id is missing. postHandle and afterCompletion do nothing.
 */
package com.we.sso.interceptor;

import com.we.core.common.exception.impl.TimeoutException;
import com.we.core.common.util.Util;
import com.we.sso.config.SSoConfig;
import com.we.sso.interfaces.ILoginService;
import com.we.sso.sso.NotSSo;
import com.we.sso.util.TokenUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.web.HttpRequestHandler;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

@Setter
@Getter
@EqualsAndHashCode
@ToString
public class SsoInterceptor implements HandlerInterceptor {

	public final static String TIMEOUT_MSG = "您尚未登录,请先登录!";

	private static final long NOT_FIND_ID = 0L;

	private SSoConfig ssoConfig;

	private ILoginService redisLoginService;

	private List<String> excludes;

	private List<String> excludesContains;

	@Override
	public boolean preHandle(HttpServletRequest request,
			HttpServletResponse response, Object handler) throws Exception {

		String token = TokenUtil.getToken(request, ssoConfig.getCookieKey());

		// The lookup runs before any exemption check, so the store is queried even for requests
		// that are let through afterwards.
		Long userId = refreshUserInfos(token);

		// Builds context path plus servlet path plus path info; for example, /app + /api +
		// /users/1 gives /app/api/users/1. The excludes and excludesContains entries are matched
		// against this full form.
		String requestPath = getRequestPath(request);

		if (requestPath.startsWith(request.getContextPath() + "/static/")) {
			return true;
		}

		if ("/".equals(request.getServletPath())) {
			return true;
		}

		if (handler instanceof HttpRequestHandler) {
			return true;
		}

		if (isExclude(requestPath)) {
			return true;
		}

		if (isExcludesContains(requestPath)) {
			return true;
		}

		if (handler instanceof HandlerMethod) {
			HandlerMethod handlerMethod = (HandlerMethod) handler;
			if (handlerMethod.getBeanType().isAnnotationPresent(NotSSo.class)) {
				return true;
			}
			if (handlerMethod.getMethod().isAnnotationPresent(NotSSo.class)) {
				return true;
			}
		}

		// Headers are set only on guarded requests and before the checks, so they are present on
		// the response even when the exception below is thrown.
		setCors(response);

		if (Util.isEmpty(token)) {
			throw new TimeoutException(TIMEOUT_MSG);
		}

		// Null covers an empty token, the literal text "null", a token the store does not know,
		// and non-positive ids.
		if (userId == null) {
			throw new TimeoutException(TIMEOUT_MSG);
		}

		return true;
	}

	private String getRequestPath(HttpServletRequest request) {
		String pathInfo = request.getPathInfo();
		return request.getContextPath() + request.getServletPath()
				+ (pathInfo == null ? "" : pathInfo);
	}

	private void setCors(HttpServletResponse response) {
		response.setHeader("Access-Control-Allow-Origin", "*");
		response.setHeader("Access-Control-Allow-Methods",
				"POST, GET, OPTIONS, DELETE");
		response.setHeader("Access-Control-Max-Age", "3600");
		response.setHeader("Access-Control-Allow-Headers", "x-requested-with");
	}

	private boolean isExclude(String requestURI) {
		// Both exclusion lists must be set before use, because iterating a null list throws
		// NullPointerException.
		for (String exclude : excludes) {
			if (requestURI.startsWith(exclude)) {
				return true;
			}
		}

		return false;
	}

	private boolean isExcludesContains(String requestURI) {
		for (String part : excludesContains) {
			if (requestURI.contains(part)) {
				return true;
			}
		}

		return false;
	}

	private Long refreshUserInfos(String token) {

		// A cookie whose value is the text "null" is handled like a missing token, without a store
		// lookup.
		if (Util.isEmpty(token) || "null".equals(token)) {
			return null;
		}

		Long userId = redisLoginService.fetch(token);

		if (Util.isEmpty(userId) || !isValid(userId)) {
			return null;
		}

		return userId;
	}

	/**
	 * Ids of 0 or below count as not found; for example, a stored 0 yields null from
	 * refreshUserInfos.
	 */
	private boolean isValid(Long userId) {
		return userId > NOT_FIND_ID;
	}

	@Override
	public void postHandle(HttpServletRequest request,
			HttpServletResponse response, Object handler,
			ModelAndView modelAndView) throws Exception {
	}

	@Override
	public void afterCompletion(HttpServletRequest request,
			HttpServletResponse response, Object handler, Exception ex)
			throws Exception {

	}

}
