package com.galmelia.interfaces;

public interface SSOParamsListener {
	
	/**
	 * Called to let the mobile application know of the SSO parameters
	 * @param params the SSO parameters
	 */
	public void onParams(String params);

}
