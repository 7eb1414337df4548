/*
 * Contract for issuing, revoking and resolving session tokens by user id.
 */
package com.we.sso.interfaces;

public interface ILoginService {
	public String login(long userId, boolean rememberMe);

	public void logout(String token);

	public Long fetch(String token);
}
