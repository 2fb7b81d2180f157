package com.galmelia.interfaces;

public interface SSOListener {
	
	/**
	 * Called to let the mobile application know of the SSO Token
	 * @param ssoToken the SSO token
	 */
	public void onSSOToken(String ssoToken);

	/**
	 * Called when the sign-in fails; no token follows
	 */
	public default void onSSOFailure() {
	}

}
