/*
 * A settings screen built on the shared data activity: it shows the username, the app version, the
 * account picker and favourite-number checkboxes, plus buttons for sending feedback email and
 * logging out. onCreate inflates the settings layout once, then each resume reruns the inherited
 * fetch. While the fetch runs, dataWillBeFetched switches to a loading view inside the same layout
 * instead of the splash, and onDataReceived fills the views and shows the main view again.
 * Pressing back is refused while numbers are listed but none is ticked.
 */
package ca.valdelix.android.phoneportal.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import ca.valdelix.android.phoneportal.R;
import ca.valdelix.android.phoneportal.SLog;
import ca.valdelix.android.phoneportal.analytics.Analytics;
import ca.valdelix.android.phoneportal.util.UIUtil;

public class SettingsActivity extends PhonePortalDataActivity {
	
	private static final String TAG = "SettingsActivity";
	
    private TextView usernameTextView;
    private TextView versionTextView;
    private Button logoutButton;
    private View emailButton;
    private View mainView;
    private View loadingView;
    private View includeLogLabel;
    private CheckBox includeLogCheckBox;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		// Set after super.onResume has started the fetch; the click and checkbox listeners read
		// this field when they fire.
		analytics = Analytics.getAnalytics(getApplication());
		analytics.trackPageView(TAG);
	}

	@Override
	protected void dataWillBeFetched() {
		showLoadingView();
	}
	
	@Override
	protected void onDataReceived() {
		super.onDataReceived();
		populateActivity();
	}
	
	private void showMainView() {
		loadingView.setVisibility(View.GONE);
		mainView.setVisibility(View.VISIBLE);
	}
	
	private void showLoadingView() {
		loadingView.setVisibility(View.VISIBLE);
		mainView.setVisibility(View.GONE);
	}
    
    private void init() {
    	// Must run before the lookups below; the base class's populate methods also look up the
    	// picker and number container in this layout.
    	setContentView(R.layout.settings_layout);
    	
    	mainView = findViewById(R.id.settingsScrollView);
    	loadingView = findViewById(R.id.loading);
        logoutButton = (Button) findViewById(R.id.logoutButton);
        usernameTextView = (TextView) findViewById(R.id.username);
        emailButton = findViewById(R.id.email_button);
        includeLogLabel = findViewById(R.id.include_log_label);
        includeLogCheckBox = (CheckBox) findViewById(R.id.include_log);
        versionTextView = (TextView) findViewById(R.id.version);
        
        emailButton.setOnClickListener(getEmailButtonListener());
        logoutButton.setOnClickListener(getLogoutButtonListener());
        versionTextView.setText(getVersion());
        
        includeLogLabel.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			includeLogCheckBox.toggle();
    		}
    	});
    	// Only records the choice; the checkbox state itself is read when the email button is
    	// pressed.
    	includeLogCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    			String checked = isChecked ? "Checked" : "Not Checked";
    			analytics.trackEVar("SettingsActivity Attach Log", checked);
    		}
    	});
    }
    
    protected void populateActivity() {
    	// Only called after a successful fetch, so customer is set when the username is read.
    	super.populateActivity();
    	usernameTextView.setText(customer.getUsername());
    	showMainView();
    }
    
    private String getVersion() {
        String versionText;

        try {
            // Looks up the version of the package returned by getCallingPackage, and falls back to
            // "unknown version" when that package is not found.
            PackageInfo pi = getPackageManager().getPackageInfo(thisActivity.getCallingPackage(), 0);
            versionText = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            SLog.e("SettingsActivity", "Error finding version", e);
            versionText = "unknown version";
        }
        
        return versionText;
    }
    
    private View.OnClickListener getEmailButtonListener() {
		return new View.OnClickListener() {
    		public void onClick(View v) {
    	         Intent i = new Intent(Intent.ACTION_SEND);
    	         // The rfc822 type limits the chooser to apps that handle email, and the log file
    	         // is attached only when the checkbox is ticked.
    	         i.setType("message/rfc822");
    	         i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"feedback@support.example"});
    	         i.putExtra(Intent.EXTRA_SUBJECT, "Home Phone Android Application Feedback");
    	         if (includeLogCheckBox.isChecked()) {
    	        	 i.putExtra(Intent.EXTRA_STREAM, SLog.getFileUri());
    	         }
    	         
    	         // Two leading newlines leave room above the device details for the user's
    	         // message.
    	         String body = "\n\nApp Version: " + getVersion() +
    	        		"\nModel number: " + Build.MODEL +
    	        		"\nBuild number: " + Build.ID +
    	        		"\nAndroid Version: " + Build.VERSION.RELEASE;
    	         i.putExtra(Intent.EXTRA_TEXT   , body);
    	         analytics.trackEvent("SettingsActivity Email Us");
    	         startActivity(Intent.createChooser(i, "Send mail..."));
    		}
    	};
    }
    
    private View.OnClickListener getLogoutButtonListener() {
		return new View.OnClickListener() {
    		public void onClick(View v) {
    			analytics.trackEvent("SettingsActivity Log Out");
    			// Result code 100 goes back to whichever screen started this one for a result, and
    			// finishing right away delivers it.
    			SettingsActivity.this.setResult(100);
    			finish();
    		}
    	};
    }
    
    @Override
    public void onBackPressed() {
		// Back only closes the screen when there are no rows or at least one is ticked; for
		// example, three rows with none ticked show the toast and stay.
		if (isAnInboxChecked() == false &&
				phoneNumberCount() != 0) {
			UIUtil.displayToast(this, R.string.error_0_inboxes_selected);
		} else {
			finish();
		}
    }
}
