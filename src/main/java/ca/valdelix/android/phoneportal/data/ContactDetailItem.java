/*
 * Base for the phone and e-mail rows: subclasses supply only the label for their type, and getView
 * builds the two-text row from that label and the value.
 */
package ca.valdelix.android.phoneportal.data;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ca.valdelix.android.phoneportal.R;

/**
 * One phone or e-mail row of a contact: a value and its contacts-provider type. Two items are equal
 * when they are of the same kind and hold the same value.
 */
public abstract class ContactDetailItem {
	private final String value;
	private final int type;

	protected ContactDetailItem(String value, int type) {
		this.value = value;
		this.type = type;
	}

	protected String getValue() {
		return value;
	}

	public int getType() {
		return type;
	}

	protected abstract CharSequence getTypeLabel(Resources res);

	/**
	 * Inflated with no parent, so the caller must add the returned view to its own container.
	 */
	public View getView(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.contact_detail_item, null);
		((TextView) view.findViewById(R.id.detail_type)).setText(getTypeLabel(inflater.getContext().getResources()));
		((TextView) view.findViewById(R.id.detail_name)).setText(value);
		return view;
	}

	@Override
	public boolean equals(Object o) {
		// Ignores type: a mobile and a work entry with the same number compare equal, which
		// hashCode matches by hashing the value alone. The value must not be null.
		return o != null && o.getClass() == getClass() && value.equals(((ContactDetailItem) o).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}
}
