package ca.valdelix.android.phoneportal.activities.features;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import ca.valdelix.android.phoneportal.R;
import ca.valdelix.android.phoneportal.activities.FeaturesActivity;
import ca.valdelix.android.phoneportal.activities.features.views.BasicFeatureView;
import ca.valdelix.android.phoneportal.activities.features.views.NumberListFeatureView;
import ca.valdelix.android.phoneportal.analytics.Analytics;
import ca.valdelix.android.phoneportal.data.PhoneFeature;

/**
 * This Activity displays privacy-specific features, like numbers that are blocked.
 *
 */
public class PrivacyFeaturesActivity extends Activity {
    /**
     * The tag string that will be logged out.
     */
    private static final String TAG = "PrivacyFeaturesActivity";

    /**
     * The maximum number of numbers we allow an user to block.
     */
    private static final int MAX_BLOCKING_COUNT = 30;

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
        // replaced and the features are rebuilt from current state.
        this.setContentView(R.layout.features_privacy_layout);

        final ViewGroup parent =
                (ViewGroup) this.findViewById(R.id.privacyFeaturesContainer);

        // Only available features that match a known name increase the count. Unknown names are
        // ignored.
        int featuresAddedCount = 0;
        for (final PhoneFeature feature : FeaturesActivity.phoneNumber
                .getFeatureList()) {
            final String featureName = feature.getName();
            if (featureName
                    .equalsIgnoreCase("SelectiveCallBlocking")) {
                // The user may enter up to MAX_BLOCKING_COUNT numbers in this list.
                new NumberListFeatureView(this, feature,
                        "Selective Call Blocking",
                        R.id.selectiveCallBlocking, parent,
                        MAX_BLOCKING_COUNT , "Phone numbers to block:");

                featuresAddedCount += (feature.isAvailable()) ? 1 : 0;

            } else if (featureName.
                    equalsIgnoreCase("AnonymousCallBlocking")) {
                new BasicFeatureView(feature, "Anonymous Call Blocking",
                        R.id.anonymousCallBlocking, parent, this);

                featuresAddedCount += (feature.isAvailable()) ? 1 : 0;

            } else if (featureName
                    .equalsIgnoreCase("DoNotDisturb")) {
                new BasicFeatureView(feature, "Do Not Disturb",
                        R.id.doNotDisturb, parent, this);

                featuresAddedCount += (feature.isAvailable()) ? 1 : 0;
            }
        }

        // Three features are known here, so the upsell shows unless all three are available. For
        // example, two available shows it.
        if (featuresAddedCount < 3) {
            this.findViewById(R.id.upsell).setVisibility(View.VISIBLE);

        } else {
            this.findViewById(R.id.upsell).setVisibility(View.GONE);
        }
    }
}
