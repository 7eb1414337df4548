package com.we.core.redis;

import redis.clients.jedis.JedisPooled;

/** Stand-in for the core library's redis dao, which can't be had: hands each call to a real redis server. */
public class RedisDao implements IRedisDao {

	private final JedisPooled jedis;

	public RedisDao(String host, int port) {
		jedis = new JedisPooled(host, port);
	}

	public String get(String key) {
		return jedis.get(key);
	}

	public void setex(String key, int seconds, String value) {
		jedis.setex(key, seconds, value);
	}

	public void expire(String key, int seconds) {
		jedis.expire(key, seconds);
	}

	public void del(String key) {
		jedis.del(key);
	}

	public long ttl(String key) {
		return jedis.ttl(key);
	}
}
