package ca.valdelix.android.phoneportal.activities.features;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import ca.valdelix.android.phoneportal.R;
import ca.valdelix.android.phoneportal.activities.FeaturesActivity;
import ca.valdelix.android.phoneportal.activities.features.views.BasicFeatureView;
import ca.valdelix.android.phoneportal.activities.features.views.CallForwardView;
import ca.valdelix.android.phoneportal.activities.features.views.NumberListFeatureView;
import ca.valdelix.android.phoneportal.analytics.Analytics;
import ca.valdelix.android.phoneportal.data.PhoneFeature;

/**
 * This Activity displays calling features to the user, such as number-related
 * features and basic features.
 */
public class CallingFeaturesActivity extends Activity {
    /**
     * This is the tag used for logging.
     */
    private static final String TAG = "CallingFeaturesActivity";

    /**
     * The maximum number of numbers that can be rung in simultaneous ring.
     */
    private static final int MAX_SIM_RING = 4;

    /**
     * {@inheritDoc} This method tracks the page view and lays out the
     * features.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Analytics.getAnalytics(this.getApplication()).trackPageView(TAG);
        this.loadFeatures();
    }

    /**
     * This method generates the layout based on the list of the activity's
     * features.
     */
    protected void loadFeatures() {
        // With no phone number selected, nothing is laid out, as on the voicemail tab.
        if (FeaturesActivity.phoneNumber == null) {
            return;
        }

        // setContentView runs on every resume with a number selected, so the previous view tree is
        // discarded and the features are rebuilt from current state rather than added to the old
        // views.
        this.setContentView(R.layout.features_calling_layout);

        final ViewGroup parent =
                (ViewGroup) this.findViewById(R.id.callingFeaturesContainer);

        // Counts only features the account can use. Names not matched below are skipped and never
        // count.
        int featuresAddedCount = 0;
        for (final PhoneFeature feature : FeaturesActivity.phoneNumber
                .getFeatureList()) {
            final String featureName = feature.getName();
            // Names match case-insensitively. Each known feature fills its own slot in the layout,
            // found by resource ID.
            if (featureName.equalsIgnoreCase("CallForward")) {
                new CallForwardView(feature, parent,
                        FeaturesActivity.phoneNumber
                                .doesPhoneNumberHaveVoicemail(), this);

                featuresAddedCount += (feature.isAvailable()) ? 1 : 0;

            } else if (featureName.equalsIgnoreCase("SimRing")) {
                new NumberListFeatureView(this, feature, "Simultaneous Ring",
                        R.id.simRingFeature, parent, MAX_SIM_RING,
                        "Phone numbers to ring:");

                featuresAddedCount += (feature.isAvailable()) ? 1 : 0;

            } else if (featureName
                    .equalsIgnoreCase("CallWaiting")) {
                new BasicFeatureView(feature, "Call Waiting",
                        R.id.callWaitingFeature, parent, this);

                featuresAddedCount += (feature.isAvailable()) ? 1 : 0;

            } else if (featureName.equalsIgnoreCase("BusyRedial")) {
                new BasicFeatureView(feature, "Busy Redial",
                        R.id.busyRedialFeature, parent, this);

                featuresAddedCount += (feature.isAvailable()) ? 1 : 0;
            }
        }

        // Four features are known here, so the upsell shows while fewer than three are available.
        // For example, three available hides it even if one is missing.
        if (featuresAddedCount < 3) {
            this.findViewById(R.id.upsell).setVisibility(View.VISIBLE);

        } else {
            this.findViewById(R.id.upsell).setVisibility(View.GONE);
        }
    }
}
