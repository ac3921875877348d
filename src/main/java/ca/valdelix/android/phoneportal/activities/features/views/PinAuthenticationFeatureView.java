package ca.valdelix.android.phoneportal.activities.features.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import ca.valdelix.android.phoneportal.R;
import ca.valdelix.android.phoneportal.analytics.Analytics;
import ca.valdelix.android.phoneportal.data.PhoneFeature;

import java.util.HashMap;

/**
 * Voicemail PIN authentication row. A toggle stores "pinAuthentication" in the metadata, and a
 * button that is visible only while the toggle is on opens a dialog for setting a 4 to 8 digit
 * PIN.
 */
public class PinAuthenticationFeatureView extends BaseFeatureView {
	@SuppressWarnings("unused")
	private static final String TAG = "PinAuthenticationFeatureView";

	private final int MIN_LENGTH = 4;
	private final int MAX_LENGTH = 8;
	private HashMap<String, Object> metaData;

	/*
	 * These variables are put here primarily so they can be used in onclick listener events
	 */
	EditText pin;
	/**
	 * Each showDialog call reassigns these fields to the new dialog's views, so the save listener
	 * reads from the dialog most recently shown.
	 */
	EditText pinConfirm;

	public PinAuthenticationFeatureView(PhoneFeature feature, ViewGroup parentView, Activity activity) {
		// The resource ID is unused here because layout() looks up its fixed container ID
		// directly.
		super(feature, "PIN Authentication", -1, parentView, activity);

		metaData = this.feature.getMetaData();
		layout();
	}

	/**
	 * If the defined button becomes visible, this method will add its {@link BaseFeatureView#setTag(View, String)}
	 * attribute to it.
	 * 
	 * @param pinSetButton The button on which the resource works.
	 * @param makeVisible If the button is to be visible, or not. If true, the {@link BaseFeatureView#setTag(View, String)} method is invoked to make a resource identifier for QA Automation;
	 * if false, the view is GONE'd.
	 */
	private void setButtonVisible(ImageButton pinSetButton, boolean makeVisible) {

		if (makeVisible) {
			pinSetButton.setVisibility(View.VISIBLE);
			setTag(pinSetButton, "set_pin_button");
		} else
			// False; don't display the button
			pinSetButton.setVisibility(View.GONE);
	}

	/**
	 * Populates the fields of the PIN Authentication feature layout, and handles
	 * the access to the settings, button, and fields.
	 */
	@Override
	public void layout() {

		/* Tags set with {@link BaseFeatureView#setTag(View, String)} on buttons, text boxes, etc.
		 * need unique names so they don't interfere during QA Automation.
		 */

		final ViewGroup container = (ViewGroup) parentView.findViewById(R.id.voicemailPINAuthentication);

		if (!feature.isActive()) container.setVisibility(View.GONE); // Do not display the layout if the feature isn't active
		else { // But if it is...

			// And make sure it's visible
			container.setVisibility(View.VISIBLE);

			container.findViewById(R.id.basic_divider).setVisibility(View.GONE);

			// Find the views in the layout
			TextView text = (TextView) container.findViewById(R.id.featureName);
			text.setText(this.name);

			// And the button
			final ImageButton pinSetButton = (ImageButton) parentView.findViewById(R.id.voicemailPINButton);

			// Get the view for the toggle button
			CheckBox button = (CheckBox) container.findViewById(R.id.featureToggle);

			// Set its tag to later identify it during QA Automation
			setTag(button, this.name);

			//Get/set the state of the checkbox button
			button.setChecked((Boolean) metaData.get("pinAuthentication"));
			setButtonVisible(pinSetButton, button.isChecked());	

			// Set the OnClickListener for the checkbox button
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CheckBox button = (CheckBox) v;
					// The metadata is updated before modifyFeature so the new toggle state is part
					// of what is sent.
					metaData.put("pinAuthentication", button.isChecked());
					setButtonVisible(pinSetButton, button.isChecked());
					String checked = "Not Checked";
					if (button.isChecked()) {
						checked = "Checked";
					}
					Analytics.getAnalytics(getActivity().getApplication()).trackEVar("FeaturesActivity PIN Auth", checked);
					feature.modifyFeature(getContext(), thisView, "Error setting PIN Authentication");
				}
			});

			// Show the PIN dialog when the button is clicked
			pinSetButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog();
				}
			});
		}
	}	

	private void showDialog() {
		//use overloaded call without a message
		this.showDialog(null);
	}
	private void showDialog(String messageText) {
		Analytics.getAnalytics(getActivity().getApplication()).trackEvent("FeaturesActivity Set PIN");

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		// inflate layout for dialog
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View content = inflater.inflate(R.layout.feature_pin_entry_dialog, null);

		//use contents to construct the dialog
		builder.setView(content)
		.setTitle("Set Voicemail PIN")
		.setMessage(MIN_LENGTH+" to "+MAX_LENGTH+" digits")
		.setCancelable(true)
		.setPositiveButton("Save", getSaveButtonListener())
		.setNegativeButton("Cancel", getCancelButtonListener());

		pin = (EditText) content.findViewById(R.id.pin);
		pinConfirm = (EditText) content.findViewById(R.id.pin_confirm);
		TextView message = (TextView) content.findViewById(R.id.message);

		// Set tags in the content description for pin and confirm pin
		// to the respective unique identifiers for QA Automation
		setTag(pin, "pin_edittext");
		setTag(pinConfirm, "pin_confirm_edittext");

		// Restrict pin and confirm to masked numeric input
		setNumericPasswordField(pin);
		setNumericPasswordField(pinConfirm);

		AlertDialog alert = builder.create();
		alert.show();

		// Show the keyboard and focus the PIN field
		alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		pin.requestFocus();

		if (messageText != null) {
			message.setVisibility(View.VISIBLE);
			message.setText(messageText);
		} else {
			message.setVisibility(View.GONE);
		}
	}

	@Override
	public Context getContext() {
		return this.parentView.getContext();
	}

	private DialogInterface.OnClickListener getSaveButtonListener() {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String pinNumber = pin.getText().toString();
				String pinConfirmNumber = pinConfirm.getText().toString();

				// try to save new pin
				Analytics.getAnalytics(getActivity().getApplication()).trackEVar("SetVoicemailPINActivity Update PIN", "Save - Button");
				// The match check comes first, so a mismatch is reported even when the length is
				// also wrong. Each retry opens a fresh dialog with empty fields.
				if(pinNumber.compareTo(pinConfirmNumber) != 0) { //pin fields don't match							
					Analytics.getAnalytics(getActivity().getApplication()).trackEVar("SetVoicemailPINActivity Update PIN", "Unable to Save - PINs Must Match");
					showDialog("PINs must match");
				} else if (pinNumber.length() >= MIN_LENGTH && pinNumber.length() <= MAX_LENGTH) {
					// register pin change with backend
					HashMap<String, Object> metaData = feature.getMetaData();

					metaData.put("pin", pinNumber);

					feature.modifyFeature(getContext(), thisView, "This pin is not good.");

					dialog.dismiss();
				} else { //pin is not valid
					Analytics.getAnalytics(getActivity().getApplication()).trackEVar("SetVoicemailPINActivity Update PIN", "Unable to Save - PIN Not Valid");
					showDialog("PIN must be "+MIN_LENGTH+"-"+MAX_LENGTH+" digits");
				}
			}
		};
	}

	private DialogInterface.OnClickListener getCancelButtonListener() {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Analytics.getAnalytics(getActivity().getApplication()).trackEVar("SetVoicemailPINActivity Update PIN", "Cancel - Button");
				dialog.cancel();
			}
		};
	}

	/**
	 * Numeric input with masking. The length checks on save still apply.
	 */
	private void setNumericPasswordField(EditText field) {
		field.setInputType(InputType.TYPE_CLASS_NUMBER);
		field.setTransformationMethod(PasswordTransformationMethod.getInstance());
	}
}
