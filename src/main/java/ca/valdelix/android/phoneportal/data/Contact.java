/*
 * Holds a looked-up contact: id, name and the number it was found by are fixed, while the photo
 * and the phone and e-mail lists are filled in after construction through setters.
 */
package ca.valdelix.android.phoneportal.data;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * A device contact found by phone number, with its photo, phones and e-mail addresses.
 */
public class Contact {
	private final String id;
	private final String displayName;
	private final ContactPhone calledFromNumber;
	private Bitmap photo;
	/**
	 * Both lists start empty, so a contact with no phones or e-mails has empty lists, not null
	 * ones, unless a setter is given null.
	 */
	private ArrayList<ContactPhone> phoneList = new ArrayList<ContactPhone>();
	private ArrayList<ContactEmail> emailList = new ArrayList<ContactEmail>();

	public Contact(String id, String displayName, ContactPhone calledFromNumber) {
		this.id = id;
		this.displayName = displayName;
		this.calledFromNumber = calledFromNumber;
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Bitmap getPhoto() {
		return photo;
	}

	public void setPhoto(Bitmap photo) {
		this.photo = photo;
	}

	public ArrayList<ContactPhone> getPhoneList() {
		return phoneList;
	}

	/**
	 * Replaces the list object rather than copying into it; the getters hand out that same list,
	 * so edits through either side are shared.
	 */
	public void setPhoneList(ArrayList<ContactPhone> phoneList) {
		this.phoneList = phoneList;
	}

	public ArrayList<ContactEmail> getEmailList() {
		return emailList;
	}

	public void setEmailList(ArrayList<ContactEmail> emailList) {
		this.emailList = emailList;
	}
}
