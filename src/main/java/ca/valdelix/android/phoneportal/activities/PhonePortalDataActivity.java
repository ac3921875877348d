/*
 * A base screen that loads the customer, the active account, the account list and each account's
 * phone numbers on a background task every time it resumes, then hands off to subclasses to show
 * them. onResume starts FetchDataTask. Its onPreExecute calls dataWillBeFetched, doInBackground
 * fills the protected fields, and onPostExecute calls onDataReceived on success or shows a retry
 * dialog on failure. populateActivity fills an account spinner and one checkbox row per base phone
 * number of the selected account, and the customer's active-account index is the state the spinner
 * and rows share. phoneNumberCount and isAnInboxChecked read those rows back, so they only report
 * real data after populateActivity has run.
 */
package ca.valdelix.android.phoneportal.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ca.valdelix.android.phoneportal.R;
import ca.valdelix.android.phoneportal.SLog;
import ca.valdelix.android.phoneportal.analytics.Analytics;
import ca.valdelix.android.phoneportal.analytics.IAnalytics;
import ca.valdelix.android.phoneportal.data.Account;
import ca.valdelix.android.phoneportal.data.BasePhoneNumber;
import ca.valdelix.android.phoneportal.data.Customer;
import ca.valdelix.android.phoneportal.data.DataController;
import ca.valdelix.android.phoneportal.data.NoAccountsException;
import ca.valdelix.android.phoneportal.data.PhoneNumber;
import ca.valdelix.android.phoneportal.data.SessionException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class PhonePortalDataActivity extends Activity {
	
	/**
	 * Used in log lines and as the prefix of the favourite-numbers analytics variable name.
	 */
	private static String TAG = "PhoneNumberSelectorActivity";
	
	/**
	 * Lets anonymous listeners and the inner task reach the activity; getClass() on it returns the
	 * runtime subclass, which the spinner listener checks by name.
	 */
	protected final Activity thisActivity = this;
	/**
	 * Written by FetchDataTask off the UI thread and read on the UI thread once onPostExecute has
	 * run.
	 */
	protected Customer customer;
	protected Account activeAccount;
	protected ArrayList<Account> accounts;
	/**
	 * Keyed by account number, one list per fetched account.
	 */
	protected Map<String, ArrayList<PhoneNumber>> phoneNumbers;
	
	protected IAnalytics analytics;
	
	@Override
	protected void onResume() {
		super.onResume();
		// A new task is created on each resume because an AsyncTask instance can execute only
		// once; data is reloaded every time the screen comes back to the front.
		new FetchDataTask().execute();
	}
	
	/**
	 * Hook run on the UI thread after a successful fetch; the default does nothing.
	 */
	protected void onDataReceived() {
	}
	
	/**
	 * The default swaps the whole content for the splash layout, so subclasses that keep their own
	 * layout override it.
	 */
	protected void dataWillBeFetched() {
		setContentView(R.layout.splash);
		findViewById(R.id.loading_spinner).setVisibility(View.VISIBLE);
	}
	
	protected void populateActivity() {
		// Both fields are set only by a successful fetch, so before that this does nothing.
		if (customer != null && accounts != null) {
			populateAccounts();
			populatePhoneNumbers();
		}
	}
	
	private void populateAccounts() {
		Spinner accountSpinner = (Spinner) thisActivity.findViewById(R.id.accountPicker);
		TextView accountLabel = (TextView) thisActivity.findViewById(R.id.accountLabel);
		String[] accountsStringArray = new String[accounts.size()];

		for (int i=0; i < accounts.size(); i++) {
			accountsStringArray[i] = accounts.get(i).toString();
		}
		final ArrayAdapter<String> accountsAdapter =  
			new ArrayAdapter<String>(
				getApplicationContext(),
	        	android.R.layout.simple_spinner_item,
				accountsStringArray);
		accountsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		accountSpinner.setAdapter(accountsAdapter);
		// The customer's active-account index must fall within the accounts list, because it is
		// used directly as the spinner position.
		accountSpinner.setSelection(customer.getActiveAccount());
		
		// With one account the spinner is locked and no listener is attached, so the selection
		// cannot change.
		if (accounts.size() == 1) {
			accountSpinner.setEnabled(false);
			accountLabel.setText("Account in use");
		} else {
			accountSpinner.setEnabled(true);
			accountLabel.setText("Choose an Account");
			accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			    public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
			    	// Ignores the already-active position, so the spinner reporting its initial
			    	// selection neither tracks an event nor rebuilds the rows.
			    	if (position != customer.getActiveAccount()) {
				    	// The analytics event is picked by the runtime class name; any other
				    	// subclass still switches accounts but tracks nothing.
				    	if ("AccountSetupActivity".equals(thisActivity.getClass().getSimpleName())) {
				    		Analytics.getAnalytics(getApplication()).trackEvent("AccountSetupActivity Change Account");
				    	} else if ("SettingsActivity".equals(thisActivity.getClass().getSimpleName())) {
				    		Analytics.getAnalytics(getApplication()).trackEvent("SettingsActivity Change Account");
				    	}
			    		
				    	// The index is updated first because populatePhoneNumbers reads it to
				    	// choose the account.
				    	customer.setActiveAccount(position);
						populatePhoneNumbers();
			    	}
			    }

			    public void onNothingSelected(AdapterView<?> parent) {
			    }
			});				
		}
	}
	
	/**
	 * Returns false and hides the label when the active account has no base numbers, true once one
	 * row per number is added.
	 */
	private boolean populatePhoneNumbers() {
		/*
		 * Set favourite phone numbers as checked, allow toggling of these.
		 */
		Account account = accounts.get(customer.getActiveAccount());
    	final LinearLayout container = (LinearLayout) thisActivity.findViewById(R.id.favouriteNumberContainer);
    	// Clears the old rows so switching accounts replaces the list rather than appending to it.
    	container.removeAllViews();
       	ArrayList<BasePhoneNumber> phoneNumbers = account.getBasePhoneNumbers();
    	if (phoneNumbers.size() == 0) {
    		thisActivity.findViewById(R.id.phoneNumbersLabel).setVisibility(View.GONE);
    		return false;
    	}
    	thisActivity.findViewById(R.id.phoneNumbersLabel).setVisibility(View.VISIBLE);
    	for (final BasePhoneNumber bpn : phoneNumbers) {
    		RelativeLayout numContainer = (RelativeLayout) LayoutInflater.from(thisActivity).inflate(R.layout.setup_phone_numbers, null);
    		final TextView numberLabel = (TextView) numContainer.findViewById(R.id.favouriteNumberLabel);
    		final CheckBox numberCheck = (CheckBox) numContainer.findViewById(R.id.favouritePhoneCheck);
    		
	    	numberLabel.setText(bpn.getFormattedPhoneNumber());
	    	numberLabel.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
	    			numberCheck.toggle();
	    		}
	    	});
	    	
	    	// The tag carries the number, so the listener reads it from the view it fires on.
	    	numberCheck.setTag(bpn);
	    	// The stored state is set before the listener is attached, so the initial value is
	    	// neither written back nor tracked.
	    	numberCheck.setChecked(DataController.isFavouriteNumber(
	    			getApplicationContext(), bpn));
	    	numberCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

	    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    			BasePhoneNumber bpn = (BasePhoneNumber) buttonView.getTag();
	    			DataController.setFavouriteNumber(getApplicationContext(), bpn, isChecked);
	    			String checked = isChecked ? "Checked" : "Not Checked";
	    			Analytics.getAnalytics(getApplication()).trackEVar(TAG + " Favourite Numbers", checked);
	    		}
	    	});
	
	    	container.addView(numContainer);
    	}
    	return true;
	}
	
	/**
	 * Equals the active account's base number count after populatePhoneNumbers, and zero if it
	 * returned early.
	 */
	public int phoneNumberCount() {
    	final LinearLayout container = (LinearLayout) thisActivity.findViewById(R.id.favouriteNumberContainer);
    	return container.getChildCount();
	}
	
	public boolean isAnInboxChecked() {
    	final LinearLayout container = (LinearLayout) thisActivity.findViewById(R.id.favouriteNumberContainer);
    	// Returns on the first ticked row, and false when there are no rows at all.
    	for (int i = 0; i < container.getChildCount(); i++) {
    		CheckBox check = (CheckBox) container.getChildAt(i).findViewById(R.id.favouritePhoneCheck);
    		if (check.isChecked()) {
    			return true;
    		}
    	}
    	return false;
	}
	
	private void showRetryDialog() {
		DialogInterface.OnClickListener retry = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Retrying runs onPreExecute again, so the loading state is shown before the next
				// attempt.
				new FetchDataTask().execute();
			}
		};
		DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				thisActivity.finish();
			}
		};
		// Not cancelable, so the user must either retry or leave the screen.
		AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
		builder.setMessage(R.string.error_fetching_accounts)
			   .setCancelable(false)
			   .setPositiveButton("Retry", retry)
			   .setNegativeButton("Cancel", cancel);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	protected final class FetchDataTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			dataWillBeFetched();
		}
		
		
		@Override
		protected Boolean doInBackground(Void ... args) {
			try {
				Context context = thisActivity.getApplicationContext();
				// Order matters: the customer is fetched first because fetchAccounts needs it, and
				// any of the four caught exceptions stops the sequence and returns false, leaving
				// fields already assigned with their new values.
				customer = DataController.fetchCustomer(context);
				activeAccount = DataController.fetchActiveAccount(context);
				accounts = DataController.fetchAccounts(context, customer);
				
				// A fresh map per run; two accounts with the same account number would leave only
				// the later list.
				phoneNumbers = new HashMap<String, ArrayList<PhoneNumber>>();
				for(Account account : accounts) {
					ArrayList<PhoneNumber> phoneNumberList = DataController.fetchPhoneNumbers(context, account);
					phoneNumbers.put(account.getAccountNumber(), phoneNumberList);
				}

			} catch (SessionException e) {
				SLog.e(TAG, "Expired authentication", e);
				return false;
			} catch (IOException e) {
				SLog.e(TAG, "Server returned exception", e);
				return false;
			} catch (JSONException e) {
				SLog.e(TAG, "Server returned bad data", e);
				return false;
			} catch (NoAccountsException e) {
				SLog.e(TAG, "No accounts found", e);
				return false;
			}
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Success is routed to the subclass hook; every failure path shares the one retry
			// dialog.
			if (result) {
				SLog.v(TAG, "FetchAccountsTask Success");
				onDataReceived();
			} else {
				SLog.e(TAG, "FetchAccountsTask Failed");
				showRetryDialog();
			}
		}
	}
}
