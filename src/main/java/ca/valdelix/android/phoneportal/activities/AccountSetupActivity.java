package ca.valdelix.android.phoneportal.activities;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import ca.valdelix.android.phoneportal.R;
import ca.valdelix.android.phoneportal.analytics.Analytics;
import ca.valdelix.android.phoneportal.util.UIUtil;

/**
 * Activity for setting up application data on first login.
 * 
 * The Activity checks to see if the current customer has any phone numbers.
 * If they do, ask the user what inboxes they'd like to load.
 */
public class AccountSetupActivity extends PhonePortalDataActivity {
	
    private static final String TAG = "AccountSetupActivity";
	
    @Override
    protected void onResume() {
        super.onResume();        
        
        analytics = Analytics.getAnalytics(this.getApplication());
        analytics.trackPageView(TAG);
    }
    
    @Override
    protected void dataWillBeFetched() {
        // The splash stays up while data is fetched; populateActivity replaces it with the setup
        // layout or leaves for the overview.
        setContentView(R.layout.splash);
        this.findViewById(R.id.loading_spinner).setVisibility(View.VISIBLE);
    }
    
    @Override
    protected void onDataReceived() {
    	super.onDataReceived();        
        
        populateActivity();
    }
    
    @Override
    protected void populateActivity() {
    	// Defaults to true when the extra is absent. LoginActivity passes false when it logged in
    	// with stored credentials, which skips setup.
    	boolean firstTimeLogin = getIntent().getBooleanExtra("firstTimeLogin", true);
    	
    	if (firstTimeLogin)
    	{        
			// Load GUI
			setContentView(R.layout.setup_activity_layout);
			// Runs after the setup layout is set as the content view.
			super.populateActivity();
			
			// If the phone number count is 0 there are no inboxes to choose. Load the overview activity.
			if(this.phoneNumberCount() == 0) { 
				this.loadAccountOverviewActivity();
			}
	
			// Set Done button click Listener
			Button doneButton = (Button)findViewById(R.id.doneButton);
			doneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(isAnInboxChecked()) {
						loadAccountOverviewActivity();
					}
					else {
						// With no phone numbers, pressing Done without a checked inbox gives no
						// message.
						if(phoneNumberCount() > 0) {
							UIUtil.displayToast(thisActivity, R.string.error_0_inboxes_selected);
						}
					}
				}	
				
			});
    	}
    	else loadAccountOverviewActivity();
    }
    
	/** Loads the Account Overview activity and ends this activity */
	private void loadAccountOverviewActivity() {
		Intent i = new Intent(this.thisActivity, AccountOverviewActivity.class);
		startActivity(i);
		finish();
		// Called after startActivity and finish to suppress the transition animation.
		overridePendingTransition(0, 0);
	}
}
