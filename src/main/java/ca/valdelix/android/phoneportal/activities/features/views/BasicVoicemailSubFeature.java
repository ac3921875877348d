package ca.valdelix.android.phoneportal.activities.features.views;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import ca.valdelix.android.phoneportal.R;
import ca.valdelix.android.phoneportal.analytics.Analytics;
import ca.valdelix.android.phoneportal.data.PhoneFeature;

import java.util.HashMap;

/**
 * This class is the representation of a subfeature of the Voicemail feature
 * that does not offer additional configuration options. It is just a toggle button.
 */
public class BasicVoicemailSubFeature extends BaseFeatureView {
    /**
     * The key within the subfeature's meta data that this represents.
     */
    private String subFeatureKey;

    /**
     * The name of the feature to be displayed
     */
    private String subFeatureName;

    /**
     * The activity used for analytics tracking. This hides the base class field,
     * which stays unset.
     */
    private Activity activity;

    /**
     * This is the local data table for the voicemail feature's meta data. We keep
     * a local copy so that updating information is easier.
     */
    private HashMap<String, Object> metaData;
    
    /**
     * This constructor configures the object and lays it out.
     *
     * @param       feature         A reference to the Feature that this view will update.
     * @param       resourceID      The id of the View that will be used as a parent for this layout.
     * @param       parentView      The parentView of this layout in the Activity's layout tree.
     * @param       activity        If called from an activity, pass it the activity it is being called in.
     *
     */
    public BasicVoicemailSubFeature(PhoneFeature feature,
            final int resourceID, final ViewGroup parentView,
            final String subFeatureKey, final String subFeatureName,
            Activity activity) {
        // The display name is always "Voicemail". subFeatureName supplies the visible label and
        // the tag instead.
        super(feature, "Voicemail", resourceID, parentView);

        this.subFeatureKey = subFeatureKey;
        this.subFeatureName = subFeatureName;
        this.activity = activity;
        // Toggles write into this map before modifyFeature is called on the feature.
        this.metaData = this.feature.getMetaData();
        this.layout();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Context getContext() {
        // The context comes from the parent view.
        return this.parentView.getContext();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void layout() {
        final ViewGroup container =
                (ViewGroup) this.parentView.findViewById(this.resourceID);
        // The row is hidden while the voicemail feature is inactive.
        if (!feature.isActive()) {
            container.setVisibility(View.GONE);
            return;
        } 
        container.setVisibility(View.VISIBLE);
        ((TextView)container.findViewById(R.id.featureName)).setText(this.subFeatureName);
        

        final CheckBox button =
                (CheckBox) container.findViewById(R.id.featureToggle);
        
        // For example, "Autoplay" gives "autoplay_checkbox".
        setTag(button, this.subFeatureName);
        
        // The value stored under subFeatureKey must be a Boolean for this cast.
        button.setChecked((Boolean) this.metaData.get(this.subFeatureKey));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final CheckBox button = (CheckBox) v;
                String checked = "Not Checked";
                if (button.isChecked()){
                    checked = "Checked";
                }
		// Analytics names do not always match the keys. For example, messageOrderChronological is
		// reported as "Play Recent", and messageWaitingIndicator as "New Message".
		if (subFeatureKey.equalsIgnoreCase("messageRecording")) {
                    Analytics.getAnalytics(activity.getApplication()).
                        trackEVar("FeaturesActivity Message Recording", checked);
                } else if(subFeatureKey.equalsIgnoreCase("messageWaitingIndicator")){
                    Analytics.getAnalytics(activity.getApplication()).
                        trackEVar("FeaturesActivity New Message", checked);
                } else if(subFeatureKey.equalsIgnoreCase("autoplay")){
                    Analytics.getAnalytics(activity.getApplication()).
                        trackEVar("FeaturesActivity Autoplay", checked);
                } else if(subFeatureKey.equalsIgnoreCase("messageEnvelope")){
                    Analytics.getAnalytics(activity.getApplication()).
                        trackEVar("FeaturesActivity Message Envelope", checked);
                } else if (subFeatureKey.equalsIgnoreCase("messageOrderChronological")) {
                    Analytics.getAnalytics(activity.getApplication()).
                        trackEVar("FeaturesActivity Play Recent", checked);
                }

                // The new value is stored under the key before modifyFeature, so the request
                // carries it.
                metaData.put(subFeatureKey, button.isChecked());
                
                feature.modifyFeature(BasicVoicemailSubFeature.this.getContext(),
                        BasicVoicemailSubFeature.this.thisView, "");
            }
        });
    }
}
