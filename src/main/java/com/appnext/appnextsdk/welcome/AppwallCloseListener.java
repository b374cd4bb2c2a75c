package com.appnext.appnextsdk.welcome;

/**
 * Called after the wall hides, on a close request, a load error or the 8-second timeout.
 */
public interface AppwallCloseListener {

	/**
	 * Called when the Appwall is closed.
	 */
	public void onClose();
}
