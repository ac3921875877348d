/*
 * Connects ContactPhone and Contact objects to the Android contacts provider. The intent builders
 * open the system insert and pick screens. addPhoneToExistingContact applies a three-step batch:
 * it inserts a raw contact with no account, a structured name copied from the picked contact, and
 * the phone row. A phone-number lookup goes through PhoneLookup to one basic contact with its
 * photo. The full variant then adds that contact's phone numbers and emails, each deduplicated
 * with equals. Most provider errors are logged or swallowed rather than thrown.
 */
package ca.valdelix.android.phoneportal.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import ca.valdelix.android.phoneportal.SLog;
import ca.valdelix.android.phoneportal.data.Contact;
import ca.valdelix.android.phoneportal.data.ContactDetailItem;
import ca.valdelix.android.phoneportal.data.ContactEmail;
import ca.valdelix.android.phoneportal.data.ContactPhone;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class ContactsUtils {

	private static final String TAG = ContactsUtils.class.getSimpleName();

	private ContactsUtils() {
	}


	/**
	 * Prefills the system insert screen with the number and its type; the user finishes and saves
	 * the contact there.
	 */
	public static Intent getAddNewContactIntent(final ContactPhone number) {
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

		//add the phone number
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, number.getNumber());

		//add the phone number type
		intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, number.getType());

		return intent;
	}

	public static Intent getChooseContactsIntent (){

		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

		return intent;
	}

	/**
	 * Adds a phone number to the existing contact picked by the user
	 * (called within the 'onActivityResult' callback within the activity).
	 * @return always null
	 */
	public static Intent getAddToExistingContactIntent (final ContentResolver resolver, final Uri data, final ContactPhone number) {

		// parseId takes the id from the last path segment of the URI the picker returned.
		final long contactId = ContentUris.parseId(data);

		addPhoneToExistingContact(resolver, contactId, number);

		return null;
	}

	private static ContentProviderOperation withContactsDisplayName(
			final ContentResolver resolver, final long contactId) {
		
		String contactDisplayName = null;
		// Keeps the first non-null display name among matching rows. With no match the name stays
		// null, and the name row is inserted with a null display name.
		final Cursor contactsCursor = resolver.query(
				ContactsContract.Contacts.CONTENT_URI, new String[] {ContactsContract.Contacts.DISPLAY_NAME}, 
				ContactsContract.Contacts._ID + " = ?", new String[] {Long.toString(contactId)}, null);
		try {
			while (contactDisplayName == null && contactsCursor.moveToNext()) {
				final int contactDisplayNameIndex = contactsCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
				if (contactDisplayNameIndex >= 0) {
					contactDisplayName = contactsCursor.getString(contactDisplayNameIndex);
				}
			}
		}
		finally {
			closeCursor(contactsCursor);
		}

		// Back-reference index 0 points at the raw-contact insert, which must stay first in the
		// batch list for this row to attach to it.
		return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
		.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
		.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
		.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contactDisplayName)
		.build();
	}

	

	public static void addPhoneToExistingContact (final ContentResolver resolver, final long contactId, final ContactPhone number) {

		
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		
		//create new contact
		final ContentProviderOperation withNewContact = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
		.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
		.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
		.build();

		operations.add(withNewContact);
		
		final ContentProviderOperation withContactName = withContactsDisplayName(resolver, contactId) ;
		operations.add(withContactName);

		final ContentProviderOperation withNumber = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
		.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
		.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
		.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number.getNumber())
		.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, Integer.valueOf(number.getType()))
		.build();

		operations.add(withNumber);


		try {
			// Any failure is logged and the method returns normally, so callers cannot tell
			// success from failure.
			resolver.applyBatch(ContactsContract.AUTHORITY, operations);
		}
		catch (Exception ignore) {
			//TODO handle better
			SLog.e(TAG, "error adding phone number to existing contact", ignore);
		}

	}

	public static String getDisplayNameByPhoneNumber(final ContentResolver resolver, final String phoneNumber) {
		String contactDisplayName = null;
		
		// Returns null when no contact matches the number or the lookup fails.
		Contact contact = findBasicContactByPhoneNumber(resolver, phoneNumber);
		if (contact != null) {
			contactDisplayName = contact.getDisplayName();
		}

		return contactDisplayName;
	}


	

	public static Contact getContactByPhoneNumber(final ContentResolver resolver, final String phoneNumber) {
		Contact contact = findBasicContactByPhoneNumber(resolver, phoneNumber);

		if (contact == null) {
			return null;
		}
		else {
			
			// Both queries filter the data rows by CONTACT_ID, using the id string that
			// PhoneLookup returned.
			contact.setPhoneList(getPhoneNumbers(resolver, contact.getId()));
			contact.setEmailList(getEmailAddresses(resolver, contact.getId()));
			//TODO get postal addresses

			return contact;
		}
	}

	

	private static Contact findBasicContactByPhoneNumber(final ContentResolver resolver, final String phoneNumber) {
		// The number is URI-encoded before it becomes a path segment, so characters such as + or #
		// do not break the filter URI.
		Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));

		Cursor cursor = resolver.query(contactUri,
				new String[] { PhoneLookup.NUMBER, PhoneLookup.TYPE, PhoneLookup._ID, PhoneLookup.DISPLAY_NAME }, null, null,
		null);

		// Only the first matching row is used. closeCursor still runs afterwards, because the
		// helper catches its own exceptions.
		Contact contact = getBasicContactViaCursor(resolver, cursor);
		closeCursor(cursor);

		return contact;
	}

	private static Contact getBasicContactViaCursor(final ContentResolver resolver, final Cursor cursor) {
		Contact contact = null;
		if (cursor == null) {
			return contact;
		}

		try {
			if (cursor.moveToFirst()) {
				ContactPhone calledFromNumber = new ContactPhone(cursor.getString(cursor
						.getColumnIndexOrThrow(PhoneLookup.NUMBER)), cursor.getInt(cursor
								.getColumnIndexOrThrow(PhoneLookup.TYPE)));

				contact = new Contact(cursor.getString(cursor
						.getColumnIndexOrThrow(PhoneLookup._ID)), cursor.getString(cursor
								.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME)), calledFromNumber);

				// If the photo step throws, the catch below logs it and the contact is still
				// returned, just without a photo.
				addPhoto(resolver, contact);


			}
		}
		catch (Exception e) {
			SLog.e(TAG, "Error getting contact", e);
		}

		return contact;
	}

	private static void addPhoto(ContentResolver resolver, Contact contact) {
		InputStream photoInputStream = null;
		try {

			// PhoneLookup gives the id as text. A non-numeric value throws here and is caught by
			// the caller's handler.
			final long baseContactId = Long.parseLong(contact.getId());
			Uri person = ContentUris.withAppendedId(Contacts.CONTENT_URI, 
					baseContactId);
			photoInputStream = Contacts.openContactPhotoInputStream(resolver, person);
			if (photoInputStream != null) {

				// decodeStream returns null for data it cannot decode, and that null is then
				// stored as the photo.
				Bitmap bitmapDecoded= BitmapFactory.decodeStream(photoInputStream);
				contact.setPhoto(bitmapDecoded);

			}
		}
		finally { //attempt to close
			closeStream(photoInputStream);
		}
	}

	

	private static ArrayList<ContactPhone> getPhoneNumbers(final ContentResolver resolver, final String contactId) {
		Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
				new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, 
			ContactsContract.CommonDataKinds.Phone.TYPE}, 
			ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
			new String[]{contactId}, null);

		ArrayList<ContactPhone> phoneNumbers = getPhoneNumbersViaCursor(cursor);
		closeCursor(cursor);

		return phoneNumbers;
	}

	private static ArrayList<ContactPhone> getPhoneNumbersViaCursor(
			final Cursor cursor) {
		// Always returns a list: empty for a null cursor. If reading throws partway, the rows read
		// before the failure are kept.
		ArrayList<ContactPhone> phoneNumbers = new ArrayList<ContactPhone>(); 

		if (cursor != null) {
			try {

				while (cursor.moveToNext()) {
					final ContactPhone newPhoneNumber = new ContactPhone(cursor.getString(cursor
							.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)), cursor.getInt(cursor
									.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE)));

					// A linear scan with equals drops any row equal to one already kept, so n rows
					// cost up to about n·n/2 comparisons.
					if (!exists(phoneNumbers, newPhoneNumber)) {
						phoneNumbers.add(newPhoneNumber);
					}
				}
			}
			catch (Exception ignore) {
			}
		}
		return phoneNumbers;
	}

	private static ArrayList<ContactEmail> getEmailAddresses(final ContentResolver resolver, final String contactId) {
		Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
				new String[]{ContactsContract.CommonDataKinds.Email.DATA,
			ContactsContract.CommonDataKinds.Email.TYPE}, 
			ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
			new String[]{contactId}, null);
		ArrayList<ContactEmail> emails = getEmailAddressesViaCursor(cursor);
		closeCursor(cursor);

		return emails;
	}

	private static ArrayList<ContactEmail> getEmailAddressesViaCursor(
			final Cursor cursor) {
		ArrayList<ContactEmail> emails = new ArrayList<ContactEmail>(); 

		if (cursor != null) {
			try {

				while (cursor.moveToNext()) {
					final ContactEmail newEmail = new ContactEmail(cursor.getString(cursor
							.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA)), cursor.getInt(cursor
									.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.TYPE)));
					if (!exists(emails, newEmail)) {
						emails.add(newEmail);
					}
				}
			}
			catch (Exception ignore) {
			}
		}
		return emails;
	}

	/**
	 * Typed on ContactDetailItem so phone and email lists share one check; what counts as equal is
	 * decided by that type's equals.
	 */
	private static boolean exists(
			final ArrayList<? extends ContactDetailItem> list,
			final ContactDetailItem newItem) {
		boolean exists = false;
		for (ContactDetailItem thisItem : list) {
			if (thisItem.equals(newItem)) {
				exists = true;
				break;
			}
		}
		return exists;
	}

	private static void closeCursor(final Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}

	private static void closeStream(final InputStream photoInputStream) {
		// Close failures are swallowed; nothing after this reads the stream.
		if (photoInputStream != null) {
			try {
				photoInputStream.close();
			}
			catch (IOException ignore) {
			}
		}
	}


}
