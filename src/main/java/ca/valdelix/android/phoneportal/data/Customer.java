/*
 * Keeps the signed-in customer's credentials, session cookie and chosen account in one private
 * preferences file, and signs in against the portal's login endpoint. login reads the stored
 * username and password, so setUsername and setPassword must run first; resumeLogin is the guarded
 * form for when they may be absent. Each setter commits at once, and doLogout wipes the whole
 * file.
 */
package ca.valdelix.android.phoneportal.data;

import android.content.Context;
import android.content.SharedPreferences;

import ca.valdelix.android.phoneportal.SLog;
import ca.valdelix.android.phoneportal.net.NetResponse;
import ca.valdelix.android.phoneportal.net.NetUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in customer, one per process. Username, password, session cookie and the active
 * account index are kept in SharedPreferences, so they outlive the process.
 */
public class Customer {
	private static final String TAG = "Customer";
	private static final String CUSTOMER_PREFS = "CUSTOMER_PREFS";
	private static final String LOGIN_URI = "https://portal.example/api/login";

	/** Results of login(). */
	private static final int LOGIN_REFUSED = 0;
	private static final int LOGIN_OK = 1;
	private static final int LOGIN_NO_NETWORK = 2;

	private static Customer instance;

	private final SharedPreferences prefs;

	private Customer(Context context) {
		// Mode 0 is Context.MODE_PRIVATE, so the file belongs to this app alone.
		prefs = context.getSharedPreferences(CUSTOMER_PREFS, 0);
	}

	public static synchronized Customer getInstance(Context context) {
		if (instance == null) {
			// Stores the application context, not the caller's, so the process-wide instance does
			// not keep an activity alive; later calls ignore their context argument.
			instance = new Customer(context.getApplicationContext());
		}
		return instance;
	}

	public String getUsername() {
		return prefs.getString("username", null);
	}

	public void setUsername(String username) {
		prefs.edit().putString("username", username).commit();
	}

	public String getPassword() {
		return prefs.getString("password", null);
	}

	public void setPassword(String password) {
		prefs.edit().putString("password", password).commit();
	}

	public String getCookie() {
		return prefs.getString("cookie", null);
	}

	/**
	 * Defaults to 0, the first account, when none was chosen or after doLogout.
	 */
	public int getActiveAccount() {
		return prefs.getInt("activeAccount", 0);
	}

	public void setActiveAccount(int activeAccount) {
		prefs.edit().putInt("activeAccount", activeAccount).commit();
	}

	/**
	 * Posts the stored username and password. Returns LOGIN_OK with the session cookie kept,
	 * LOGIN_NO_NETWORK when no HTTP status came back, or LOGIN_REFUSED.
	 */
	public int login() {
		try {
			JSONObject body = new JSONObject();
			body.put("username", getUsername());
			body.put("password", getPassword());
			NetResponse response = NetUtil.post(LOGIN_URI, body);
			String setCookie = response.getSetCookie();
			// A missing Set-Cookie header is taken as a refusal even when the request itself went
			// through.
			if (setCookie == null) {
				return LOGIN_REFUSED;
			}
			// Keeps only the name=value pair before the first semicolon and drops the attributes:
			// "SID=ab12; Path=/; HttpOnly" is stored as "SID=ab12".
			prefs.edit().putString("cookie", setCookie.split(";")[0].trim()).commit();
			return LOGIN_OK;
		} catch (NetUtil.HttpErrorIOException | NetUtil.InvalidRequestIOException
				| NetUtil.InvalidPayloadIOException | NetUtil.ResourceDoesNotExistIOException e) {
			SLog.e(TAG, "Login refused", e);
			return LOGIN_REFUSED;
		} catch (IOException e) {
			SLog.e(TAG, "Login server not reached", e);
			return LOGIN_NO_NETWORK;
		} catch (JSONException e) {
			SLog.e(TAG, "Login body not built", e);
			return LOGIN_REFUSED;
		}
	}

	/**
	 * Signs in again with what is stored, as after the session expired.
	 */
	public boolean resumeLogin() {
		// Short-circuits, so no request is sent unless both credentials are stored.
		return getUsername() != null && getPassword() != null && login() == LOGIN_OK;
	}

	public void doLogout() {
		// Clears every key, the active account included, so getActiveAccount falls back to 0.
		prefs.edit().clear().commit();
	}
}
