/*
 * Shows the feature settings of one phone number, given by the "number" extra, in three tabs. Each
 * resume sets the layout again, shows the formatted number, clears the tabs and starts LoadData.
 * LoadData fetches the PhoneNumber for the static customer and loads its features into the static
 * phoneNumber field, then builds the tabs on success. The info button opens a help dialog scrolled
 * to the section of the current tab. A logout result of 100 from a child is passed up to the
 * caller.
 */
package ca.valdelix.android.phoneportal.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import ca.valdelix.android.phoneportal.R;
import ca.valdelix.android.phoneportal.SLog;
import ca.valdelix.android.phoneportal.activities.features.CallingFeaturesActivity;
import ca.valdelix.android.phoneportal.activities.features.PrivacyFeaturesActivity;
import ca.valdelix.android.phoneportal.activities.features.VoicemailFeaturesActivity;
import ca.valdelix.android.phoneportal.analytics.Analytics;
import ca.valdelix.android.phoneportal.analytics.IAnalytics;
import ca.valdelix.android.phoneportal.data.Customer;
import ca.valdelix.android.phoneportal.data.DataController;
import ca.valdelix.android.phoneportal.data.PhoneNumber;
import ca.valdelix.android.phoneportal.util.MenuHandler;
import ca.valdelix.android.phoneportal.util.StringFormatUtil;

public class FeaturesActivity extends TabActivity {
	private static final String TAG = "FeaturesActivity";
	/**
	 * Static, so its value is shared by every instance and outlives this activity. LoadData
	 * assigns it on a background thread.
	 */
	public static PhoneNumber phoneNumber;
	/**
	 * Passed to fetchPhoneNumber as it stands; this class never assigns it.
	 */
	public static Customer customer;
	
	/**
	 * Lets the anonymous listeners refer to the activity directly.
	 */
	private final Activity thisActivity = this;
	/**
	 * Read from the intent on each resume and passed to MenuHandler so menu actions act on this
	 * number.
	 */
	private String mSelectedPhoneNumber;
	private IAnalytics analytics;
	
	@Override
	protected void onResume() {
		super.onResume();
		analytics = Analytics.getAnalytics(this.getApplication());
		
		// Setting the layout again on every resume rebuilds the header and the info button from
		// scratch.
		setContentView(R.layout.features_main_layout);
		mSelectedPhoneNumber=getIntent().getStringExtra("number");

		TextView txtPhoneNumber = (TextView)this.findViewById(R.id.textPhoneNumber);
		txtPhoneNumber.setText(StringFormatUtil.formatPhoneNumber(mSelectedPhoneNumber));
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		ImageButton featureInfo = (ImageButton)this.findViewById(R.id.feature_info);
		featureInfo.setOnClickListener(this.getFeatureInfoListener());	
		// buildTabHost adds three tabs after each successful load, so clearing first stops a
		// resume from duplicating them.
		getTabHost().clearAllTabs();
		new LoadData().execute();
	}
	
	/** Handles when the user logs out of the application */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    if(resultCode == 100) { // logout
			// Passing 100 on lets AccountOverviewActivity run the logout.
			this.setResult(100);
			finish();
	    }
	}
	
	/** Builds the Tab Bar */
	private void buildTabHost() {
		Resources res = this.getResources();
		TabHost tabHost = this.getTabHost();
		Intent intent;
		
		// The order of adding fixes the tab indices (voicemail 0, calling 1, privacy 2) that the
		// help dialog uses to pick a section.
		intent = new Intent().setClass(this, VoicemailFeaturesActivity.class);
		// Only the voicemail tab's intent carries FLAG_ACTIVITY_CLEAR_TOP.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		TabHost.TabSpec spec = tabHost.newTabSpec("voicemail").setIndicator("Voicemail", res.getDrawable(R.drawable.tab_voicemail)).setContent(intent);
		tabHost.addTab(spec);
		
		intent = new Intent().setClass(this, CallingFeaturesActivity.class);
		spec = tabHost.newTabSpec("calling").setIndicator("Calling", res.getDrawable(R.drawable.tab_calling)).setContent(intent);
		tabHost.addTab(spec);
		
		intent = new Intent().setClass(this, PrivacyFeaturesActivity.class);
		spec = tabHost.newTabSpec("privacy").setIndicator("Privacy", res.getDrawable(R.drawable.tab_privacy)).setContent(intent);
		tabHost.addTab(spec);
	}
	
	private View.OnClickListener getFeatureInfoListener() {
	    return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open an AlertDialog with information
                LayoutInflater inflater = (LayoutInflater) thisActivity.getSystemService(LAYOUT_INFLATER_SERVICE);
                // All three help sections are filled in, whatever tab is current; the scroll below
                // chooses which one is shown first.
                final View layout = inflater.inflate(R.layout.feature_info_dialog, (ViewGroup) findViewById(R.id.layout_root));
                
                Spannable voicemailSpan = (Spannable)Html.fromHtml(
                        getString(R.string.feature_voicemail_info));
                TextView voicemailTextView = (TextView) layout.findViewById(R.id.feature_voicemail_info);
                voicemailTextView.setText(voicemailSpan);
                
                Spannable callingSpan = (Spannable)Html.fromHtml(
                        getString(R.string.feature_calling_info));
                TextView callingTextView = (TextView) layout.findViewById(R.id.feature_calling_info);
                callingTextView.setText(callingSpan);
                
                Spannable privacySpan = (Spannable)Html.fromHtml(
                        getString(R.string.feature_privacy_info));
                TextView privacyTextView = (TextView) layout.findViewById(R.id.feature_privacy_info);
                privacyTextView.setText(privacySpan);

                AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                builder.setView(layout);
                AlertDialog dialog = builder.create();
                dialog.show();
                
                // Scroll to the correct location
                final ScrollView root = (ScrollView) dialog.findViewById(R.id.layout_root);
                // Posting defers the measurement until the dialog has been laid out. Before that,
                // getTop() would return 0. If the calling section's top is at 420 px, the view
                // scrolls to y = 420.
                root.post(new Runnable() {
                    @Override
                    public void run() {
                        int currentTab = getTabHost().getCurrentTab();
                        int scrollTo = 0;
                        
                        // Any tab index other than 0, 1 or 2 leaves scrollTo at 0 and sends no
                        // analytics event.
                        if(currentTab == 0) {
                            analytics.trackEvent("FeaturesActivity Voicemail Help");
                            
                            View v = layout.findViewById(R.id.feature_voicemail_info);
                            scrollTo = v.getTop();
                        }
                        else if(currentTab == 1) {
                            analytics.trackEvent("FeaturesActivity Calling Help");
                            
                            View v = layout.findViewById(R.id.feature_calling_info);
                            scrollTo = v.getTop();
                        }
                        else if(currentTab == 2) {
                            analytics.trackEvent("FeaturesActivity Privacy Help");
                            
                            View v = layout.findViewById(R.id.feature_privacy_info);
                            scrollTo = v.getTop();
                        }

                        root.scrollTo(0, scrollTo);
                    }
                });
            }
        };
	}
    
    /** Menu Handling **/
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return MenuHandler.inflate(thisActivity, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings and voicemail are tracked; every item is then handled by MenuHandler with the
        // selected number.
        int itemId = item.getItemId();
        
        if(itemId == R.id.menu_settings) {
            analytics.trackEvent("FeaturesActivity Settings");
        }
        else if(itemId == R.id.menu_voicemail) {
            analytics.trackEvent("FeaturesActivity Voicemail");
        }
        
        return MenuHandler.onOptionSelected(thisActivity, item, mSelectedPhoneNumber);
    }
	
    
    /**
     * Fetches the selected phone number and loads its features.
     * Builds the tabs when loading succeeds
     */
	private final class LoadData extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Runs on the UI thread before the background fetch. It shows the loading view,
			// selects tab 0, and then removes all tabs.
			FeaturesActivity.this.findViewById(R.id.loading).setVisibility(View.VISIBLE);
			FeaturesActivity.this.getTabHost().setCurrentTab(0);
			FeaturesActivity.this.getTabHost().clearAllTabs();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			try {
				// Reads the extra again rather than using mSelectedPhoneNumber; both come from the
				// same intent.
				String selectedPhoneNumber = getIntent().getStringExtra("number");
				Context c = getApplicationContext();
				
				// The static field is set before the features load, so it holds the fetched number
				// even if loadPhoneFeatures then throws.
				FeaturesActivity.phoneNumber = DataController.fetchPhoneNumber(
				        c, customer, selectedPhoneNumber);
				DataController.loadPhoneFeatures(c, FeaturesActivity.phoneNumber);

				return true;
			}
			catch (Exception e) {
				// Any exception is logged and turned into a false result.
				SLog.e(TAG, "LoadData exception", e);
			}
			
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			// The loading view is hidden in both outcomes. On failure no tabs are built and only a
			// log line is written.
			FeaturesActivity.this.findViewById(R.id.loading).setVisibility(View.GONE);

			if(result) {
				SLog.v(TAG, "LoadData successful");
				buildTabHost();
			}
			else {
				SLog.v(TAG, "LoadData error");
			}
		}
	}
}
