package ca.valdelix.android.phoneportal.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Declares no methods, so the real framework code of the class runs, as on a device. */
@Implements(ActivityGroup.class)
public class RealActivityGroup extends ShadowActivity {
}
