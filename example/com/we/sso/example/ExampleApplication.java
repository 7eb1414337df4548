/*
 * Wires the SSO module into a Spring Boot app and serves three endpoints on top of it. It defines
 * beans for the config, with cookie name "token", a Redis DAO, the login service and the
 * interceptor, and registers the interceptor for all requests except "/login" and paths containing
 * "/public/". Login puts the service's token into a cookie, and me and logout read it back through
 * TokenUtil, so all of them must use the same cookie key.
 */
package com.we.sso.example;

import com.we.core.common.exception.impl.TimeoutException;
import com.we.core.redis.IRedisDao;
import com.we.core.redis.RedisDao;
import com.we.sso.config.SSoConfig;
import com.we.sso.interceptor.SsoInterceptor;
import com.we.sso.interfaces.impl.RedisLoginService;
import com.we.sso.sso.NotSSo;
import com.we.sso.util.TokenUtil;

import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/** Example host: creates the module's classes, registers SsoInterceptor and serves login, me and logout. */
@SpringBootApplication
@RestController
public class ExampleApplication implements WebMvcConfigurer {

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}

	@Bean
	public SSoConfig ssoConfig() {
		SSoConfig ssoConfig = new SSoConfig();
		ssoConfig.setCookieKey("token");
		return ssoConfig;
	}

	/**
	 * Without redis.host or redis.port properties this connects to localhost:6379.
	 */
	@Bean
	public IRedisDao redisDao(@Value("${redis.host:localhost}") String host,
			@Value("${redis.port:6379}") int port) {
		return new RedisDao(host, port);
	}

	@Bean
	public RedisLoginService redisLoginService() {
		return new RedisLoginService();
	}

	@Bean
	public SsoInterceptor ssoInterceptor() {
		SsoInterceptor ssoInterceptor = new SsoInterceptor();
		// Calls to @Bean methods inside this configuration class return the container's single
		// bean, so the interceptor and the endpoints share one config and one login service.
		ssoInterceptor.setSsoConfig(ssoConfig());
		ssoInterceptor.setRedisLoginService(redisLoginService());
		ssoInterceptor.setExcludes(List.of("/login"));
		ssoInterceptor.setExcludesContains(List.of("/public/"));
		return ssoInterceptor;
	}

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		registry.addInterceptor(ssoInterceptor());
	}

	@PostMapping("/login")
	public String login(long userId, boolean rememberMe, HttpServletResponse response) {
		String token = redisLoginService().login(userId, rememberMe);
		// The cookie name must match what the interceptor and TokenUtil look up, or later requests
		// arrive without a token.
		response.addCookie(new Cookie(ssoConfig().getCookieKey(), token));
		return token;
	}

	@GetMapping("/me")
	public Long me(HttpServletRequest request) {
		// Runs only after the interceptor accepted the request's token, so a missing or ended
		// token answers 401 before this line.
		return redisLoginService().fetch(TokenUtil.getToken(request, ssoConfig().getCookieKey()));
	}

	/**
	 * Exempt from the check so logging out with an already ended token still returns 200, as the
	 * test does twice.
	 */
	@NotSSo
	@PostMapping("/logout")
	public void logout(HttpServletRequest request) {
		redisLoginService().logout(TokenUtil.getToken(request, ssoConfig().getCookieKey()));
	}

	/**
	 * Turns a TimeoutException from this controller's requests, including the interceptor's
	 * rejection, into a 401 whose body is the exception message.
	 */
	@ExceptionHandler(TimeoutException.class)
	@ResponseStatus(HttpStatus.UNAUTHORIZED)
	public String timeout(TimeoutException e) {
		return e.getMessage();
	}
}
