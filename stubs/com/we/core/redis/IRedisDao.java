package com.we.core.redis;

/** Stand-in for the core library's IRedisDao, which can't be had. */
public interface IRedisDao {
	public String get(String key);

	public void setex(String key, int seconds, String value);

	public void expire(String key, int seconds);

	public void del(String key);

	public long ttl(String key);
}
