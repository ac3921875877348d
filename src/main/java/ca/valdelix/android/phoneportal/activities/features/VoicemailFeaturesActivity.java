/*
 * Builds the voicemail settings screen for the phone number currently selected in
 * FeaturesActivity, driven by that number's voicemail feature. If voicemail is unavailable only
 * the upsell is shown; otherwise a main on/off toggle is wired, and when voicemail is active the
 * sub-feature rows are built into their own container. The activity implements FeatureLayout and
 * passes itself to modifyFeature, and its layout() rebuilds the whole screen through loadFeatures.
 * The two self-reference fields are set in onResume, before the first loadFeatures call.
 */
package ca.valdelix.android.phoneportal.activities.features;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ca.valdelix.android.phoneportal.R;
import ca.valdelix.android.phoneportal.activities.FeaturesActivity;
import ca.valdelix.android.phoneportal.activities.features.views.BasicVoicemailSubFeature;
import ca.valdelix.android.phoneportal.activities.features.views.EmailForwardingFeatureView;
import ca.valdelix.android.phoneportal.activities.features.views.NumberSpinnerFeatureView;
import ca.valdelix.android.phoneportal.activities.features.views.PinAuthenticationFeatureView;
import ca.valdelix.android.phoneportal.analytics.Analytics;
import ca.valdelix.android.phoneportal.data.PhoneFeature;

/**
 * This Activity represents the views of the Voicemail features.
 */
public class VoicemailFeaturesActivity extends Activity implements PhoneFeature.FeatureLayout {
    /**
     * The tag that will be used for logging.
     */
    private final static String TAG = "VoicemailFeaturesActivity";
    
    /**
     * The minimum allowed number of rings for voicemail.
     */
    private final static int MIN_NUM_RINGS = 2;

    /**
     * The maximum allowed number of rings for voicemail.
     */
    private final static int MAX_NUM_RINGS = 10;

    /**
     * A reference to the Activity we're in.
     */
    private Activity thisActivity;

    /**
     * This is a reference to the FeatureLayout, which, this activity happens to
     * implement so it is itself.
     */
    private PhoneFeature.FeatureLayout thisFeatureLayout;


    /**
     * {@inheritDoc} We update the features here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Analytics.getAnalytics(this.getApplication()).trackPageView(TAG);
        // These are set before loadFeatures because the toggle listener, getContext and
        // getActivity all read thisActivity or thisFeatureLayout.
        thisFeatureLayout = this;
        thisActivity = this;
        loadFeatures();
    }

    /**
     * This method generates the layout based on the Voicemail feature.
     */
    protected void loadFeatures() {
        // With no phone number selected, the current content view is left untouched and nothing is
        // built.
        if (FeaturesActivity.phoneNumber == null) {
            return;
        }

        // Replacing the content view on every call means each rebuild from layout() starts from a
        // fresh tree, so rows are not duplicated and listeners are not wired twice.
        this.setContentView(R.layout.features_voicemail_layout);
        final LinearLayout mainContainer =
                (LinearLayout) this.findViewById(R.id.voicemailFeatureContainer);

        final LinearLayout subContainer =
                (LinearLayout) mainContainer.findViewById(R.id.voicemailSubFeatureContainer);

        final View upsellView = findViewById(R.id.upsell);

        final PhoneFeature voicemailFeature =
                FeaturesActivity.phoneNumber.getVoicemailFeature();

        // An unavailable feature hides both containers, shows the upsell and returns before the
        // toggle gets a listener.
        if (!voicemailFeature.isAvailable()) {
            mainContainer.setVisibility(View.GONE);
            subContainer.setVisibility(View.GONE);
            upsellView.setVisibility(View.VISIBLE);
            return;
        }
        mainContainer.setVisibility(View.VISIBLE);
        upsellView.setVisibility(View.GONE);

        final View voicemailBasic =
                mainContainer.findViewById(R.id.voicemailBasicFeature);

        final TextView name = (TextView) voicemailBasic.findViewById(R.id.featureName);

        voicemailBasic.setVisibility(View.VISIBLE);
        name.setText("Voicemail");

        final CheckBox voicemailToggleButton =
                (CheckBox) voicemailBasic.findViewById(R.id.featureToggle);

        // This tag follows BaseFeatureView.setTag's scheme: "Voicemail" lowercased plus
        // "_checkbox" gives "voicemail_checkbox".
        voicemailToggleButton.setTag("voicemail_checkbox");
        voicemailToggleButton.setChecked(voicemailFeature.isActive());

        voicemailToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final CheckBox button = (CheckBox) v;
                String checked = "Not Checked";
                if (button.isChecked()){
                    checked = "Checked";
                }
                Analytics.getAnalytics(VoicemailFeaturesActivity.this.getApplication())
                        .trackEVar("FeaturesActivity Voicemail", checked);
                // The checked state is stored on the feature before modifyFeature is called, and
                // this activity is handed over as the FeatureLayout that can be laid out again.
                voicemailFeature.setActive(button.isChecked());
                voicemailFeature.modifyFeature(VoicemailFeaturesActivity.this.thisActivity,
                        thisFeatureLayout, "");
            }
        });
        // An inactive feature leaves the main toggle visible but hides every sub-feature row.
        if (!voicemailFeature.isActive()) {
            subContainer.setVisibility(View.GONE);
            return;
        }
        subContainer.setVisibility(View.VISIBLE);
        // Each sub-feature view wires itself in its constructor by finding its row by resource ID
        // inside subContainer, so the instances are not kept.
        new NumberSpinnerFeatureView(voicemailFeature, "Number of rings",
                R.id.numRingsLayout, subContainer, MIN_NUM_RINGS, MAX_NUM_RINGS,
                "rings", this);

        new PinAuthenticationFeatureView(voicemailFeature, subContainer, this);

        // The key string is read from the feature's meta data as a Boolean for the checkbox state,
        // and the label is used for both the row text and the tag.
        new BasicVoicemailSubFeature(voicemailFeature, R.id.voicemailAutoPlay,
                subContainer, "autoplay", "Autoplay", this);

        new BasicVoicemailSubFeature(voicemailFeature,
                R.id.voicemailOrderChronological, subContainer,
                "messageOrderChronological", "Chronological Playback", this);

        new BasicVoicemailSubFeature(voicemailFeature,
                R.id.voicemailMessageEnvelope, subContainer,
                "messageEnvelope", "Message Envelope", this);

        new BasicVoicemailSubFeature(voicemailFeature,
                R.id.voicemailMessageIndicator, subContainer,
                "messageWaitingIndicator", "Message Waiting Indicator", this);

        new BasicVoicemailSubFeature(voicemailFeature,
                R.id.voicemailMessageRecording, subContainer,
                "messageRecording", "Message Recording", this);

        // The scroll view is passed along with the container, and getActivity() here returns
        // thisActivity.
        new EmailForwardingFeatureView(this.getActivity(), voicemailFeature,
                subContainer,
                (ScrollView) this.findViewById(R.id.voicemailFeaturesScrollView));

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Context getContext() {
        // This returns the application context rather than the activity itself.
        return this.thisActivity.getApplicationContext();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Activity getActivity() {
        return this.thisActivity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void layout() {
        // Laying out again rebuilds the entire screen from the current voicemail feature state.
        loadFeatures();
    }
}
