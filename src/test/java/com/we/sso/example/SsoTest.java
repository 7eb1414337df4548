/*
 * Tests the SSO flow against the full application context and a live Redis. jobs sends HTTP
 * requests through MockMvc with the cookie returned by /login. loginExpiry reads Redis TTLs on the
 * keys sso:token:<token> and sso:user:<userId>. passRules calls the interceptor's preHandle
 * directly with hand-built paths and handlers.
 */
package com.we.sso.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.we.core.common.exception.impl.TimeoutException;
import com.we.core.redis.IRedisDao;
import com.we.sso.interceptor.SsoInterceptor;
import com.we.sso.interfaces.impl.RedisLoginService;
import com.we.sso.sso.NotSSo;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.HttpRequestHandler;
import org.springframework.web.method.HandlerMethod;

@SpringBootTest
@AutoConfigureMockMvc
class SsoTest {

	@Autowired
	private MockMvc mvc;

	@Autowired
	private RedisLoginService redisLoginService;

	@Autowired
	private IRedisDao redisDao;

	@Autowired
	private SsoInterceptor ssoInterceptor;

	@Autowired
	private ExampleApplication exampleApplication;

	@Test
	void jobs() throws Exception {
		// The token cookie from login is sent with every later request in this test.
		Cookie cookie = mvc.perform(post("/login?userId=42&rememberMe=false")).andReturn().getResponse()
				.getCookie("token");
		mvc.perform(get("/me").cookie(cookie)).andExpect(content().string("42"));
		mvc.perform(post("/logout").cookie(cookie)).andExpect(status().isOk());
		// Still 200 on a second logout, because the endpoint is exempt from the login check.
		mvc.perform(post("/logout").cookie(cookie)).andExpect(status().isOk());
		// After logout the token no longer resolves, so the interceptor rejects it with 401,
		// TIMEOUT_MSG and an open CORS header.
		mvc.perform(get("/me").cookie(cookie)).andExpect(status().isUnauthorized())
				.andExpect(content().string(SsoInterceptor.TIMEOUT_MSG))
				.andExpect(header().string("Access-Control-Allow-Origin", "*"));
		mvc.perform(get("/me")).andExpect(status().isUnauthorized());
	}

	@Test
	void loginExpiry() {
		// The current time in milliseconds serves as a user id, so repeated runs don't share Redis
		// keys.
		long userId = System.currentTimeMillis();
		String token = redisLoginService.login(userId, true);
		// A second login for a user who is already logged in must return the same token.
		assertEquals(token, redisLoginService.login(userId, false));
		// A later login without rememberMe must not shorten the longer life of the remembered
		// token.
		assertTrue(redisDao.ttl("sso:token:" + token) > RedisLoginService.SSO_DEFAULT_TIMEOUT);
		// Cuts the user key down to 10 seconds; the next login must push it back to nearly the
		// default timeout.
		redisDao.expire("sso:user:" + userId, 10);
		redisLoginService.login(userId, false);
		assertTrue(redisDao.ttl("sso:user:" + userId) > RedisLoginService.SSO_DEFAULT_TIMEOUT - 10);
		redisLoginService.logout(token);
	}

	/**
	 * Annotated at class level, to check that a type-level exemption is honoured.
	 */
	@NotSSo
	static class Open {
		public void open() {
		}
	}

	@Test
	void passRules() throws Exception {
		Object me = new HandlerMethod(exampleApplication, ExampleApplication.class.getMethod("me", HttpServletRequest.class));
		Object logout = new HandlerMethod(exampleApplication,
				ExampleApplication.class.getMethod("logout", HttpServletRequest.class));
		assertThrows(TimeoutException.class, () -> pass("/me", me));
		assertTrue(pass("/static/a.js", me));
		// "/static/a.js" passes but "/me/static" does not, so the static rule must match only at
		// the start of the path.
		assertThrows(TimeoutException.class, () -> pass("/me/static", me));
		assertTrue(pass("/", me));
		assertTrue(pass("/login/a", me));
		assertTrue(pass("/a/public/b", me));
		// The path "/me" is allowed here, because the exemption comes from the logout method's
		// annotation and not from the path.
		assertTrue(pass("/me", logout));
		assertTrue(pass("/me", new HandlerMethod(new Open(), Open.class.getMethod("open"))));
		// A handler that is not a HandlerMethod passes without any token.
		assertTrue(pass("/me", (HttpRequestHandler) (request, response) -> {
		}));
	}

	private boolean pass(String path, Object handler) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", path);
		// Sets both the URI and the servlet path, so the rules see the same path whichever one
		// they read.
		request.setServletPath(path);
		return ssoInterceptor.preHandle(request, new MockHttpServletResponse(), handler);
	}
}
