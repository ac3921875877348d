package ca.valdelix.android.phoneportal.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Declares no methods, so the real framework code of the class runs, as on a device. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
