/*
 * Shows a spinner for choosing a whole number from minNumber to maxNumber, stored in the feature's
 * metadata under the given key, and hides the section when the feature is inactive. layout() fills
 * the adapter and preselects the stored value. Later user selections write minNumber plus the
 * position back, record it in analytics and call feature.modifyFeature with this view.
 */
package ca.valdelix.android.phoneportal.activities.features.views;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import ca.valdelix.android.phoneportal.R;
import ca.valdelix.android.phoneportal.SLog;
import ca.valdelix.android.phoneportal.analytics.Analytics;
import ca.valdelix.android.phoneportal.data.PhoneFeature;

import java.util.HashMap;

public class NumberSpinnerFeatureView extends BaseFeatureView {
	private String TAG = "NumberSpinnerFeatureView";
	private Activity activity;
	private int minNumber;
	private int maxNumber;
	private String key;
	private HashMap<String, Object> metaData;

	public NumberSpinnerFeatureView(PhoneFeature feature, final String name, int resourceID, ViewGroup parentView, int minNumber, int maxNumber, String key, Activity parentActivity) {
		super(feature, name, resourceID, parentView);

		this.minNumber = minNumber;
		this.maxNumber = maxNumber;
		this.key = key;
		this.activity = parentActivity;
		// The stored value is read from this cached map. The listener writes to a map fetched
		// again from the feature.
		this.metaData = feature.getMetaData();
		layout();
	}

	@Override
	public Context getContext() {
		return this.parentView.getContext();
	}

	@Override
	public void layout() {

		ViewGroup container = (ViewGroup) parentView.findViewById(this.resourceID);
		if (feature.isActive()) {
			container.setVisibility(View.VISIBLE);

			final Spinner spinner = (Spinner) container.findViewById(R.id.numRingsSpinner);
			setTag(spinner, this.name);

			// Must be an Integer present under key, since it is unboxed below.
			Integer value = (Integer) metaData.get(this.key);

			ArrayAdapter<Integer> numRingsAdapter = new ArrayAdapter<Integer>(container.getContext(), android.R.layout.simple_spinner_item);
			numRingsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// The offered values run from minNumber up to maxNumber. With min 2 and max 7, the
			// values are 2 to 7.
			for (int i=this.minNumber;i<=this.maxNumber;i++) {
				numRingsAdapter.add(i);
			}

			spinner.setAdapter(numRingsAdapter);

			// Position is the value minus minNumber. For example, a value of 5 with a minimum of 2
			// selects position 3. A value at or below the minimum leaves the default position 0.
			if (value - this.minNumber > 0) {
				spinner.setSelection(value - this.minNumber);
			}

			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				// Counts per listener, so only the first callback after it is set is skipped as
				// population.
				private int mSpinnerInitCount = 0;
				@Override
				public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
					// The first selection event comes from populating the spinner
					if (mSpinnerInitCount < 1) {
						mSpinnerInitCount++;
						SLog.i(TAG, "Caught a selected action while populating account spinner");
					} else {

						HashMap<String, Object> metaData = feature.getMetaData();
						// The reverse mapping: position 3 with a minimum of 2 stores 5.
						Integer value = minNumber+position;
						metaData.put(NumberSpinnerFeatureView.this.key, value);
						// The analytics label is fixed whatever key this view edits.
						Analytics.getAnalytics(activity.getApplication()).trackEVar("FeaturesActivity Voicemail Rings", String.valueOf(value));
						feature.modifyFeature(getContext(), thisView, "");
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapter) {

				}
			});

		} else {
			container.setVisibility(View.GONE);
		}
	}
}
