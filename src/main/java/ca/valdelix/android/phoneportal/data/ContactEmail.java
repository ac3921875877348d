/*
 * An e-mail row whose type label comes from the contacts provider's Email labels, with no custom
 * label supplied.
 */
package ca.valdelix.android.phoneportal.data;

import android.content.res.Resources;
import android.provider.ContactsContract.CommonDataKinds.Email;

public class ContactEmail extends ContactDetailItem {

	public ContactEmail(String address, int type) {
		super(address, type);
	}

	@Override
	protected CharSequence getTypeLabel(Resources res) {
		return Email.getTypeLabel(res, getType(), null);
	}
}
