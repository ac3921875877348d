/*
 * Signs the user in and opens AccountSetupActivity. On each resume it reads the stored customer;
 * if both a username and a password are present, it logs in at once behind a splash screen, and
 * otherwise it shows the login form. LoginTask runs DataController.login off the UI thread and
 * acts on its integer code: 1 opens the setup screen, 2 offers a retry dialog, and any other value
 * shows an error and the form again with the username filled in. isFirstTimeLogin is passed to the
 * setup screen, which skips inbox selection when it is false.
 */
package ca.valdelix.android.phoneportal.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ca.valdelix.android.phoneportal.R;
import ca.valdelix.android.phoneportal.SLog;
import ca.valdelix.android.phoneportal.analytics.Analytics;
import ca.valdelix.android.phoneportal.analytics.IAnalytics;
import ca.valdelix.android.phoneportal.data.Customer;
import ca.valdelix.android.phoneportal.data.DataController;
import ca.valdelix.android.phoneportal.util.UIUtil;

public class LoginActivity extends Activity {
    public static final String TAG = "LoginActivity";
    
    private final Activity thisActivity = this;
	private EditText usernameField, passwordField;
	private IAnalytics analytics;
	
	/**
	 * Fetched again on each resume; a failed login clears the password on this object.
	 */
	private Customer customer;
	/**
	 * True only when onResume found no stored username or password, meaning the user typed the
	 * credentials in.
	 */
	private boolean isFirstTimeLogin;
	
	@Override
	protected void onResume() {
	    super.onResume();
	    
	    analytics = Analytics.getAnalytics(this.getApplication());
	    analytics.trackPageView(TAG);
		
		// check if username/password are already stored
		customer = DataController.fetchCustomer(getApplicationContext());
		
		// Both values must be non-null; an empty stored string still counts as present and
		// triggers an automatic login.
		if (customer.getUsername() != null && customer.getPassword() != null) {
		    isFirstTimeLogin = false;
		    new LoginTask(customer.getUsername(), customer.getPassword()).execute();
		} else {
	        isFirstTimeLogin = true;
		    displayLogin();
		}
	}
	
	private void displaySplash() {
	    setContentView(R.layout.splash);
        this.findViewById(R.id.loading_spinner).setVisibility(View.VISIBLE);
	}

	/**
	 * setContentView creates new views, so the fields are looked up again each time the form is
	 * shown.
	 */
	private void displayLogin() {
        setContentView(R.layout.login_layout);
        usernameField = (EditText)this.findViewById(R.id.username);
        passwordField = (EditText)this.findViewById(R.id.password);
        
        // set help link Listener
		TextView helpLink = (TextView)this.findViewById(R.id.help_link);
		helpLink.setOnClickListener(this.getHelpLinkListener());
		
		// set Login button Listener
		Button loginButton = (Button)this.findViewById(R.id.loginButton);
		loginButton.setOnClickListener(this.getLoginButtonListener());
	}
	
	/**
	 * Returns a listener for the Login Help request (text link).
	 */
	private View.OnClickListener getHelpLinkListener() {
	    return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open an AlertDialog with login information
                LayoutInflater inflater = (LayoutInflater) thisActivity.getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.login_help_dialog, (ViewGroup) findViewById(R.id.layout_root));

                Spannable loginHelpSpan = (Spannable)Html.fromHtml(
                        getString(R.string.login_help));
                TextView loginHelpTextView = (TextView) layout.findViewById(R.id.login_help_text);
                loginHelpTextView.setText(loginHelpSpan);
                
                // add links
                Linkify.addLinks(loginHelpTextView, Linkify.WEB_URLS);
                loginHelpTextView.setMovementMethod(LinkMovementMethod.getInstance());
                
                AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                builder.setView(layout);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        };
	}
	
	/**
	 * Returns a listener for when the user selects the Login button.
	 */
	private View.OnClickListener getLoginButtonListener() {
	    return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard before the splash screen replaces the form.
                imm.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
                // Fields are sent as typed; empty values are passed to the login call unchanged.
                String username = usernameField.getText().toString();
                String password = passwordField.getText().toString();
                
                new LoginTask(username, password).execute();
            }
        };
	}
	
    /**
     * Called when a connection error occurs
     * Display an option to retry the login
     */
    private void showRetryDialog(final String username, final String password) {
        // Retry reuses the same credentials, whether they were stored or typed.
        DialogInterface.OnClickListener retry = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                new LoginTask(username, password).execute();
            }
        };

        DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                thisActivity.finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
        // Not cancelable, so Back cannot dismiss the dialog; the user must pick Retry or Cancel,
        // and Cancel closes the activity.
        builder.setMessage(R.string.error_establishing_connection)
            .setCancelable(false)
            .setPositiveButton("Retry", retry)
            .setNegativeButton("Cancel", cancel);
        AlertDialog alert = builder.create();
        alert.show();
    }
	
	private final class LoginTask extends AsyncTask<Void, Void, Integer> {
		private String username, password;
		
		public LoginTask(String username, String password) {
			this.username = username;
			this.password = password;
		}
		
		@Override
		protected void onPreExecute() {
		    // Runs on the UI thread before the login call and replaces the form with the splash
		    // layout.
		    displaySplash();
	    }
		
		@Override
		protected Integer doInBackground(Void... params) {
			// Returns 1 for success and 2 for no network; any other value is treated as bad
			// credentials.
			return DataController.login(thisActivity, username, password);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if (result == 1) { // login succeeded
				SLog.v(TAG, "LOGIN SUCCESSFUL");
				analytics.trackEvent("LoginActivity Login Success");
				
				Intent i = new Intent(thisActivity, AccountSetupActivity.class);
				// Tells AccountSetupActivity whether to show inbox selection (true) or go straight
				// to the overview (false).
				i.putExtra("firstTimeLogin", isFirstTimeLogin);
				startActivity(i);
				finish();
				// Passing 0 for both animations switches screens with no transition.
				overridePendingTransition(0, 0);
			}
			else if(result == 2) { // no network connection
				SLog.e(TAG, "LOGIN FAILED - No Network");
                // Only the spinner is hidden; the splash layout stays behind the retry dialog.
                findViewById(R.id.loading_spinner).setVisibility(View.GONE);
				showRetryDialog(username, password);
			}
			else {
				SLog.e(TAG, "LOGIN FAILED - Bad OCC user account and/or password.");
				analytics.trackEvent("LoginActivity Login Failed");
				
				UIUtil.displayToast(thisActivity, R.string.error_authenticating_username_or_password);
				// Clears the password on the customer fetched in onResume.
				customer.setPassword(null);
				// displayLogin builds new fields, so the username is restored after it runs and
				// focus moves to the password.
				displayLogin();
				usernameField.setText(username);
				passwordField.requestFocus();
			}
		}
	}
}
