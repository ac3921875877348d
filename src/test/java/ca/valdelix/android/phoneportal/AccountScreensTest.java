/*
 * Drives the account screens end to end under Robolectric against PortalHost, which each test
 * starts first: first-time setup and its rule that at least one number be ticked, the overview's
 * rows and message counts, the upsell for an account without numbers, and the settings screen's
 * account switch, feedback mail and logout. Sign-in goes through DataController with test
 * credentials, and asynchronous screens are awaited through PortalHost's wait helpers before
 * anything is asserted.
 */
package ca.valdelix.android.phoneportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import ca.valdelix.android.phoneportal.activities.AccountOverviewActivity;
import ca.valdelix.android.phoneportal.activities.AccountSetupActivity;
import ca.valdelix.android.phoneportal.activities.FeaturesActivity;
import ca.valdelix.android.phoneportal.activities.LoginActivity;
import ca.valdelix.android.phoneportal.activities.SettingsActivity;
import ca.valdelix.android.phoneportal.data.DataController;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    @Before
    public void setUp() throws Exception {
        PortalHost.start();
    }

    private static void signIn(String username, String password) {
        // 1 is the value Customer uses for LOGIN_OK.
        assertEquals(1, DataController.login(RuntimeEnvironment.getApplication(), username, password));
    }

    private static AccountSetupActivity openSetup() throws Exception {
        AccountSetupActivity setup = Screens.open(AccountSetupActivity.class,
                new Intent().putExtra("firstTimeLogin", true));
        // Waits until a number checkbox exists, so the number rows are there before the test
        // clicks them.
        PortalHost.waitForView(setup, R.id.favouritePhoneCheck);
        return setup;
    }

    private static CheckBox numberCheck(Activity screen, int row) {
        // row is a zero-based child index in the number container; each child holds one checkbox.
        ViewGroup numbers = (ViewGroup) screen.findViewById(R.id.favouriteNumberContainer);
        return (CheckBox) numbers.getChildAt(row).findViewById(R.id.favouritePhoneCheck);
    }

    @Test
    public void setupRefusesDoneWithNoNumberTicked() throws Exception {
        signIn("alice", "secret1");
        AccountSetupActivity setup = openSetup();
        assertTrue(setup.findViewById(R.id.accountPicker).isEnabled());
        assertEquals("Choose an Account", ((TextView) setup.findViewById(R.id.accountLabel)).getText().toString());
        // Both numbers start ticked, so these two clicks leave none ticked, and Done must be
        // refused with a toast and no screen started.
        numberCheck(setup, 0).performClick();
        numberCheck(setup, 1).performClick();
        Screens.click(setup, R.id.doneButton);
        Screens.waitForToast(setup.getString(R.string.error_0_inboxes_selected));
        assertEquals(null, shadowOf(setup).getNextStartedActivity());

        // Ticking the second number again is enough: the overview then lists only that number.
        numberCheck(setup, 1).performClick();
        Screens.click(setup, R.id.doneButton);
        AccountOverviewActivity overview = Screens.follow(setup, AccountOverviewActivity.class);
        PortalHost.waitForView(overview, R.id.phone_num_text);
        assertEquals("403-555-0102\nVoicemail\nFeatures\n",
                PortalHost.screenText(overview.findViewById(R.id.phoneNumbers)));
    }

    @Test
    public void overviewShowsNewMessageCounts() throws Exception {
        signIn("alice", "secret1");
        final AccountOverviewActivity overview = Screens.open(AccountOverviewActivity.class, new Intent());
        // The counts can arrive after the rows, so the test waits for the count view itself to be
        // shown rather than for the rows.
        PortalHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                View count = overview.findViewById(R.id.voicemail_count);
                return count != null && count.isShown();
            }
        });
        // screenText gives one line per piece of text: the first number shows a count of 2, the
        // second shows none.
        assertEquals("403-555-0101\nVoicemail\n2\nFeatures\n403-555-0102\nVoicemail\nFeatures\n",
                PortalHost.screenText(overview.findViewById(R.id.phoneNumbers)));
        // findViewById returns the first matching row, so both clicks act on the first number,
        // which is passed on as bare digits.
        overview.findViewById(R.id.voicemailRow).performClick();
        Intent voicemail = shadowOf(overview).getNextStartedActivity();
        assertEquals("4035550101", voicemail.getStringExtra("number"));
        overview.findViewById(R.id.featuresRow).performClick();
        Intent features = shadowOf(overview).getNextStartedActivity();
        assertEquals(FeaturesActivity.class.getName(), features.getComponent().getClassName());
        assertEquals("4035550101", features.getStringExtra("number"));
    }

    @Test
    public void accountWithoutNumbersShowsUpsell() throws Exception {
        // This user's account has no phone numbers; setup moves on to the overview without any
        // input, and the overview shows its upsell instead of the main panel.
        signIn("bob", "secret2");
        AccountSetupActivity setup = Screens.open(AccountSetupActivity.class, new Intent());
        AccountOverviewActivity overview = Screens.follow(setup, AccountOverviewActivity.class);
        PortalHost.waitForView(overview, R.id.upsell);
        assertFalse(overview.findViewById(R.id.main).isShown());
    }

    @Test
    public void settingsSwitchesAccountAndLogsOut() throws Exception {
        signIn("alice", "secret1");
        AccountOverviewActivity overview = Screens.open(AccountOverviewActivity.class, new Intent());
        PortalHost.waitForView(overview, R.id.phone_num_text);
        overview.openOptionsMenu();
        assertTrue(shadowOf(overview).clickMenuItem(R.id.menu_settings));
        // Settings is opened for a result; the captured intent is used later to hand the logout
        // result back to the overview.
        ShadowActivity.IntentForResult forSettings = shadowOf(overview).getNextStartedActivityForResult();
        SettingsActivity settings = Screens.openForResult(overview, SettingsActivity.class, forSettings.intent);
        PortalHost.waitForView(settings, R.id.favouritePhoneCheck);
        assertEquals("alice", ((TextView) settings.findViewById(R.id.username)).getText().toString());
        assertEquals("1.0", ((TextView) settings.findViewById(R.id.version)).getText().toString());

        Spinner accounts = (Spinner) settings.findViewById(R.id.accountPicker);
        // Picker items are the Account objects' toString text; position 1 is the second account.
        assertEquals("Account 100200301", accounts.getItemAtPosition(1));
        accounts.setSelection(1);
        // Runs the spinner's selection callback, which stores the new active account, refills the
        // numbers and writes an analytics event to the log file in the external cache.
        ShadowLooper.idleMainLooper();
        assertEquals(1, DataController.fetchCustomer(settings).getActiveAccount());
        assertEquals("403-555-0103\n", PortalHost.screenText(settings.findViewById(R.id.favouriteNumberContainer)));
        String log = new String(Files.readAllBytes(new File(settings.getExternalCacheDir(), "shaw_log.txt").toPath()));
        assertTrue(log.contains("Analytics event SettingsActivity Change Account"));

        // The second account has one number; unticking it and pressing Back must keep the screen
        // open and show the no-numbers toast.
        numberCheck(settings, 0).performClick();
        settings.onBackPressed();
        Screens.waitForToast(settings.getString(R.string.error_0_inboxes_selected));
        assertFalse(settings.isFinishing());

        Screens.click(settings, R.id.include_log_label);
        Screens.click(settings, R.id.email_button);
        // The mail is wrapped in a chooser, so the actual send intent is read from its
        // EXTRA_INTENT.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(SLog.getFileUri(), mail.getParcelableExtra(Intent.EXTRA_STREAM));

        Screens.click(settings, R.id.logoutButton);
        // Logout finishes settings with result code 100, which the overview turns into a move to
        // the login screen; the stored customer is cleared, so username is null and the account
        // index is back to 0.
        assertEquals(100, shadowOf(settings).getResultCode());
        shadowOf(overview).receiveResult(forSettings.intent, 100, null);
        Screens.follow(overview, LoginActivity.class);
        assertEquals(null, DataController.fetchCustomer(overview).getUsername());
        assertEquals(0, DataController.fetchCustomer(overview).getActiveAccount());
    }
}
