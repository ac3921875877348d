/*
 * Delegates to the analytics implementation's getInstance, so every screen reports through the
 * instance it returns for this Application.
 */
package ca.valdelix.android.phoneportal.analytics;

import android.app.Application;

/**
 * Hands out the application's one IAnalytics.
 */
public final class Analytics {

	private Analytics() {
	}

	public static IAnalytics getAnalytics(Application application) {
		return OmnitureAnalytics.getInstance(application);
	}
}
