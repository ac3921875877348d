/*
 * Shows who left a voicemail, taking the caller's number from the "number" intent extra and
 * looking it up among the device's contacts. init resolves the contact and the views, then
 * populate picks one of two layouts. With no match, it shows the bare number and a button that
 * opens a contact picker. With a match, it shows the photo, name, number and the contact's phone
 * and email rows. The picker's result comes back through onActivityResult, which either opens an
 * editor intent for the chosen contact or shows a success toast.
 */
package ca.valdelix.android.phoneportal.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.valdelix.android.phoneportal.R;
import ca.valdelix.android.phoneportal.analytics.Analytics;
import ca.valdelix.android.phoneportal.analytics.IAnalytics;
import ca.valdelix.android.phoneportal.data.Contact;
import ca.valdelix.android.phoneportal.data.ContactDetailItem;
import ca.valdelix.android.phoneportal.data.ContactEmail;
import ca.valdelix.android.phoneportal.data.ContactPhone;
import ca.valdelix.android.phoneportal.util.ContactsUtils;
import ca.valdelix.android.phoneportal.util.UIUtil;

import java.util.ArrayList;

public class VoicemailDetailActivity extends Activity {
	
	private String TAG = "VoicemailDetail";
	
	/**
	 * Request codes passed to startActivityForResult and compared in onActivityResult.
	 */
	private static final int ADD_NEW_CONTACT = 1;
	private static final int CHOOSE_CONTACT = 2;
	private static final int EDIT_EXISTING_CONTACT = 3;

	private ImageView callerImage;
	private TextView callerNameTextView;
	private TextView callerNumberTextView;
	private Button addToContactButton;
	
	private ViewGroup contactItemsGroup;
	private LinearLayout phoneListView;
	private LinearLayout emailListView;
	private LayoutInflater inflater;
	
	private String contactNumber;
	private Contact contact;
	private ContactPhone contactPhone;
	
	private IAnalytics analytics;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.voicemail_detail);
	    analytics = Analytics.getAnalytics(getApplication());
	    Bundle extras = getIntent().getExtras();
	    // init must run first, because populate reads the contact, the number wrapper and the
	    // views it sets.
	    init(extras);
	    populate(extras);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		analytics.trackPageView(TAG);
	}
	
	private void init(Bundle data) {
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		contactNumber = getIntent().getStringExtra("number");
		// A null result means no matching contact, and that null decides the branch in populate.
		contact = ContactsUtils.getContactByPhoneNumber(getContentResolver(), contactNumber);
		contactPhone = new ContactPhone(contactNumber);
		
		callerImage = (ImageView) findViewById(R.id.caller_image);
		callerNameTextView = (TextView) findViewById(R.id.caller_name);
		callerNumberTextView = (TextView) findViewById(R.id.caller_number);
		
		contactItemsGroup = (ViewGroup) findViewById(R.id.contactItems);
		phoneListView = (LinearLayout) findViewById(R.id.phoneListView);
		emailListView = (LinearLayout) findViewById(R.id.emailListView);
		
		addToContactButton = (Button) findViewById(R.id.addToExistingButton);
	}
	
	private void populate(Bundle data) {
		if (contact == null) {
		    addToContactButton.setVisibility(View.VISIBLE);
	        addToContactButton.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) { 
	        		analytics.trackEvent("VoicemailDetailActivity Add Phone Number");
	        		startActivityForResult(ContactsUtils.getChooseContactsIntent(), CHOOSE_CONTACT);
	        	}
	        });
	        
	        // Without a contact the number takes the name field, and the details group is hidden.
	        callerNameTextView.setText(contactPhone.getNumber());
	        
	        contactItemsGroup.setVisibility(View.GONE);
		} else {
			addToContactButton.setVisibility(View.GONE);
			Bitmap photo = contact.getPhoto();
			if (photo != null) {
				callerImage.setImageBitmap(photo);
			}
			
			callerNameTextView.setText(contact.getDisplayName());
			callerNumberTextView.setText(contactPhone.getNumber());
			
			ArrayList<ContactPhone> phoneList = contact.getPhoneList();
			ArrayList<ContactEmail> emailList = contact.getEmailList();
			// The whole group is hidden only when both lists are empty; otherwise each list shows
			// or hides itself, so two phones and no emails show the phone list and hide the email
			// list.
			if (phoneList.size() > 0 || emailList.size() > 0) {
			    updateListView(phoneListView, contact.getPhoneList());
			    updateListView(emailListView, contact.getEmailList());	
			} else {
				contactItemsGroup.setVisibility(View.GONE);
			}
		}
	}
	
	private void updateListView(LinearLayout listView, ArrayList<? extends ContactDetailItem> detailList) {
		if (detailList.isEmpty()) {
			listView.setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.VISIBLE);
			// Clears earlier rows so a repeated call does not duplicate entries; each item builds
			// its own row from the inflater.
			listView.removeAllViews();
			for (ContactDetailItem cdi : detailList) {
				listView.addView(cdi.getView(inflater));
			}
		}
	}
	
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		
		// Only the picker result is handled; other request codes, and a picker result that is not
		// RESULT_OK, do nothing.
		switch(reqCode) {
		case CHOOSE_CONTACT:
			if (resultCode == RESULT_OK) {
				Intent intent = ContactsUtils.getAddToExistingContactIntent(getContentResolver(), data.getData(), contactPhone);
				// With no intent returned, a toast reports the number as added instead of opening
				// the contact editor.
				if (intent != null) {
					startActivityForResult(intent, EDIT_EXISTING_CONTACT);
				} else {
					UIUtil.displayToast(this, "Phone Number was successfully added to Contact.");
				}
			}
			break;
		}
	}
}
