/*
 * Keeps SSO sessions in Redis as paired entries: user id to token, and token to user id. login
 * reuses a user's live token, or it creates one with R.UU16 and stores it under the user, token
 * and local keys. New entries expire after the default or the remember-me timeout. fetch resolves
 * a token to its user id. logout deletes the user and token entries but leaves the local one.
 */
package com.we.sso.interfaces.impl;

import com.we.core.common.util.ConvertUtil;
import com.we.core.common.util.ExceptionUtil;
import com.we.core.common.util.StringUtil;
import com.we.core.common.util.Util;
import com.we.core.redis.IRedisDao;
import com.we.core.redis.util.RedisUniUtil;
import com.we.sso.config.SSoConfig;
import com.we.sso.interfaces.ILoginService;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.nutz.lang.random.R;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * redis相关工具
 * <p>
 * 内存数据库redis相关<br/>
 * 格式: sso:key:value<br/>
 * key1=sso:user , value1=token<br/>
 * key2=sso:token ,value2=userId<br/>
 * key3=sso:local ,value3=userId<br/>
 * </p>
 */
@Setter
@Getter
@EqualsAndHashCode
@ToString
public class RedisLoginService implements ILoginService {

	public final static String SSO_KEY_USER = "sso:user";

	public final static String SSO_KEY_LOCAL = "sso:local";

	public final static String SSO_KEY_TOKEN = "sso:token";

	public final static int SSO_DEFAULT_TIMEOUT = 60 * 60;

	/**
	 * 60*60*24*14 = 1,209,600.
	 */
	public final static int SSO_RM_TIMEOUT = 60 * 60 * 24 * 14;

	@Autowired
	private IRedisDao redisDao;

	@Autowired
	private SSoConfig ssoConfig;

	public String login(final long inputUserId, boolean rememberme) {

		String userId = ConvertUtil.obj2str(inputUserId);

		ExceptionUtil.checkEmpty(inputUserId, "用户");

		// If this user already has a token, login returns it, so repeated logins share one
		// session.
		String token = RedisUniUtil.get(redisDao, SSO_KEY_USER, userId);

		if (Util.isEmpty(token)) {
			token = R.UU16();
			setTokenAndUserId(token, userId, getExpireTime(rememberme));

		} else {
			// A reused token keeps its current expiry unless that expiry is below
			// SSO_DEFAULT_TIMEOUT; a remember-me login does not lengthen it to SSO_RM_TIMEOUT.
			expireMinTokenAndUserId(token, userId);
		}

		return token;
	}
	
	public int getExpireTime(boolean rememberme){
		return rememberme ? SSO_RM_TIMEOUT : SSO_DEFAULT_TIMEOUT;
	}

	public void logout(String token) {
		// An unknown or expired token makes logout return without deleting anything.
		Long userId = fetch(token);

		if (Util.isEmpty(userId)) {
			return;
		}

		delTokenAndUserId(token, String.valueOf(userId));
	}

	// extends the session to at least the default timeout when it is about to expire
	private void expireMinTokenAndUserId(String token, String userId) {
		if (Util.isEmpty(token) || Util.isEmpty(userId)) {
			return;
		}

		// Only the user key's TTL is read, but when it is low both the user and token entries are
		// reset; the local entry is not touched.
		long ttl = redisDao.ttl(getUserKey(userId));

		// For example, a ttl of 1800 is raised to 3600, while a ttl of 7200 is left alone.
		if (ttl < SSO_DEFAULT_TIMEOUT) {
			RedisUniUtil.expire(redisDao, SSO_KEY_USER, userId,
					SSO_DEFAULT_TIMEOUT);
			RedisUniUtil.expire(redisDao, SSO_KEY_TOKEN, token,
					SSO_DEFAULT_TIMEOUT);
		}

	}

	private String getUserKey(String userId) {

		return StringUtil.format(SSO_KEY_USER, userId);
	}

	private void setTokenAndUserId(String token, String userId, int time) {
		RedisUniUtil.setWithExpire(redisDao, SSO_KEY_USER, userId, token, time);
		// fetch reads this token-to-user entry, so it decides whether a token still resolves.
		RedisUniUtil.setWithExpire(redisDao, SSO_KEY_TOKEN, token, userId, time);
		RedisUniUtil
				.setWithExpire(redisDao, SSO_KEY_LOCAL, token, userId, time);
	}

	private void delTokenAndUserId(String token, String userId) {
		// The local entry written at login is not deleted here; it lapses only by its own expiry.
		RedisUniUtil.del(redisDao, SSO_KEY_TOKEN, token);
		RedisUniUtil.del(redisDao, SSO_KEY_USER, userId);
	}

	public Long fetch(String token) {

		String userId = RedisUniUtil.get(redisDao, SSO_KEY_TOKEN, token);
		if (!Util.isEmpty(userId)) {

			// Long.parseLong throws NumberFormatException if the stored value is not a decimal
			// number.
			return Long.parseLong(userId);
		}
		return null;
	}

}
