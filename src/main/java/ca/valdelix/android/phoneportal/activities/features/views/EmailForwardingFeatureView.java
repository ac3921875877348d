/*
 * Builds the email notification section of the voicemail features: two toggles, Voicemail to Email
 * and Full Mailbox Warning, plus an editable list of up to five notification addresses. All of its
 * state lives in the JSONObject stored under "emailNotification" in the feature's metadata, which
 * holds the two boolean flags and the emailAddresses array. The toggle, add and remove handlers
 * edit that object in place, then call feature.modifyFeature, or rebuild through layout() when
 * there is nothing to submit yet. layout() discards and re-creates the address rows each time. The
 * save and remove handlers look up emailNotification from the metadata when clicked, not from the
 * time the rows were built.
 */
package ca.valdelix.android.phoneportal.activities.features.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ca.valdelix.android.phoneportal.R;
import ca.valdelix.android.phoneportal.SLog;
import ca.valdelix.android.phoneportal.analytics.Analytics;
import ca.valdelix.android.phoneportal.data.PhoneFeature;
import ca.valdelix.android.phoneportal.util.UIUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailForwardingFeatureView extends BaseFeatureView {
	private static final String TAG = "Shaw::Communications::EmailForwardingFeature";
	/**
	 * Map taken from the feature once in the constructor; every handler looks up emailNotification
	 * through it when clicked.
	 */
	private HashMap<String, Object> metaData;
	private ScrollView scrollView;
	/**
	 * At this many addresses the add row is omitted. For example, 4 addresses show an add row plus
	 * 4 remove rows, while 5 show only the 5 remove rows.
	 */
	private static final int MAX_NOTIFICATION_EMAIL=5;
	
	public EmailForwardingFeatureView(Activity activity, PhoneFeature feature, ViewGroup parentView, ScrollView scrollView) {
		super(feature, "", R.id.voicemailToEmailContainer, parentView, activity);
		metaData = feature.getMetaData();
		this.scrollView = scrollView;
		layout();
	}

	/**
	 * Rebuilds the whole section from metadata; called from the constructor and again from
	 * ClickListener when no address is stored yet.
	 */
	@Override
	public void layout() {
		ViewGroup emailContainer = (ViewGroup)parentView.findViewById(R.id.voicemailToEmailContainer);
		
		if(!feature.isActive()) {
			emailContainer.setVisibility(View.GONE);
		} else {
			emailContainer.setVisibility(View.VISIBLE);
			
			ViewGroup messageNotificationContainer = (ViewGroup)emailContainer.findViewById(R.id.voicemailMessageNotification);
			ViewGroup messageQuotaNotificationContainer = (ViewGroup)emailContainer.findViewById(R.id.voicemailQuotaNotification);
			
			final LinearLayout emailListContainer = (LinearLayout)emailContainer.findViewById(R.id.emailListContainer);
			TextView emailListLabel = (TextView)emailContainer.findViewById(R.id.emailListLabel);
			
			setupEmailSubfeature(messageNotificationContainer, "messageNotification", "Voicemail to Email");
			setupEmailSubfeature(messageQuotaNotificationContainer, "quotaNotification", "Full Mailbox Warning");
			
			// The address list and its label appear only when at least one of the two
			// notifications is on. With both off they are hidden, but the stored addresses are
			// left untouched.
			JSONObject emailNotifications = (JSONObject)metaData.get("emailNotification");
			boolean newMessage = emailNotifications.optBoolean("messageNotification");
			boolean fullMailbox = emailNotifications.optBoolean("quotaNotification");
			
			if(newMessage || fullMailbox) {
				emailListContainer.setVisibility(View.VISIBLE);
				emailListLabel.setVisibility(View.VISIBLE);
				final JSONObject emailFeatures = (JSONObject)metaData.get("emailNotification");
				final JSONArray emailAddresses = emailFeatures.optJSONArray("emailAddresses");
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		                LinearLayout.LayoutParams.MATCH_PARENT, 
		                LinearLayout.LayoutParams.WRAP_CONTENT);
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				params.setMargins(0,1,0,1);
				// Clearing first keeps repeated layout() calls from stacking duplicate rows.
				emailListContainer.removeAllViews();
				if(emailAddresses.length() < MAX_NOTIFICATION_EMAIL) {
					ViewGroup addAddress = (ViewGroup)inflater.inflate(R.layout.feature_email_entry, null);
					EditText addressText = (EditText)addAddress.findViewById(R.id.emailAddress);
					Button saveButton = (Button)addAddress.findViewById(R.id.saveButton);
					Button removeButton = (Button)addAddress.findViewById(R.id.removeButton);
					
					setTag(addressText, "add_email_edittext");					
					
					removeButton.setVisibility(View.GONE);
					// The EditText is stored as the button's tag so the click handler can read
					// what was typed from the clicked view.
					saveButton.setTag(addressText);
					saveButton.setVisibility(View.VISIBLE);
					saveButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The array is fetched at click time. The entered text is rejected if
							// empty or if it matches a stored address ignoring case; otherwise it
							// is appended in place to this array before the feature is modified.
							JSONArray addresses = ((JSONObject)metaData.get("emailNotification")).optJSONArray("emailAddresses");
							EditText edit = (EditText) v.getTag();
							String emailText = edit.getText().toString();
							Analytics.getAnalytics(activity.getApplication()).trackEVar("FeaturesActivity Send Notifications", "Save - Button");
							if(emailText.length() == 0) {
								UIUtil.displayToast(getContext(), "Please ensure you've added a valid email address, and then hit the Save button.");
								Analytics.getAnalytics(activity.getApplication()).trackEVar("FeaturesActivity Send Notifications", "Unable to Save - Incorrect Address");
							} else if(doesEmailExist(addresses, emailText)) {
								Analytics.getAnalytics(activity.getApplication()).trackEVar("FeaturesActivity Send Notifications", "Unable to Save - Duplicate");
								UIUtil.displayToast(getContext(), "Can not have a duplicate email address");
							} else {
								InputMethodManager imm = (InputMethodManager)EmailForwardingFeatureView.this.getContext().getSystemService(
										Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(edit.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
								addresses.put(edit.getText().toString());
								feature.modifyFeature(getContext(), thisView, "Please verify the email address is valid");
							}
						}
					});
					
					addAddress.setLayoutParams(params);
					emailListContainer.addView(addAddress);
				}
				for(int i=0;i<emailAddresses.length();i++) {
					ViewGroup removeAddress = (ViewGroup)inflater.inflate(R.layout.feature_email_entry, null);
					EditText addressText = (EditText)removeAddress.findViewById(R.id.emailAddress);
					Button removeButton = (Button)removeAddress.findViewById(R.id.removeButton);
					Button saveButton = (Button)removeAddress.findViewById(R.id.saveButton);
					final String text = emailAddresses.optString(i);
					
					removeAddress.setLayoutParams(params);
					addressText.setText(text);
					addressText.setEnabled(false);
					
					saveButton.setVisibility(View.GONE);
					removeButton.setTag(addressText);
					removeButton.setVisibility(View.VISIBLE);
					removeButton.setContentDescription(text);
					String removeButtonDescription = new StringBuilder().
						append("remove_email_").
						append(text).
						append("_button").
						toString();
					removeButton.setContentDescription(removeButtonDescription);
					SLog.v("QA-DEBUG", "Setting Remove Button Content Description: " + removeButton.getContentDescription());
					removeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final JSONObject emailNotification = (JSONObject)metaData.get("emailNotification");
							JSONArray addresses = emailNotification.optJSONArray("emailAddresses");
							final JSONArray newAddresses = new JSONArray();
							
							EditText edit = (EditText) v.getTag();
							String text = edit.getText().toString();
							
							// Every entry equal to the row's text ignoring case is dropped, so
							// entries differing only in case all go at once.
							for(int i=0;i<addresses.length();i++) {
								if(!text.equalsIgnoreCase(addresses.optString(i))) {
									newAddresses.put(addresses.optString(i));
								}
							}
							try {
								// The shortened list replaces the old one in metadata now while
								// addresses remain; the last one goes only on the dialog's Remove.
								if(newAddresses.length()>0) emailNotification.put("emailAddresses", newAddresses);
							} catch (JSONException e) {
								UIUtil.displayToast(getContext(), "Unable to save change");
								return;
							}
							// With addresses left, the shortened list is submitted straight away.
							// Otherwise the user must confirm, because, as the dialog says,
							// removing the last address turns the feature off.
							if(newAddresses.length()>0) {
								feature.modifyFeature(getContext(), thisView, "Unable to remove email address at this time");
								Analytics.getAnalytics(activity.getApplication()).trackEVar("FeaturesActivity Send Notifications", "Remove - Button");
							} else {
								// Removing the last address turns both notifications off
								AlertDialog ad = new AlertDialog.Builder(getContext()).
								setTitle("Remove Email?").
								setIcon(android.R.drawable.ic_dialog_alert).
								setMessage("At least one email is required for the notification feature, removing the last one will turn this feature off.").
								setPositiveButton("Remove", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										try {
											Analytics.getAnalytics(activity.getApplication()).trackEVar("FeaturesActivity Send Notifications", "Remove - Button");
											// Only on confirmation are the empty list and both
											// false flags written, then submitted. Cancel leaves
											// the metadata as it was.
											emailNotification.put("emailAddresses", newAddresses);
											emailNotification.put("messageNotification", false);
											emailNotification.put("quotaNotification", false);
										} catch (JSONException e) {
											SLog.e(TAG, "Something went wrong turning off the email notification", e);
										}
										feature.modifyFeature(getContext(), thisView, "");
									}
								}).
								setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
									}
								}).
								create();
								
								ad.setOwnerActivity(activity);
								ad.show();
							}
						}
					});
					
					emailListContainer.addView(removeAddress);
				}
				
			} else {
				emailListContainer.setVisibility(View.GONE);
				emailListLabel.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public Context getContext() {
		return parentView.getContext();
	}
	
	/**
	 * Shared click handler for both notification checkboxes. key names the flag in
	 * emailNotification that it writes and selects the analytics event.
	 */
	private class ClickListener implements View.OnClickListener {
		private String key;
		
		public ClickListener(String key) {
			this.key=key;
		}

		@Override
		public void onClick(View v) {
			CheckBox button = (CheckBox) v;
			final JSONObject emailNotification = (JSONObject)metaData.get("emailNotification");
			String checked = "Not Checked";
			if(button.isChecked()){
				checked = "Checked";
			}
			if(key.equalsIgnoreCase("messageNotification")){
				Analytics.getAnalytics(activity.getApplication()).trackEVar("FeaturesActivity Voicemail to Email", checked);
			} else if (key.equalsIgnoreCase("quotaNotification")) {
				Analytics.getAnalytics(activity.getApplication()).trackEVar("FeaturesActivity Mailbox Warning", checked);
			} 
			
			try {
				// The flag is written before the address check so the rebuilt layout reflects it.
				// For example, turning on Voicemail to Email with no addresses makes the list and
				// add row appear instead of submitting.
				emailNotification.put(key, button.isChecked());
				// Without any address there is nothing to save yet; show the entry field instead
				if(emailNotification.getJSONArray("emailAddresses").length()==0){
					// The scroll is posted so it runs after layout() below has rebuilt the rows,
					// bringing the new entry field into view.
					scrollView.post(new Runnable() { @Override public void run() { scrollView.fullScroll(ScrollView.FOCUS_DOWN); } });
					layout();
					return;
				}
			} catch (JSONException e) {
				UIUtil.displayToast(getContext(), "");
				return;
			}
			// When at least one address exists, the toggle change is submitted immediately.
			feature.modifyFeature(getContext(), thisView, "Check that you have entered valid email addresses");
		}
	}
	
	/**
	 * Labels one toggle row, attaches a ClickListener for the given key, and checks the box from
	 * the stored flag, which optBoolean reads as false when the key is absent.
	 */
	private void setupEmailSubfeature(ViewGroup container, String key, String nameText) {
		container.setVisibility(View.VISIBLE);
		((TextView)container.findViewById(R.id.featureName)).setText(nameText);
		ClickListener listener = new ClickListener(key);
		CheckBox button = (CheckBox)container.findViewById(R.id.featureToggle);
		setTag(button, nameText);
		button.setOnClickListener(listener);
		JSONObject emailOptions = (JSONObject)metaData.get("emailNotification");
		button.setChecked(emailOptions.optBoolean(key));
	}
	
	/**
	 * Linear search ignoring case, so an address that differs from a stored one only in letter
	 * case counts as a duplicate.
	 */
	private boolean doesEmailExist(JSONArray emailAddresses, String emailText) {
		for(int i=0;i<emailAddresses.length();i++) {
			if(emailAddresses.optString(i).equalsIgnoreCase(emailText)) {
				return true;
			}
		}
		return false;
	}
}
