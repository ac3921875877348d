package ca.valdelix.android.phoneportal.activities.features.views;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import ca.valdelix.android.phoneportal.SLog;
import ca.valdelix.android.phoneportal.data.PhoneFeature;

/**
 * Common state for feature views. Subclasses build their UI in layout() and pass themselves as the
 * FeatureLayout when modifying a feature.
 */
public abstract class BaseFeatureView implements PhoneFeature.FeatureLayout{
    /**
     * The tag that this class will use for logging.
     */
    private String TAG = "BaseFeatureView";

    /**
     * The feature being displayed in this view.
     */
    protected PhoneFeature feature;

    /**
     * The name of the PhoneFeature being shown
     */
    protected String name;

    /**
     * The resource ID for the main view layout.
     */
    protected int resourceID;

    /**
     * The parent ViewGroup that contains the layout.
     */
    protected ViewGroup parentView;

    /**
     * The activity that this view is being created in.
     */
    protected Activity activity;

    /**
     * A reference to this view as a FeatureLayout, for use from anonymous
     * inner classes.
     */
    protected final PhoneFeature.FeatureLayout thisView = this;

    /**
     * This constructor creates everything that is required in order for the
     * super classes setup functions to work correctly.
     *
     * @param       feature         The feature this view will represent.
     * @param       name            The name of the feature to display.
     * @param       resourceID      The ID of the view to add this phone
     *                              feature's layout to.
     * @param       parent          The ViewGroup that is a parent to this view.
     */
    public BaseFeatureView(final PhoneFeature feature, final String name,
            final int resourceID, final ViewGroup parent) {

        // This form leaves activity null, so getActivity() returns null for views built with it.
        super();
        this.feature = feature;
        this.name = name;
        this.resourceID = resourceID;
        this.parentView = parent;

    }

    /**
     * This constructor is just like the previous one but it now supports a reference to
     * the activity it is being displayed in.
     * @param       activity        The activity this view is being created from
     * @see #BaseFeatureView(PhoneFeature, String, int, ViewGroup)
     */
    public BaseFeatureView(final PhoneFeature feature, final String name,
            final int resourceID, final ViewGroup parent, Activity activity) {

        super();
        this.feature = feature;
        this.name = name;
        this.resourceID = resourceID;
        this.parentView = parent;
        this.activity = activity;
    }

    /**
     * This is a convinience method to set the tag of the view that modifies the feature.
     * It ensure that the tags generated are consistent, and therefore standardized.
     * 
     * @param       view            This is the view that is modifying the feature.
     * @param       featureName     The name the tag is built from.
     */
    protected void setTag(View view, final String featureName) {
        // For example, "Call Waiting" on a CheckBox gives "call_waiting_checkbox". Views other
        // than CheckBox or Spinner get no suffix. toLowerCase uses the default locale.
        String tag = featureName.toLowerCase().replace(" ", "_");
        if (view instanceof CheckBox){
            tag += "_checkbox";
        }
        else if (view instanceof Spinner) {
            tag += "_spinner";
        }

        SLog.v(TAG, "Setting a tag " + tag);

        view.setTag(tag);
    }

    @Override
    public Activity getActivity() {
        // Null when the four-argument constructor was used.
        return activity;
    }
}
