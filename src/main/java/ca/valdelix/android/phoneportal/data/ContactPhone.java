/*
 * A phone row labelled through the contacts provider's Phone types; getNumber exposes the stored
 * value outside the package.
 */
package ca.valdelix.android.phoneportal.data;

import android.content.res.Resources;
import android.provider.ContactsContract.CommonDataKinds.Phone;

public class ContactPhone extends ContactDetailItem {

	public ContactPhone(String number, int type) {
		super(number, type);
	}

	/**
	 * A number with no known type, such as a voicemail caller's.
	 */
	public ContactPhone(String number) {
		this(number, Phone.TYPE_OTHER);
	}

	public String getNumber() {
		return getValue();
	}

	@Override
	protected CharSequence getTypeLabel(Resources res) {
		// Null as the custom label leaves the type alone to decide the shown label.
		return Phone.getTypeLabel(res, getType(), null);
	}
}
