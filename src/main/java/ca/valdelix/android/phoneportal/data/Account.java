/*
 * Builds an account from one JSON object of the accounts answer, turning each entry of its
 * phoneNumbers array into a BasePhoneNumber in array order. Everything but phoneNumbersUri is
 * fixed at construction; that one stays null until set.
 */
package ca.valdelix.android.phoneportal.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One entry of the accounts answer. The phone numbers URI comes from a second lookup of the
 * account's own URI, which DataController sets.
 */
public class Account {
	private final String accountNumber;
	private final String uri;
	private String phoneNumbersUri;
	private final ArrayList<BasePhoneNumber> basePhoneNumbers = new ArrayList<BasePhoneNumber>();

	public Account(JSONObject accountJSON) {
		accountNumber = accountJSON.optString("accountNumber");
		uri = accountJSON.optString("uri");
		JSONArray numbers = accountJSON.optJSONArray("phoneNumbers");
		// optJSONArray gives null when phoneNumbers is missing or not an array, so such an account
		// ends up with an empty number list rather than failing; missing string keys become empty
		// strings through optString.
		for (int i = 0; numbers != null && i < numbers.length(); i++) {
			JSONObject numberJSON = numbers.optJSONObject(i);
			BasePhoneNumber number = new BasePhoneNumber();
			number.setPhoneNumber(numberJSON.optString("phoneNumber"));
			number.setDetailsUri(numberJSON.optString("uri"));
			number.setPlan(numberJSON.optString("plan"));
			basePhoneNumbers.add(number);
		}
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public String getUri() {
		return uri;
	}

	public String getPhoneNumbersUri() {
		return phoneNumbersUri;
	}

	public void setPhoneNumbersUri(String phoneNumbersUri) {
		this.phoneNumbersUri = phoneNumbersUri;
	}

	/**
	 * Returns the live list, so changes made by the caller show up in this account.
	 */
	public ArrayList<BasePhoneNumber> getBasePhoneNumbers() {
		return basePhoneNumbers;
	}

	/**
	 * What the account picker shows.
	 */
	@Override
	public String toString() {
		return "Account " + accountNumber;
	}
}
