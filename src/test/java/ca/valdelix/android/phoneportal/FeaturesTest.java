/*
 * Exercises the three feature tabs of a line (voicemail, calling, privacy) against PortalHost,
 * each test signed in as the first test user. Every change is made through the screen and then
 * confirmed by reading the feature straight back from the portal with waitForServer, so a test
 * fails if the screen shows a change it never saved. Further tests cover validation toasts and
 * dialogs, the upsell for a line without features, rows hidden for features a line does not list,
 * and an account switch while the screen is paused.
 */
package ca.valdelix.android.phoneportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ca.valdelix.android.phoneportal.activities.FeaturesActivity;
import ca.valdelix.android.phoneportal.data.DataController;
import ca.valdelix.android.phoneportal.net.NetUtil;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FeaturesTest {

    @Before
    public void setUp() throws Exception {
        PortalHost.start();
        DataController.login(RuntimeEnvironment.getApplication(), "alice", "secret1");
    }

    private static Activity openTab(final FeaturesActivity features, final int tab) throws Exception {
        // Waits for all three tabs to exist before switching, so the tab index is valid; the
        // returned activity is the tab's own embedded one, where the rows live.
        PortalHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return features.getTabHost().getTabWidget().getTabCount() == 3;
            }
        });
        features.getTabHost().setCurrentTab(tab);
        return features.getLocalActivityManager().getCurrentActivity();
    }

    /**
     * Filled with the bare-digit number and the feature name, such as Voicemail or SimRing.
     */
    private static final String FEATURES = "https://portal.example/api/phoneNumbers/%s/features/%s";

    private static JSONObject serverFeature(String number, String name) throws Exception {
        // Reads the portal directly, bypassing the screen, so assertions see what was actually
        // saved.
        return NetUtil.getJSONObject(RuntimeEnvironment.getApplication(), String.format(FEATURES, number, name));
    }

    /**
     * Waits until the portal holds what the screen saved (at a key, or a dotted path of keys), and
     * the screen has laid itself out again.
     */
    private static void waitForServer(final String number, final String name, final String key, final String value)
            throws Exception {
        PortalHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object held = serverFeature(number, name);
                // Walks the dotted path one key at a time: for "emailNotification.emailAddresses"
                // it takes emailNotification, then that object's emailAddresses array. A missing
                // key yields null, compared as the text "null"; arrays compare by their compact
                // JSON text.
                for (String part : key.split("\\.")) {
                    held = ((JSONObject) held).opt(part);
                }
                return String.valueOf(held).equals(value);
            }
        });
        // Then waits until no dialog is left showing, so the next step acts on the settled screen.
        PortalHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing();
            }
        });
    }

    private static FeaturesActivity open(String number) {
        return Screens.open(FeaturesActivity.class, new Intent().putExtra("number", number));
    }

    private static View row(Activity tab, int rowId) {
        return tab.findViewById(rowId);
    }

    private static CheckBox toggle(Activity tab, int rowId) {
        return (CheckBox) row(tab, rowId).findViewById(R.id.featureToggle);
    }

    private static void enter(View row, int field, String text) {
        ((EditText) row.findViewById(field)).setText(text);
        // The row's save button also serves as Add in the number lists.
        row.findViewById(R.id.saveButton).performClick();
    }

    @Test
    public void voicemailTabSavesChanges() throws Exception {
        Activity tab = openTab(open("4035550101"), 0);
        toggle(tab, R.id.voicemailAutoPlay).performClick();
        waitForServer("4035550101", "Voicemail", "autoplay", "true");
        ShadowLooper.idleMainLooper();
        Spinner rings = (Spinner) tab.findViewById(R.id.numRingsSpinner);
        // The rings spinner holds 9 values; 4 is selected at first, and the ninth item holds 10,
        // which is the value that gets saved.
        assertEquals(9, rings.getCount());
        assertEquals(4, rings.getSelectedItem());
        rings.setSelection(8);
        waitForServer("4035550101", "Voicemail", "rings", "10");

        // A fresh screen loads from the portal again, so these checks show the saved values come
        // back.
        tab = openTab(open("4035550101"), 0);
        assertTrue(toggle(tab, R.id.voicemailAutoPlay).isChecked());
        assertEquals(10, ((Spinner) tab.findViewById(R.id.numRingsSpinner)).getSelectedItem());

        toggle(tab, R.id.voicemailBasicFeature).performClick();
        waitForServer("4035550101", "Voicemail", "active", "false");
        // Turning voicemail off saves active=false and hides all its sub-features.
        assertFalse(tab.findViewById(R.id.voicemailSubFeatureContainer).isShown());
    }

    /** Types the PIN and its confirmation into the dialog and presses Save. */
    private static void submitPin(AlertDialog dialog, String pin, String confirm) {
        ((EditText) dialog.findViewById(R.id.pin)).setText(pin);
        ((EditText) dialog.findViewById(R.id.pin_confirm)).setText(confirm);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the dialog's button handling run before the test looks for the next dialog.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pinDialogChecksThePin() throws Exception {
        Activity tab = openTab(open("4035550101"), 0);
        Screens.click(tab, R.id.voicemailPINButton);
        // A mismatch, and then a three-digit PIN, each bring back the dialog with a message; only
        // the five-digit PIN, within 4 to 8 digits, reaches the portal.
        submitPin(Screens.waitForDialog(), "1234", "1235");
        AlertDialog dialog = Screens.waitForDialog();
        assertEquals("PINs must match", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        submitPin(dialog, "123", "123");
        dialog = Screens.waitForDialog();
        assertEquals("PIN must be 4-8 digits", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        submitPin(dialog, "43210", "43210");
        waitForServer("4035550101", "Voicemail", "pin", "43210");
    }

    @Test
    public void emailNotificationAddresses() throws Exception {
        Activity tab = openTab(open("4035550101"), 0);
        ViewGroup addresses = (ViewGroup) tab.findViewById(R.id.emailListContainer);
        // Row 0 is the entry row. An empty entry is refused, and the duplicate check ignores case,
        // so the upper-case form of the stored address counts as a duplicate. A new address is
        // appended after the existing one.
        enter(addresses.getChildAt(0), R.id.emailAddress, "");
        Screens.waitForToast("Please ensure you've added a valid email address, and then hit the Save button.");
        enter(addresses.getChildAt(0), R.id.emailAddress, "ALICE@example.com");
        Screens.waitForToast("Can not have a duplicate email address");
        enter(addresses.getChildAt(0), R.id.emailAddress, "al@example.com");
        waitForServer("4035550101", "Voicemail", "emailNotification.emailAddresses",
                "[\"alice@example.com\",\"al@example.com\"]");
        ShadowLooper.idleMainLooper();

        addresses = (ViewGroup) tab.findViewById(R.id.emailListContainer);
        // After the reload, row 1 is the first stored address, and removing it leaves one.
        // Removing that last one asks for confirmation, and confirming turns e-mail notification
        // off and leaves an empty list.
        addresses.getChildAt(1).findViewById(R.id.removeButton).performClick();
        waitForServer("4035550101", "Voicemail", "emailNotification.emailAddresses",
                "[\"al@example.com\"]");
        ShadowLooper.idleMainLooper();
        addresses = (ViewGroup) tab.findViewById(R.id.emailListContainer);
        addresses.getChildAt(1).findViewById(R.id.removeButton).performClick();
        Screens.waitForDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForServer("4035550101", "Voicemail", "emailNotification.messageNotification",
                "false");
        assertEquals("[]", serverFeature("4035550101", "Voicemail").getJSONObject("emailNotification")
                .getJSONArray("emailAddresses").toString());
    }

    @Test
    public void cancellingTheLastAddressRemovalKeepsIt() throws Exception {
        Activity tab = openTab(open("4035550101"), 0);
        ViewGroup addresses = (ViewGroup) tab.findViewById(R.id.emailListContainer);
        addresses.getChildAt(1).findViewById(R.id.removeButton).performClick();
        Screens.waitForDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancelling must keep the address on screen as well as on the portal: this unrelated
        // toggle saves the voicemail feature again, and the portal still lists the address
        // afterwards.
        toggle(tab, R.id.voicemailMessageEnvelope).performClick();
        waitForServer("4035550101", "Voicemail", "messageEnvelope", "false");
        assertEquals("[\"alice@example.com\"]", serverFeature("4035550101", "Voicemail")
                .getJSONObject("emailNotification").getJSONArray("emailAddresses").toString());
    }

    @Test
    public void refusedSaveReloadsAndSaysWhy() throws Exception {
        Activity tab = openTab(open("4035550101"), 0);
        ViewGroup addresses = (ViewGroup) tab.findViewById(R.id.emailListContainer);
        enter(addresses.getChildAt(0), R.id.emailAddress, "not-an-address");
        Screens.waitForToast("Unable to save change - Please verify the email address is valid");
        // A value the portal refuses brings a toast, and the tab reloads so the entry row is empty
        // again and only the stored address is listed.
        ShadowLooper.idleMainLooper();
        assertEquals("[E-mail address]\nSave\nalice@example.com\nRemove\n",
                PortalHost.screenText(tab.findViewById(R.id.emailListContainer)));
    }

    @Test
    public void callingTabNumberListAndForwarding() throws Exception {
        Activity tab = openTab(open("4035550101"), 1);
        View simRing = row(tab, R.id.simRingFeature);
        ViewGroup numbers = (ViewGroup) simRing.findViewById(R.id.numbersContainer);
        // Numbers must be in full North American form before saving, so seven digits are refused.
        // The duplicate check compares normalised forms: 403-555-0177 matches the stored
        // 14035550177, and 4035550188 is saved as 14035550188.
        enter(numbers.getChildAt(0), R.id.phoneNumber, "555-1234");
        Screens.waitForToast("Please enter a North American phone number (e.g. 1-555-555-1234) and hit the Add button.");
        enter(numbers.getChildAt(0), R.id.phoneNumber, "403-555-0177");
        Screens.waitForToast("Can not have a duplicate phone number");
        enter(numbers.getChildAt(0), R.id.phoneNumber, "4035550188");
        waitForServer("4035550101", "SimRing", "phoneNumbers", "[\"14035550177\",\"14035550188\"]");
        ShadowLooper.idleMainLooper();
        numbers = (ViewGroup) row(tab, R.id.simRingFeature).findViewById(R.id.numbersContainer);
        // Three rows: the entry row and the two stored numbers; row 1 is the first stored one.
        assertEquals(3, numbers.getChildCount());
        numbers.getChildAt(1).findViewById(R.id.removeButton).performClick();
        waitForServer("4035550101", "SimRing", "phoneNumbers", "[\"14035550188\"]");

        // Turning call forwarding on shows its configure panel; saving a number there leaves the
        // feature active, and the to-voicemail button replaces the number with VOICEMAIL.
        toggle(tab, R.id.callForwardFeature).performClick();
        View configure = row(tab, R.id.callForwardFeature).findViewById(R.id.configure);
        assertTrue(configure.isShown());
        enter(configure, R.id.phoneNumber, "12345");
        Screens.waitForToast("Please enter North American numbers only. (e.g. 1-555-555-5555)");
        enter(configure, R.id.phoneNumber, "4035550111");
        waitForServer("4035550101", "CallForward", "phoneNumber", "14035550111");
        assertTrue(serverFeature("4035550101", "CallForward").getBoolean("active"));
        ShadowLooper.idleMainLooper();
        row(tab, R.id.callForwardFeature).findViewById(R.id.to_voicemail).performClick();
        waitForServer("4035550101", "CallForward", "phoneNumber", "VOICEMAIL");
    }

    @Test
    public void privacyTabToggleIsSavedAndShownAgain() throws Exception {
        Activity tab = openTab(open("4035550101"), 2);
        assertFalse(tab.findViewById(R.id.upsell).isShown());
        // This line has privacy features, so no upsell is shown; the toggle's state survives
        // reopening the screen.
        toggle(tab, R.id.doNotDisturb).performClick();
        waitForServer("4035550101", "DoNotDisturb", "active", "true");
        assertTrue(toggle(openTab(open("4035550101"), 2), R.id.doNotDisturb).isChecked());
    }

    @Test
    public void privacyTabResumesAfterAnAccountSwitchDropsItsNumber() throws Exception {
        // Built through a controller so the test can pause and resume the screen itself.
        ActivityController<FeaturesActivity> screen = Robolectric.buildActivity(FeaturesActivity.class,
                new Intent().putExtra("number", "4035550101")).setup();
        final FeaturesActivity features = screen.get();
        openTab(features, 2);
        // The settings screen, opened from the menu, switches to the account without this number.
        DataController.fetchCustomer(RuntimeEnvironment.getApplication()).setActiveAccount(1);
        // Resuming after the switch makes the screen load again; the test waits for its loading
        // view to hide, resumes once more and then expects no tabs, since the active account no
        // longer holds this number.
        screen.pause().resume();
        PortalHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !features.findViewById(R.id.loading).isShown();
            }
        });
        screen.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(0, features.getTabHost().getTabWidget().getTabCount());
    }

    @Test
    public void unavailableFeaturesShowUpsell() throws Exception {
        // The first account's second number lacks these features: every tab shows its upsell,
        // while the calling tab still lists call waiting and hides busy redial.
        FeaturesActivity features = open("4035550102");
        assertTrue(openTab(features, 0).findViewById(R.id.upsell).isShown());
        Activity calling = openTab(features, 1);
        assertTrue(calling.findViewById(R.id.upsell).isShown());
        assertTrue(row(calling, R.id.callWaitingFeature).isShown());
        assertFalse(row(calling, R.id.busyRedialFeature).isShown());
        assertTrue(openTab(features, 2).findViewById(R.id.upsell).isShown());
    }

    @Test
    public void featuresTheLineDoesNotListHaveNoRow() throws Exception {
        // Account 1's only number does not list some features; their rows are hidden outright,
        // with no upsell asserted.
        DataController.fetchCustomer(RuntimeEnvironment.getApplication()).setActiveAccount(1);
        FeaturesActivity features = open("4035550103");
        Activity calling = openTab(features, 1);
        assertTrue(row(calling, R.id.callWaitingFeature).isShown());
        assertFalse(row(calling, R.id.simRingFeature).isShown());
        assertFalse(row(calling, R.id.busyRedialFeature).isShown());
        assertFalse(row(openTab(features, 2), R.id.selectiveCallBlocking).isShown());
    }

    @Test
    public void infoDialogExplainsEachTab() throws Exception {
        FeaturesActivity features = open("4035550101");
        openTab(features, 1);
        // Pressed on the calling tab, the info button opens one dialog that shows the text for all
        // three tabs.
        Screens.click(features, R.id.feature_info);
        AlertDialog info = Screens.waitForDialog();
        assertEquals(features.getString(R.string.feature_calling_info),
                ((TextView) info.findViewById(R.id.feature_calling_info)).getText().toString());
        assertTrue(info.findViewById(R.id.feature_voicemail_info).isShown());
        assertTrue(info.findViewById(R.id.feature_privacy_info).isShown());
    }
}
