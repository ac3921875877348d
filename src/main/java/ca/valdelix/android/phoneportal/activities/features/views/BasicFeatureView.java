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

/**
 * This class represents the basic view of a PhoneFeature. It only supports an
 * on/off switch representing that state of the feature.
 */
public class BasicFeatureView extends BaseFeatureView {

    /**
     * This constructor configures the view and lays it out right away.
     *
     * @param       feature         A reference to the Feature that this view will update.
     * @param       name            The name of the layout that wil be displayed.
     * @param       resourceID      The id of the View that will be used as a parent for this layout.
     *
     * @param       parentView      The parentView of this layout in the Activity's layout tree.
     */
    public BasicFeatureView(PhoneFeature feature, final String name,
            final int resourceID, final ViewGroup parentView) {

        // Layout runs inside the constructor, so callers need not keep a reference to the
        // instance.
        super(feature, name, resourceID, parentView);

        this.layout();
    }

    /**
     * This form stores the activity, which the click listener uses through getActivity() for
     * analytics.
     */
    public BasicFeatureView(PhoneFeature feature, final String name,
            final int resourceID, final ViewGroup parentView, Activity parent) {

        super(feature, name, resourceID, parentView, parent);

        this.layout();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Context getContext() {
        return this.parentView.getContext();
    }

    @Override
    public void layout() {
        // The container is looked up by ID inside parentView, so the layout must already hold a
        // view with this resourceID.
        final ViewGroup container =
                (ViewGroup) this.parentView.findViewById(this.resourceID);

                // Unavailable features are hidden and get no listener.
                if (!this.feature.isAvailable()) {
                    container.setVisibility(View.GONE);
                    return;
                }

                if (container != null) {
                container.setVisibility(View.VISIBLE);
                final TextView featureName =
                        (TextView) container.findViewById(R.id.featureName);
                featureName.setText(this.name);

                final CheckBox featureSwitch =
                        (CheckBox) container.findViewById(R.id.featureToggle);
                // The checkbox starts from the feature's current state.
                featureSwitch.setChecked(this.feature.isActive());

                setTag(featureSwitch, this.name);
                featureSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final CheckBox button = (CheckBox) v;
                        // The feature is updated before modifyFeature so the change carries the
                        // new value.
                        BasicFeatureView.this.feature.setActive(button.isChecked());
                        String checked = "Not Checked";
                        if (button.isChecked()){
                            checked = "Checked";
                        }
                        // The analytics event is chosen by resource ID. Any other ID sends no
                        // event.
                        if (resourceID == R.id.callWaitingFeature) {
                            Analytics.getAnalytics(getActivity().getApplication()).trackEVar("FeaturesActivity Call Waiting", checked);
                        } else if (resourceID == R.id.busyRedialFeature) {
                            Analytics.getAnalytics(getActivity().getApplication()).trackEVar("FeaturesActivity Busy Redial", checked);
                        }else if (resourceID == R.id.anonymousCallBlocking) {
                            Analytics.getAnalytics(getActivity().getApplication()).trackEVar("FeaturesActivity Anonymous Call Blocking", checked);
                        } else if (resourceID == R.id.doNotDisturb){
                            Analytics.getAnalytics(getActivity().getApplication()).trackEVar("FeaturesActivity Do Not Disturb", checked);
                        }

                        // This view is passed as the FeatureLayout to be laid out again.
                        BasicFeatureView.this.feature.modifyFeature(
                                BasicFeatureView.this.getContext(),
                                BasicFeatureView.this.thisView, "");
                    }
                });
            }
        }
}
