package ca.valdelix.android.phoneportal.host;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

/**
 * Declares no methods, so the real framework code of the class runs, as on a device: a selection
 * is reported once, at layout, not also at once from setSelection.
 */
@Implements(AbsSpinner.class)
public class RealAbsSpinner extends ShadowAdapterView {
}
