/*
 * Builds and wires the Call Forward block of a features screen from a PhoneFeature. layout() shows
 * the block only when the feature is available, and shows the forwarding options only when it is
 * active, filling the radio buttons and number field from the feature's "phoneNumber" metadata.
 * Picking voicemail or saving a number ends in save(), which writes the target into that metadata
 * and passes it to feature.modifyFeature. The toggle instead flips the active flag, then either
 * rebuilds the view or submits the change.
 */
package ca.valdelix.android.phoneportal.activities.features.views;

import android.app.Activity;
import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import ca.valdelix.android.phoneportal.R;
import ca.valdelix.android.phoneportal.analytics.Analytics;
import ca.valdelix.android.phoneportal.data.PhoneFeature;
import ca.valdelix.android.phoneportal.util.PhoneNumFormattingTextWatcher;
import ca.valdelix.android.phoneportal.util.UIUtil;

public class CallForwardView extends BaseFeatureView {
	private String TAG = "CallForwardView";
	private ViewGroup container;
	private PhoneNumFormattingTextWatcher textWatcher;
	/**
	 * When false, the forward-to-voicemail choice is hidden, so only a number can be chosen.
	 */
	private boolean hasVoicemail;
	
	public CallForwardView(PhoneFeature feature, ViewGroup parentView, boolean hasVoicemail, Activity parent) {
		super(feature, "Call Forward", -1, parentView, parent);
		container = (ViewGroup)parentView.findViewById(R.id.callForwardFeature);
		textWatcher = new PhoneNumFormattingTextWatcher();
		this.hasVoicemail = hasVoicemail;
		// layout() reads container, textWatcher and hasVoicemail, so it must run after all three
		// are set.
		layout();
	}

	@Override
	public Context getContext() {
		return parentView.getContext();
	}

	/**
	 * Can run many times: each call resets visibility and text and replaces every listener, which
	 * lets the toggle listener rebuild the view after the active flag changes.
	 */
	@Override
	public void layout() {
		if(feature.isAvailable()) {
			container.setVisibility(View.VISIBLE);
			container.findViewById(R.id.basic_divider).setVisibility(View.GONE);
			setToggleButton(container);
			final ViewGroup configure= (ViewGroup)container.findViewById(R.id.configure);
			
			if(feature.isActive()) {
				configure.setVisibility(View.VISIBLE);
				final RadioButton toVoicemailRadio = (RadioButton)configure.findViewById(R.id.to_voicemail);
				final RadioButton toNumberRadio = (RadioButton)configure.findViewById(R.id.to_number);
				final ViewGroup phoneEntry = (ViewGroup)configure.findViewById(R.id.phone_entry);
				final Button saveButton = (Button)configure.findViewById(R.id.saveButton);
				final Button removeButton = (Button)configure.findViewById(R.id.removeButton);
				final EditText phoneNumberField = (EditText)configure.findViewById(R.id.phoneNumber);
				
				setTag(phoneNumberField, "add_number_edittext");
				setTag(saveButton, "save_button");
				
				if(!hasVoicemail) {
					toVoicemailRadio.setVisibility(View.GONE);
				}
				removeButton.setVisibility(View.GONE);
				
				// The stored target is either the literal VOICEMAIL or a number. Formatting it
				// first means the field shows a formatted number, and the voicemail match ignores
				// case.
				String phoneNumberValue = PhoneNumberUtils.formatNumber((String) feature.getMetaData().get("phoneNumber"));
				if(phoneNumberValue.equalsIgnoreCase("VOICEMAIL")) {
					toVoicemailRadio.setChecked(true);
					phoneEntry.setVisibility(View.GONE);
					phoneNumberField.setText("");
				} else {
					toNumberRadio.setChecked(true);
					// An empty stored number means nothing is forwarded to a number yet, so the
					// button reads Save; an existing number makes it read Update.
					if(phoneNumberValue.length()==0) {
						saveButton.setText("Save");
					} else {
						saveButton.setText("Update");
					}
					phoneEntry.setVisibility(View.VISIBLE);
					phoneNumberField.setText(phoneNumberValue);
				}
				// Removing before adding keeps a single watcher on the field, even though layout()
				// runs repeatedly on the same EditText.
				phoneNumberField.removeTextChangedListener(textWatcher);
				phoneNumberField.addTextChangedListener(textWatcher);
				
				// Choosing voicemail saves at once, while choosing a number only reveals the entry
				// field and relabels the button; nothing is sent until the save button is pressed.
				toVoicemailRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if(isChecked) {
							save("VOICEMAIL");
							phoneEntry.setVisibility(View.GONE);
						}
					}
				});
				
				toNumberRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if(isChecked) {
							phoneEntry.setVisibility(View.VISIBLE);
							saveButton.setText("Save");
						}
					}
				});
				
				saveButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Separators are stripped before counting digits. So 1-555-555-5555
						// becomes 15555555555 (11 digits, kept as is), and 555-555-5555 becomes
						// 5555555555 (10 digits, prefixed with 1 below). Any other length only
						// shows a toast and nothing is saved.
						String rawNumber = PhoneNumberUtils.stripSeparators(phoneNumberField.getText().toString());
						if(rawNumber.length() != 10 && rawNumber.length() != 11) {
							 UIUtil.displayToast(parentView.getContext(), "Please enter North American numbers only. (e.g. 1-555-555-5555)");
						} else {
							InputMethodManager imm = (InputMethodManager)parentView.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(phoneNumberField.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
							// Ten-digit numbers get the leading country code 1
							if(rawNumber.length() == 10) {
								rawNumber = "1"+rawNumber;
								// The field is rewritten so it shows the number that is actually
								// saved.
								phoneNumberField.setText(rawNumber);
							}
							save(rawNumber);
						}
					}
				});
			} else {
				configure.setVisibility(View.GONE);
			}
		} else {
			container.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Callers pass either VOICEMAIL or an 11-digit number. It overwrites the phoneNumber metadata
	 * entry before the feature is modified.
	 */
	private void save(String phoneNumber) {
		feature.getMetaData().put("phoneNumber", phoneNumber);
		feature.modifyFeature(getContext(), thisView, "Please verify that the phone number entered is valid.");
	}
	
	private void setToggleButton(ViewGroup container) {
		String name = "Call Forward";
		TextView nameText = (TextView)container.findViewById(R.id.featureName);
		nameText.setText(name);
		
		CheckBox toggle = (CheckBox)container.findViewById(R.id.featureToggle);
		setTag(toggle, name);
		// The checkbox mirrors the current active flag each time layout() runs.
		toggle.setChecked(feature.isActive());
		toggle.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				CheckBox button = (CheckBox) v;
				// Turning it on only rebuilds the view, so a target can be chosen before anything
				// is saved; turning it off submits the change right away.
				feature.setActive(button.isChecked()); 
				String checked = "Not Checked";
				if(button.isChecked()){
					checked = "Checked";
					layout();
				} else {
					feature.modifyFeature(getContext(), thisView, "");
				}
				Analytics.getAnalytics(getActivity().getApplication()).trackEVar("FeaturesActivity Call Forward", checked);
			}
		});
	}
}
