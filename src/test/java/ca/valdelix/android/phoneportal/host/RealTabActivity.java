package ca.valdelix.android.phoneportal.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Declares no methods, so the real framework code of the class runs, as on a device. */
@Implements(TabActivity.class)
public class RealTabActivity extends ShadowActivity {
}
