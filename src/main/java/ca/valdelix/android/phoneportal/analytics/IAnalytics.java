/*
 * Screens call these with plain names and values; how each call is recorded depends on the
 * implementation Analytics hands out.
 */
package ca.valdelix.android.phoneportal.analytics;

/**
 * What the screens report: pages viewed, events, and named values (eVars).
 */
public interface IAnalytics {
	void trackPageView(String pageName);

	void trackEvent(String eventName);

	void trackEVar(String name, String value);
}
