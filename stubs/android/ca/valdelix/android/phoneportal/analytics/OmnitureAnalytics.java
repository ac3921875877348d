/*
 * Stand-in for the tracking service: the service is not rebuilt here, so each call is only
 * recorded in the log through SLog.
 */
package ca.valdelix.android.phoneportal.analytics;

import android.content.Context;

import ca.valdelix.android.phoneportal.SLog;

public final class OmnitureAnalytics implements IAnalytics {
	private static final String TAG = "Analytics";
	private static OmnitureAnalytics instance;

	private OmnitureAnalytics() {
	}

	public static synchronized OmnitureAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new OmnitureAnalytics();
		}
		return instance;
	}

	public void trackPageView(String pageName) {
		SLog.i(TAG, "page " + pageName);
	}

	public void trackEvent(String eventName) {
		SLog.i(TAG, "event " + eventName);
	}

	public void trackEVar(String name, String value) {
		SLog.i(TAG, "eVar " + name + " = " + value);
	}

	public void stop() {
		SLog.i(TAG, "stopped");
	}
}
