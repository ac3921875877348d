/*
 * Mutable holder filled field by field through setters, as Account does while parsing; formatting
 * for display is done on demand.
 */
package ca.valdelix.android.phoneportal.data;

import ca.valdelix.android.phoneportal.util.StringFormatUtil;

/**
 * A phone number as the accounts answer lists it: the number, the URI of its details and its plan.
 */
public class BasePhoneNumber {
	protected String phoneNumber;
	protected String detailsUri;
	protected String plan;

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getDetailsUri() {
		return detailsUri;
	}

	public void setDetailsUri(String detailsUri) {
		this.detailsUri = detailsUri;
	}

	public void setPlan(String plan) {
		this.plan = plan;
	}

	/**
	 * Formats from the raw stored number on every call; nothing is cached, so a later
	 * setPhoneNumber is reflected at once.
	 */
	public String getFormattedPhoneNumber() {
		return StringFormatUtil.formatPhoneNumber(phoneNumber);
	}
}
