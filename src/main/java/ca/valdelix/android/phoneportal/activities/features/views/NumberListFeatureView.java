/*
 * Shows an on/off toggle for a phone feature and, while the feature is active, an editable list of
 * phone numbers kept as a JSONArray under "phoneNumbers" in the feature's metadata map. Each call
 * to layout() rebuilds the section from that map. It draws an add row when there is room below the
 * maximum, then one read-only row with a remove button for each stored number. The save and remove
 * handlers change the metadata list and then pass this view to feature.modifyFeature. Removal goes
 * through saveNumbers, which also switches the feature off when no numbers remain.
 */
package ca.valdelix.android.phoneportal.activities.features.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.valdelix.android.phoneportal.R;
import ca.valdelix.android.phoneportal.SLog;
import ca.valdelix.android.phoneportal.analytics.Analytics;
import ca.valdelix.android.phoneportal.data.PhoneFeature;
import ca.valdelix.android.phoneportal.util.PhoneNumFormattingTextWatcher;
import ca.valdelix.android.phoneportal.util.UIUtil;

import java.util.HashMap;

import org.json.JSONArray;

public class NumberListFeatureView extends BaseFeatureView {
	/**
	 * The add row is offered only while the stored count is below this limit.
	 */
	private int maximumNumbers;
	private String listLabelText;

	public NumberListFeatureView(Activity activity, PhoneFeature feature, String name, int resourceID, ViewGroup parentView, int maxNumbers, String listLabelText) {
		super(feature, name, resourceID, parentView, activity);

		this.maximumNumbers = maxNumbers;
		this.listLabelText = listLabelText;

		// Runs after both fields are set, because layout() reads the limit and the label text.
		layout();
	}

	@Override
	public Context getContext() {
		return this.parentView.getContext();
	}

	@Override
	public void layout() {

		final LinearLayout container = (LinearLayout) parentView.findViewById(this.resourceID);
		if (!this.feature.isAvailable()) {
			container.setVisibility(View.GONE);
		} else {
			container.setVisibility(View.VISIBLE);

			container.findViewById(R.id.basic_divider).setVisibility(View.GONE);

			// The click handlers read "phoneNumbers" again from this map when clicked, rather than
			// keeping the array seen in this layout pass.
			final HashMap<String, Object> metaData = feature.getMetaData();

			TextView featureText = (TextView) container.findViewById(R.id.featureName);
			featureText.setText(this.name);

			CheckBox featureToggle = (CheckBox) container.findViewById(R.id.featureToggle);
			setTag(featureToggle, this.name);
			featureToggle.setChecked(feature.isActive());
			featureToggle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CheckBox button = (CheckBox) v;
					// Stays empty for any resourceID other than the two recognised layouts.
					String eVar = "";
					if (resourceID == R.id.selectiveCallBlocking) {
						eVar = "FeaturesActivity Selective Call Blocking";
					} else if (resourceID == R.id.simRingFeature) {
						eVar = "FeaturesActivity Simultaneous Ring";
					}
					// The local active flag follows the checkbox before anything is sent.
					feature.setActive(button.isChecked());
					String checked = "Not Checked";
					if (button.isChecked()) {
						checked = "Checked";
						boolean containsEmptyNumbers;

						JSONArray numbers = (JSONArray) metaData.get("phoneNumbers");
						if (numbers.length() == 0) {
							containsEmptyNumbers = true;
						} else {
							containsEmptyNumbers = false;
						}

						// When switching on with an empty list, no change is sent yet. layout()
						// redraws with the feature active so the add row appears, and saving the
						// first number then sends the change.
						if (containsEmptyNumbers) {
							Analytics.getAnalytics(getActivity().getApplication()).trackEVar(eVar, checked);
							layout();
							return;
						}
					}
					Analytics.getAnalytics(getActivity().getApplication()).trackEVar(eVar, checked);
					// Reached when switching off, or when switching on with numbers already
					// stored.
					feature.modifyFeature(getContext(), thisView, ""); 
				}
			});

			final LinearLayout numberListContainer = (LinearLayout) container.findViewById(R.id.numberListContainer);
			LinearLayout numbersContainer = (LinearLayout) numberListContainer.findViewById(R.id.numbersContainer);

			if (feature.isActive()) {
				numberListContainer.setVisibility(View.VISIBLE);
				numbersContainer.setVisibility(View.VISIBLE);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 1, 0, 1);

				JSONArray numbers = (JSONArray) metaData.get("phoneNumbers");
				// Clears the rows from the previous pass so that repeated layout() calls don't
				// stack duplicates.
				numbersContainer.removeAllViews();

				LayoutInflater inflater = (LayoutInflater) parentView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				// For example, with a maximum of 3, two stored numbers still show the add row,
				// while three hide it.
				if (numbers.length() < this.maximumNumbers) {
					ViewGroup numberEntry = (ViewGroup) inflater.inflate(R.layout.feature_phone_number_entry, null);
					numberEntry.setLayoutParams(params);

					final EditText numberText = (EditText) numberEntry.findViewById(R.id.phoneNumber);
					numberText.addTextChangedListener(new PhoneNumFormattingTextWatcher());
					setTag(numberText, "add_number_edittext");

					Button remove = (Button) numberEntry.findViewById(R.id.removeButton);
					Button save = (Button) numberEntry.findViewById(R.id.saveButton);

					remove.setVisibility(View.GONE);
					save.setVisibility(View.VISIBLE);
					// The save handler gets its EditText back from this tag.
					save.setTag(numberText);
					save.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							JSONArray numbers = (JSONArray) metaData.get("phoneNumbers");

							EditText numberText = (EditText) v.getTag();
							InputMethodManager imm = (InputMethodManager) parentView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(numberText.getWindowToken(), 0);

							String formattedNumber = numberText.getText().toString();
							// Separators are dropped, so "1-555-555-1234" becomes "15555551234".
							String rawNumber = PhoneNumberUtils.stripSeparators(formattedNumber);

							// Only 10 or 11 characters after stripping are accepted. Anything else
							// shows the hint and stores nothing.
							if (rawNumber.length() >= 10 && rawNumber.length() <= 11) {
								// A 10 digit number gets a leading '1'
								if (rawNumber.length() == 10) {
									// For example, "5555551234" becomes "15555551234", and the
									// field is refilled in formatted form.
									rawNumber = "1" + rawNumber;
									numberText.setText(PhoneNumberUtils.formatNumber(rawNumber));
								}

								// rawNumber is always 11 characters here, which matches the
								// normalised form that doesPhoneNumberExist compares against.
								if (doesPhoneNumberExist(numbers, rawNumber)) {
									UIUtil.displayToast(getContext(), "Can not have a duplicate phone number");
								} else {
									// Appended to the metadata array in place, and the change is
									// sent with an error message for the case where it is
									// rejected.
									numbers.put(PhoneNumberUtils.stripSeparators(rawNumber));
									feature.modifyFeature(getContext(), thisView, "Please verify that the phone number entered is valid.");
								}
							} else {
								UIUtil.displayToast(parentView.getContext(), "Please enter a North American phone number (e.g. 1-555-555-1234) and hit the Add button.");
							}
						}
					});
					numbersContainer.addView(numberEntry);
				}

				// Each stored number gets a disabled, formatted row with only its remove button
				// shown.
				for (int i = 0; i < numbers.length(); i++) {
					String number = numbers.optString(i);
					final ViewGroup numberEdit = (ViewGroup) inflater.inflate(R.layout.feature_phone_number_entry, null);
					numberEdit.setLayoutParams(params);

					EditText numberText = (EditText) numberEdit.findViewById(R.id.phoneNumber);
					numberText.addTextChangedListener(new PhoneNumFormattingTextWatcher());
					numberText.setText(PhoneNumberUtils.formatNumber(number));
					numberText.setEnabled(false);

					Button remove = (Button) numberEdit.findViewById(R.id.removeButton);
					Button save = (Button) numberEdit.findViewById(R.id.saveButton);

					remove.setVisibility(View.VISIBLE);

					// Tag the remove button with its number and give it a unique content description for QA automation.
					remove.setTag(number);

					// For a stored "15555551234" this gives "remove_number_15555551234_button".
					final String removeButtonDescription = "remove_number_" + number + "_button";
					remove.setContentDescription(removeButtonDescription);
					SLog.v("QA-DEBUG", "Setting Remove Button Content Description: "+ remove.getContentDescription());

					remove.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							final JSONArray originalNumbers = (JSONArray) metaData.get("phoneNumbers");
							final JSONArray newNumbers = new JSONArray();
							// The tag is the stored string exactly, so matching below is on that
							// text, ignoring case, with no digit normalisation.
							String selected = (String) v.getTag();

							// Builds a new array without the selected entry instead of changing
							// the stored one. Every entry equal to the selection is dropped.
							for (int i = 0; i < originalNumbers.length(); i++) {
								String number = originalNumbers.optString(i);
								if (!selected.equalsIgnoreCase(number)) {
									newNumbers.put(number);
								}
							}

							// If numbers remain, they are saved straight away. Removing the last
							// one needs confirmation, because an empty list switches the feature
							// off. Cancel leaves the metadata untouched.
							if (newNumbers.length() > 0) {
								saveNumbers(newNumbers);
							} else {
								AlertDialog ad = new AlertDialog.Builder(getContext())
								.setTitle("Remove Phone Number?")
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setMessage(
										"At least one phone number is required for "
												+ name
												+ ", removing the last one will turn this feature off.")
												.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														saveNumbers(newNumbers);
													}
												}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {}
												}).create();
								ad.setOwnerActivity(activity);
								ad.show();
							}
						}
					});
					save.setVisibility(View.GONE);

					numbersContainer.addView(numberEdit);
				}

				TextView listLabel = (TextView) numberListContainer.findViewById(R.id.numberListLabel);
				listLabel.setText(this.listLabelText);

			} else {
				numberListContainer.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Expects rawNumber in the 11-character form. Each stored entry is stripped and, if it has 10
	 * characters, prefixed with "1" before an exact comparison. Returns at the first match, and
	 * returns false for an empty array.
	 */
	protected boolean doesPhoneNumberExist(JSONArray numbers, String rawNumber) {
		boolean doesExist = false;

		for (int i=0;i<numbers.length();i++) {

			String number = PhoneNumberUtils.stripSeparators(numbers.optString(i));

			// A 10 digit number gets a leading '1' before comparing
			if (number.length() == 10) {
				number = "1" + number;
			}

			if (number.equals(rawNumber)) {
				doesExist = true;
				break;
			}
		}
		return doesExist;
	}

	/**
	 * Replaces the metadata list with the given array.
	 */
	private void saveNumbers(JSONArray newNumbers) {
		HashMap<String, Object> metaData = feature.getMetaData();
		metaData.put("phoneNumbers", newNumbers);

		if (newNumbers.length() == 0) {
			// An empty list deactivates the feature before the change is sent.
			feature.setActive(false);
		}

		feature.modifyFeature(getContext(), thisView, "");
	}
}
