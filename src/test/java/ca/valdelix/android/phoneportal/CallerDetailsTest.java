/*
 * Checks the caller section of the voicemail details screen: a caller found among the device
 * contacts shows that contact's name, phones and e-mails, and a caller with no contact can be
 * added to an existing contact through the picker. Each test signs in as the first test user and
 * reaches the details from the voicemail list, as a user would.
 */
package ca.valdelix.android.phoneportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import ca.valdelix.android.phoneportal.activities.VoicemailDetailActivity;
import ca.valdelix.android.phoneportal.activities.VoicemailListActivity;
import ca.valdelix.android.phoneportal.data.DataController;
import ca.valdelix.android.phoneportal.util.ContactsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CallerDetailsTest {

    @Before
    public void setUp() throws Exception {
        PortalHost.start();
        DataController.login(RuntimeEnvironment.getApplication(), "alice", "secret1");
    }

    /** Opens the details of a message from its row in the voicemail list, as the user does. */
    private static VoicemailDetailActivity openDetails(int row) throws Exception {
        // Uses VoicemailTest's helper to open the list for the first number; row picks which
        // message's caller is shown.
        VoicemailListActivity list = VoicemailTest.openList("4035550101");
        list.getListView().getChildAt(row).findViewById(R.id.details_button).performClick();
        return Screens.follow(list, VoicemailDetailActivity.class);
    }

    private static String text(Activity screen, int id) {
        return PortalHost.screenText(screen.findViewById(id));
    }

    @Test
    public void knownCallerShowsTheContact() throws Exception {
        VoicemailDetailActivity details = openDetails(0);
        // Message 0's caller matches a device contact; the number line keeps the raw digits, while
        // the contact's phones are shown formatted, each after its type label.
        assertEquals("Carol Reyes\n", text(details, R.id.caller_name));
        assertEquals("4035550150\n", text(details, R.id.caller_number));
        assertEquals("Mobile\n403-555-0150\nWork\n403-555-0151\n", text(details, R.id.phoneListView));
        assertEquals("Home\ncarol@example.com\n", text(details, R.id.emailListView));
        assertFalse(details.findViewById(R.id.addToExistingButton).isShown());
    }

    @Test
    public void unknownCallerCanBeAddedToAContact() throws Exception {
        // Message 1's caller matches no contact, so the number is shown as the name and the
        // contact items stay hidden.
        VoicemailDetailActivity details = openDetails(1);
        assertEquals("4035550170\n", text(details, R.id.caller_name));
        assertFalse(details.findViewById(R.id.contactItems).isShown());
        Screens.click(details, R.id.addToExistingButton);
        ShadowActivity.IntentForResult pick = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        Uri dan = Uri.parse("content://com.android.contacts/contacts/2");
        // Hands back contact 2 as the picked contact, as the contacts picker would; the screen
        // then adds the caller's number to it, so a lookup by that number finds that contact, now
        // holding two phones.
        shadowOf(details).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(dan));
        Screens.waitForToast("Phone Number was successfully added to Contact.");
        assertEquals("Dan Moore", ContactsUtils.getDisplayNameByPhoneNumber(details.getContentResolver(), "4035550170"));
        assertTrue(ContactsUtils.getContactByPhoneNumber(details.getContentResolver(), "4035550170")
                .getPhoneList().size() == 2);
    }
}
