/*
 * Lists the active account's favourite phone numbers as inflated rows, each with a voicemail row
 * and a features row that open the matching screen for that number. When the data arrives,
 * populateActivity builds the rows from the inherited phoneNumbers map. A background task then
 * loads features and voicemail details for every number of the account and, on success, runs
 * populateActivity again so the new message counts show. Three panels (loading, upsell, main) are
 * switched by the show helpers, each of which leaves exactly one visible. A child result of 100
 * logs out and returns to LoginActivity.
 */
package ca.valdelix.android.phoneportal.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.valdelix.android.phoneportal.R;
import ca.valdelix.android.phoneportal.SLog;
import ca.valdelix.android.phoneportal.analytics.Analytics;
import ca.valdelix.android.phoneportal.data.DataController;
import ca.valdelix.android.phoneportal.data.PhoneNumber;
import ca.valdelix.android.phoneportal.data.SessionException;
import ca.valdelix.android.phoneportal.util.MenuHandler;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Displays the favourite phone numbers of the active account, each with links to its
 * voicemail inbox and its features. Shows an upsell view when the account has no phone numbers.
 */
public class AccountOverviewActivity extends PhonePortalDataActivity {
	
	/**
	 * Used both as the log tag and as the page name sent to analytics.
	 */
	private static String TAG = "AccountOverviewActivity";
	
	private View loadingView;
	private View upsellView;
	private View mainView;
	/**
	 * Container that holds one inflated row per favourite number; it is emptied and refilled on
	 * each populate.
	 */
	private ViewGroup phoneNumbersView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.account_overview_layout);

		// The show helpers and populateActivity use these references, so they stay null until this
		// point.
		loadingView = findViewById(R.id.loading);
		upsellView = findViewById(R.id.upsell);
		mainView = findViewById(R.id.main);
		phoneNumbersView = (ViewGroup) findViewById(R.id.phoneNumbers);
	}
	
	@Override
    protected void onDataReceived() {
		super.onDataReceived();
		populateActivity();
		// Rows are first built from what is already loaded, with unloaded counts hidden; the task
		// then rebuilds them once details for every number have been fetched.
		new FetchPhoneNumberDetailsTask().execute();
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Reassigned on each resume and used by the menu handler below.
        analytics = Analytics.getAnalytics(this.getApplication());
        analytics.trackPageView(TAG);
    }
	
	/** Menu Handling **/
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return MenuHandler.inflate(thisActivity, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.menu_settings) {
			// Only the settings item is tracked, but every item is still passed on to MenuHandler.
			analytics.trackEvent("AccountOverviewActivity Settings");
		}
		
		return MenuHandler.onOptionSelected(thisActivity, item);
	}
	
	/** 
	 * Handles when the user logs out of the application, 
	 * returns immediately to the Login Screen
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
		// 100 is the logout code; FeaturesActivity passes it up by setting 100 as its own result
		// and finishing.
		if (resultCode == 100) { // logout
	       DataController.logout(thisActivity.getApplicationContext());
			
		   Intent i = new Intent(thisActivity, LoginActivity.class);
		   startActivity(i);
		   // Finishing here keeps Back on the login screen from returning to this account's
		   // overview.
		   finish();
		}
	}
	
	@Override
	protected void populateActivity() {
	    SLog.v(TAG, "populateActivity");
		// The map is keyed by account number. When there is no list, nothing below runs, so the
		// current panel, for example the loading view, stays as it was.
		ArrayList<PhoneNumber> activePhoneNumbers = this.phoneNumbers.get(activeAccount.getAccountNumber());
		
		if (activePhoneNumbers != null) {
		    // Clearing first keeps the second populate, after the details task, from adding each
		    // row twice.
		    phoneNumbersView.removeAllViews();
		    
    		if (activePhoneNumbers.size() > 0) {
    			
    			for(PhoneNumber number : activePhoneNumbers) {  			    				
    			    // Only favourite numbers get a row. A non-empty list with no favourites still
    			    // shows the main view, but with no rows.
    			    if(DataController.isFavouriteNumber(
    			    		this.getApplicationContext(), number)) {
			            View view = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.account_phone_number, null);
			            TextView phoneNumberText = (TextView) view.findViewById(R.id.phone_num_text);
			            RelativeLayout voicemailRow = (RelativeLayout) view.findViewById(R.id.voicemailRow);
			            View featuresRow = view.findViewById(R.id.featuresRow);
			            TextView voicemailCountText = (TextView) view.findViewById(R.id.voicemail_count);
			            
			            phoneNumberText.setText(number.getFormattedPhoneNumber());
			            
			            // -1 marks a count not loaded yet and hides the badge. Any other value is
			            // shown, so 3 shows "3" and 0 shows "0".
			            if(number.getNewMessageCount() == -1) { // message count not loaded yet
			            	voicemailCountText.setVisibility(View.GONE);
			            }
			            else {
			            	voicemailCountText.setVisibility(View.VISIBLE);
			            	// The empty-string concatenation turns the int into text; an int
			            	// passed straight to setText would be read as a string resource id.
			            	voicemailCountText.setText("" + number.getNewMessageCount());
			            }
			            
			            // The PhoneNumber is stored on the row, and the listener reads it back
			            // from the clicked view.
			            voicemailRow.setTag(number);
			            voicemailRow.setOnClickListener(new View.OnClickListener() { // listen for voicemail inbox
							@Override
							public void onClick(View v) {
								PhoneNumber number = (PhoneNumber)v.getTag();
								// load voicemail details
								Intent intent = new Intent(
										thisActivity, VoicemailListActivity.class);
								Bundle extras = new Bundle();
								extras.putString("number", number.getPhoneNumber());
								intent.putExtras(extras);
								// Both rows use request code 0; onActivityResult checks only the
								// result code.
								thisActivity.startActivityForResult(intent, 0);
							}
			            });
			            
			            featuresRow.setTag(number);
			            featuresRow.setOnClickListener(new View.OnClickListener() { // listen for features
							@Override
							public void onClick(View v) {
								PhoneNumber number = (PhoneNumber)v.getTag();
								// load phone features
								Intent intent = new Intent(
										thisActivity, FeaturesActivity.class);
								Bundle extras = new Bundle();
								extras.putString("number", number.getPhoneNumber());
								intent.putExtras(extras);
								thisActivity.startActivityForResult(intent, 0);
							}
			            });
			            
			            phoneNumbersView.addView(view);
			        }
    			}
    			
    			showMainView();
    		} else {
    			// Reached only for an empty list, not a missing one.
    			showUpsellView();
    		}
		}
	}
	
	@Override
	protected void dataWillBeFetched() {
	    // Resets the panels to the loading state while a fetch runs.
	    showLoadingView();
	}
	
	private void showMainView() {
	    loadingView.setVisibility(View.GONE);
        upsellView.setVisibility(View.GONE);
        mainView.setVisibility(View.VISIBLE);
	}
	
	private void showUpsellView() {
	    loadingView.setVisibility(View.GONE);
        upsellView.setVisibility(View.VISIBLE);
        mainView.setVisibility(View.GONE);
	}
	
	private void showLoadingView() {
	    loadingView.setVisibility(View.VISIBLE);
        upsellView.setVisibility(View.GONE);
        mainView.setVisibility(View.GONE);
	}
	
	/**
	 * Reloads all phone number details.  Sets the details in the
	 * PhoneNumber object, and reloads the Activity when all finished
	 */
	protected final class FetchPhoneNumberDetailsTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Loads features and then voicemail details for each number of the account, not only the
		 * favourites. Any of the three caught exceptions stops the loop at that number and makes
		 * the result false.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			
			try {				
				Context c = thisActivity.getApplicationContext();
				
				// Reads the same inherited map and active account that populateActivity uses.
				ArrayList<PhoneNumber> phoneNumberList = phoneNumbers.get(activeAccount.getAccountNumber());
				// As in populateActivity, an account without a list has nothing to load.
				if (phoneNumberList == null) {
					return false;
				}
				
				for(PhoneNumber pn : phoneNumberList) {
					DataController.loadPhoneFeatures(c, pn);
					DataController.loadVoicemailDetails(c, pn);
				}
				
				return true;
			}			
			catch (SessionException e)
			{
				SLog.e(TAG, "Expired authentication", e);
			} 
			catch (IOException e)
			{
				SLog.e(TAG, "Server returned exception", e);
			}
			catch (JSONException e)
			{
				SLog.e(TAG, "Server returned bad data", e);
			}
			
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// On true, the rows are rebuilt on the UI thread with the fetched details. On false,
			// the failure is only logged, and the rows from the first populate stay on screen.
			if (result) {
				SLog.v(TAG,  "FetchPhoneNumberDetailsTask Success");
			    
			    populateActivity();
			}
			else {
				SLog.e(TAG,  "FetchPhoneNumberDetailsTask Failed");

			}
		}
	}
}
