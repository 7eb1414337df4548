package com.we.core.redis.util;

import com.we.core.common.util.StringUtil;
import com.we.core.redis.IRedisDao;

/** Stand-in for the core library's RedisUniUtil, which can't be had: works on the key "key:id". */
public class RedisUniUtil {

	public static String get(IRedisDao dao, String key, String id) {
		return dao.get(StringUtil.format(key, id));
	}

	public static void setWithExpire(IRedisDao dao, String key, String id, String value, int seconds) {
		dao.setex(StringUtil.format(key, id), seconds, value);
	}

	public static void expire(IRedisDao dao, String key, String id, int seconds) {
		dao.expire(StringUtil.format(key, id), seconds);
	}

	public static void del(IRedisDao dao, String key, String id) {
		dao.del(StringUtil.format(key, id));
	}
}
