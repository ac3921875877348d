package ca.valdelix.android.phoneportal.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import ca.valdelix.android.phoneportal.SLog;
import ca.valdelix.android.phoneportal.net.NetUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry point for portal data. Raw JSON responses are cached in SharedPreferences, keyed by
 * the full request URI. Cached entries never expire; only logout removes them.
 */
public class DataController {

	private static final String TAG = "DataController";
	
	// Application-wide SharedPreferences collections
	private static final String REQUEST_CACHE_PREFS ="REQUEST_CACHE_PREFS";
	private static final String FAVOURITE_NUMBERS_PREFS ="FAVOURITE_NUMBERS_PREFS";
	
	////////////////////////////////////////////////
	// LOGIN, FETCH & LOGOUT
	////////////////////////////////////////////////
	
	/**
	 * Sets the given username & password on the Customer and logs in.
	 * @param context
	 * @param username
	 * @param password
	 * @return the login status reported by the Customer
	 */
	public static int login(Context context, String username,String password) {
		SLog.v(TAG,"login");
	
		// The credentials are set on the returned Customer before login, so they stay set whatever
		// status login returns.
		Customer customer = fetchCustomer(context);
		customer.setUsername(username);
		customer.setPassword(password);
		return customer.login();
	}

	/**
	 * Logs the Customer out and clears the request cache and the favourite numbers.
	 * @param context
	 */
	public static void logout(Context context) {
		SLog.v(TAG,"logout");
		
		Customer customer = fetchCustomer(context);
		customer.doLogout();
		
		// Both stores are cleared after doLogout. The next fetch then goes to the network, and
		// every number counts as a favourite again.
		SharedPreferences shPrefs = context.getSharedPreferences(REQUEST_CACHE_PREFS, 0);
		Editor e = shPrefs.edit();
		e.clear();
		e.commit();
		
		shPrefs = context.getSharedPreferences(FAVOURITE_NUMBERS_PREFS, 0);
		e = shPrefs.edit();
		e.clear();
		e.commit();
	}

	/**
	 * Will Return the Customer object for the provided context.
	 * @param context
	 */
	public static Customer fetchCustomer(Context context) {
		SLog.v(TAG,"fetchCustomer");
		return Customer.getInstance(context);
	}

	/**
	 * Will fetch and return the active account of the current customer.
	 * @param context
	 * @throws JSONException
	 * @throws IOException
	 * @throws SessionException
	 * @throws NoAccountsException 
	 */
	public static Account fetchActiveAccount(Context context) throws JSONException, IOException, SessionException, NoAccountsException {
		SLog.v(TAG,"fetchActiveAccount");
		Customer customer = fetchCustomer(context);
		ArrayList<Account> accounts = fetchAccounts(context,customer);
		// getActiveAccount() is used as a list index. A value outside the fetched list makes get
		// throw IndexOutOfBoundsException.
		return accounts.get(customer.getActiveAccount());
	}


	/**
	 * Returns the customer's accounts, using the cached response when there is one.
	 * @param context 
	 * @param customer
	 * @throws JSONException
	 * @throws IOException
	 * @throws SessionException
	 * @throws NoAccountsException if the response contains no accounts
	 */
	public static ArrayList<Account> fetchAccounts(Context context,Customer customer) throws JSONException, IOException, SessionException, NoAccountsException {
		SLog.v(TAG,"fetchAccounts");
		JSONArray accountArray =null;
		ArrayList<Account> accounts = new  ArrayList<Account>();
		String uriString = "https://portal.example/api/accounts";
			
		SharedPreferences shPrefs = context.getSharedPreferences(REQUEST_CACHE_PREFS, 0);
		String req = shPrefs.getString(uriString, null);

		if(req==null){
			SLog.v(TAG,"fetchAccounts NEW REQUEST");
			accountArray = NetUtil.getJSONArray(context,uriString);
			Editor e = shPrefs.edit();
			// An empty response is cached too. Once it is stored, every later call throws
			// NoAccountsException until logout clears the cache.
			e.putString(uriString, accountArray.toString());
			e.commit();	
		}
		else{
			SLog.v(TAG,"fetchAccounts REQUEST RESPONSE CACHED");
			accountArray = new JSONArray(req);
		}
			
		if(accountArray.length()>0){

			//Clear and initialize account array
			accounts.clear();

			for(int j=0; j<accountArray.length();j++){
				//Retrieve account data from JSON array and add as Account objects to account array
				JSONObject accountJSON =  accountArray.getJSONObject(j);
				Account account = new Account(accountJSON);
				// Each account needs one more lookup, from the network or the cache, to get its
				// phone numbers URI.
				account.setPhoneNumbersUri(fetchPhoneNumbersUri(context,account));
				accounts.add(account);
			}
		}
		else{
			throw new NoAccountsException();
		}
		return accounts;
	}

	/**
	 * Returns the phone numbers URI of the given account, or null if the request is rejected as invalid.
	 * @param context 
	 * @param account
	 * @throws JSONException
	 * @throws IOException
	 * @throws SessionException
	 */
	private static String fetchPhoneNumbersUri(Context context, Account account) throws JSONException, IOException, SessionException {
		SLog.v(TAG,"fetchPhoneNumbersUri");
		String phoneNumbersUri = null;
		JSONObject accountObject = null;
		String uriString = "https://portal.example"+account.getUri(); 
		
		SharedPreferences shPrefs = context.getSharedPreferences(REQUEST_CACHE_PREFS, 0);
		String req = shPrefs.getString(uriString, null);
		if(req==null){
			SLog.v(TAG,"fetchPhoneNumbersUri NEW REQUEST");
			try {
				accountObject = NetUtil.getJSONObject(context,uriString);
			} catch (NetUtil.InvalidRequestIOException e) {
				// A rejected request caches nothing, so the lookup is tried again on the next
				// call. Until then the account gets a null URI.
				return phoneNumbersUri;
			}
			Editor e = shPrefs.edit();
			e.putString(uriString, accountObject.toString());
			e.commit();	
		}
		else{
			SLog.v(TAG,"fetchPhoneNumbersUri REQUEST RESPONSE CACHED");
			accountObject = new JSONObject(req);
		}
		
		// optString gives an empty string, not null, when the key is absent.
		phoneNumbersUri = accountObject.optString("phoneNumbersUri");
		return phoneNumbersUri;
	}

	
	/**
	 * Returns the phone number of the active account that matches selectedPhoneNumber, or null.
	 * @param context 
	 * @param customer
	 * @param selectedPhoneNumber
	 * @throws SessionException 
	 * @throws IOException 
	 * @throws JSONException 
	 * @throws NoAccountsException 
	 */
	public static PhoneNumber fetchPhoneNumber(Context context,
			Customer customer,String selectedPhoneNumber) throws JSONException, IOException, SessionException, NoAccountsException {
		SLog.v(TAG,"fetchPhoneNumber");

		PhoneNumber phoneNumber =null;
		// Only the active account is searched. The first exact, case-sensitive match is returned,
		// or null when nothing matches.
		Account activeAccount = fetchActiveAccount(context);
		ArrayList<PhoneNumber> phoneNumbers = fetchPhoneNumbers(context,activeAccount);
		for(PhoneNumber p : phoneNumbers){
			if(p.getPhoneNumber().equals(selectedPhoneNumber)){
				return p;
			}
		}
		return phoneNumber;
	}

	
	public static ArrayList<PhoneNumber> fetchPhoneNumbers(Context context,Account activeAccount) throws JSONException, IOException, SessionException {
		SLog.v(TAG,"fetchPhoneNumbers");
		ArrayList<PhoneNumber> phoneNumbers = new ArrayList<PhoneNumber>();
		// A null URI returns an empty list without making any request.
		if(activeAccount.getPhoneNumbersUri()!=null){
			
			
			String uriString = "https://portal.example"+activeAccount.getPhoneNumbersUri();
			SharedPreferences shPrefs = context.getSharedPreferences(REQUEST_CACHE_PREFS, 0);
			String req = shPrefs.getString(uriString, null);
	
			if(req==null){
				SLog.v(TAG,"fetchPhoneNumbers NEW REQUEST");
				JSONArray arr = NetUtil.getJSONArray(context,uriString);
				Editor e = shPrefs.edit();
				e.putString(uriString, arr.toString());
				e.commit();	
			}
			else{
				SLog.v(TAG,"fetchPhoneNumbers REQUEST RESPONSE CACHED");
				JSONArray arr = new JSONArray(req);
			}
			
			// The phone number list itself is always requested again; only the details come from the cache
			JSONArray arr = NetUtil.getJSONArray(context,uriString);
			for(int i=0;i<arr.length();i++){
				JSONObject detailsJSON = arr.getJSONObject(i);
				PhoneNumber phoneNumber = new PhoneNumber();
				phoneNumber.setPhoneNumber(detailsJSON.optString("phoneNumber"));
				phoneNumber.setDetailsUri(detailsJSON.optString("uri"));
				phoneNumber.setPlan(detailsJSON.optString("plan"));
				
				String detailsUri = "https://portal.example"+phoneNumber.getDetailsUri();
				// Details are cached per details URI, so each number needs at most one details
				// request until logout.
				String req2 = shPrefs.getString(detailsUri, null);
				JSONObject detailsObject = null;
				if(req2==null){
					SLog.v(TAG,"fetchPhoneNumbersDetails NEW REQUEST");
					detailsObject = NetUtil.getJSONObject(context,detailsUri);
					
					Editor e2 = shPrefs.edit();
					e2.putString(detailsUri, detailsObject.toString());
					e2.commit();
				}
				else{
					SLog.v(TAG,"fetchPhoneNumbersDetails REQUEST RESPONSE CACHED");
					detailsObject = new JSONObject(req2);
				}
				// populate runs after setPlan and overwrites plan with the value from the details
				// response. If that response has no plan, plan becomes empty.
				phoneNumber.populate(detailsObject);
				phoneNumbers.add(phoneNumber);
			}
		}
		return  phoneNumbers;
	}	

	////////////////////////////////////////////////
	// SHARED PREFERENCES METHODS
	////////////////////////////////////////////////
	
	public static void setFavouriteNumber(Context context, BasePhoneNumber number, boolean newSetting) {
		SLog.v(TAG,"setFavouriteNumber");
		SharedPreferences shPrefs = context.getSharedPreferences(FAVOURITE_NUMBERS_PREFS, 0);
		// The key is the number string alone, so all objects with the same number share one
		// setting.
		String key = number.getPhoneNumber();
		Editor e = shPrefs.edit();
		e.putBoolean(key, newSetting);
		e.commit();
	}
	
	public static boolean isFavouriteNumber(Context context, BasePhoneNumber number) {
		SLog.v(TAG,"isFavouriteNumber");
		SharedPreferences shPrefs = context.getSharedPreferences(FAVOURITE_NUMBERS_PREFS, 0);
		String key = number.getPhoneNumber();
		if(shPrefs.contains(key)){
			return shPrefs.getBoolean(key, false);		
		}
		else{
			// A number that was never set counts as a favourite, and it is one again after logout
			// clears this store.
			return true;
		}
	}
	
	////////////////////////////////////////////////
	// OTHER PhoneNumber POPULATE METHODS
	////////////////////////////////////////////////

	public static void loadPhoneFeatures(Context context, PhoneNumber number) throws JSONException, IOException, SessionException {
		SLog.v(TAG,"loadPhoneFeatures");
		String uriPath = "https://portal.example"+ number.getFeaturesUri();
		// Nothing is cached here: every call makes a request and replaces the number's feature
		// list.
		JSONArray arr = NetUtil.getJSONArray(context,uriPath);
		number.loadFeatures(arr);
	}
	
	public static void loadVoicemailDetails(Context context, PhoneNumber number) throws JSONException, IOException, SessionException {
		SLog.v(TAG,"loadVoicemailDetails");
		// loadPhoneFeatures must run first. Before that the feature list is null, and this check
		// throws NullPointerException.
		if(number.doesPhoneNumberHaveVoicemail() ){
			String uriPath = "https://portal.example"+ number.getVoicemailUri();
			JSONObject jsonObj = NetUtil.getJSONObject(context,uriPath);
			number.populateDetails(jsonObj);
		}
		
	}

}
