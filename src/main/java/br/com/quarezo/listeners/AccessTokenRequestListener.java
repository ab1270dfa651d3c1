/*
 * Callback for an access-token request: a granted token, or authentication required.
 */
package br.com.quarezo.listeners;

public interface AccessTokenRequestListener extends ErrorListener {
	public void onAccessGrant(String accessToken);
	public void onRequiredAuthenticate();
}
