/*
 * Drives the sign-in flows against the local portal: a correct password, a wrong one, an
 * unreachable server, stored credentials and an expired session. Each test starts from a reset
 * portal and a signed-out customer through PortalHost.start. It then works the login screen with
 * Screens and follows the activity that screen starts.
 */
package ca.valdelix.android.phoneportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import ca.valdelix.android.phoneportal.activities.AccountOverviewActivity;
import ca.valdelix.android.phoneportal.activities.AccountSetupActivity;
import ca.valdelix.android.phoneportal.activities.LoginActivity;
import ca.valdelix.android.phoneportal.data.Customer;
import ca.valdelix.android.phoneportal.data.DataController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private PortalServer portal;

    @Before
    public void setUp() throws Exception {
        portal = PortalHost.start();
    }

    /**
     * Fills in both fields and presses the button without waiting for the outcome; callers then
     * follow the started screen or wait for a toast or dialog.
     */
    private LoginActivity signIn(String username, String password) throws Exception {
        LoginActivity login = Screens.open(LoginActivity.class, new Intent());
        Screens.type(login, R.id.username, username);
        Screens.type(login, R.id.password, password);
        Screens.click(login, R.id.loginButton);
        return login;
    }

    @Test
    public void signInLeadsToFirstTimeSetup() throws Exception {
        LoginActivity login = signIn("alice", "secret1");
        AccountSetupActivity setup = Screens.follow(login, AccountSetupActivity.class);
        // The default of false makes this fail when the extra is missing, so it proves a form
        // sign-in is marked as the first login.
        assertTrue(setup.getIntent().getBooleanExtra("firstTimeLogin", false));
        assertTrue(login.isFinishing());
        assertTrue(DataController.fetchCustomer(login).getCookie().startsWith("session="));
    }

    @Test
    public void wrongPasswordShowsTheFormAgainWithTheUsername() throws Exception {
        LoginActivity login = signIn("alice", "wrong");
        Screens.waitForToast(login.getString(R.string.error_authenticating_username_or_password));
        EditText username = (EditText) PortalHost.waitForView(login, R.id.username);
        assertEquals("alice", username.getText().toString());
        assertTrue(login.findViewById(R.id.password).hasFocus());
        // The rejected password must not be kept on the customer.
        assertEquals(null, DataController.fetchCustomer(login).getPassword());

        Screens.click(login, R.id.help_link);
        TextView help = (TextView) Screens.waitForDialog().findViewById(R.id.login_help_text);
        assertTrue(help.getText().toString().startsWith("Sign in with the username and password"));
    }

    @Test
    public void unreachableServerOffersRetry() throws Exception {
        // The server is stopped before signing in, so the request cannot connect. The finally
        // block restarts it on the port named by portal.server even if the wait fails, so the
        // retry and later tests can reach it.
        portal.stop();
        LoginActivity login;
        AlertDialog retry;
        try {
            login = signIn("alice", "secret1");
            retry = Screens.waitForDialog();
        } finally {
            portal.start(PortalHost.port());
        }
        assertEquals(login.getString(R.string.error_establishing_connection),
                ((TextView) retry.findViewById(android.R.id.message)).getText().toString());
        // Retry is pressed after the restart, so the repeated sign-in goes through to the setup
        // screen.
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.follow(login, AccountSetupActivity.class);
    }

    @Test
    public void storedCredentialsSignInWithoutTheForm() throws Exception {
        // With credentials already stored, the login screen signs in by itself, and its button is
        // absent.
        DataController.login(RuntimeEnvironment.getApplication(), "alice", "secret1");
        LoginActivity login = Screens.open(LoginActivity.class, new Intent());
        assertEquals(null, login.findViewById(R.id.loginButton));
        AccountSetupActivity setup = Screens.follow(login, AccountSetupActivity.class);
        // A default of true makes a missing extra fail, so this proves the extra is present and
        // false.
        assertFalse(setup.getIntent().getBooleanExtra("firstTimeLogin", true));
        Screens.follow(setup, AccountOverviewActivity.class);
    }

    @Test
    public void expiredSessionSignsInAgainAndRetries() throws Exception {
        // The customer object is held across the test, so the check at the end reads whatever
        // cookie the repeated sign-in stored on it.
        Customer customer = DataController.fetchCustomer(RuntimeEnvironment.getApplication());
        DataController.login(RuntimeEnvironment.getApplication(), "alice", "secret1");
        String firstCookie = customer.getCookie();
        // Dropping the server's sessions makes the stored cookie stale, so the overview's request
        // can only load the number after a fresh sign-in.
        portal.dropSessions();
        AccountOverviewActivity overview = Screens.open(AccountOverviewActivity.class, new Intent());
        TextView number = (TextView) PortalHost.waitForView(overview, R.id.phone_num_text);
        assertEquals("403-555-0101", number.getText().toString());
        assertFalse(firstCookie.equals(customer.getCookie()));
    }
}
