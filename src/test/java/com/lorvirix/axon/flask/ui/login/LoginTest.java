/*
 * Exercises the login screen for a returning user, against the stub server and the credentials the
 * base class defines. Before each test the launcher is run once, and its next intent, which must
 * target LoginActivity, is kept in loginIntent. open builds a fresh login screen from that intent,
 * so a single test can open login several times. Outcomes are read from toasts, the next started
 * activity, stored preferences and the session id held by the cookie manager that Koin supplies.
 */
package com.lorvirix.axon.flask.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorvirix.axon.flask.R;
import com.lorvirix.axon.flask.ui.initialconfiguration.InitialConfigurationActivity;
import com.lorvirix.axon.flask.ui.main.MainActivity;
import com.lorvirix.axon.flask.utils.CryptUtils;
import com.lorvirix.cortex.CustomCookieManager;
import com.lorvirix.testsupport.AppTestBase;
import com.lorvirix.testsupport.Views;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

/** The login screen reached by a returning user. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    /**
     * Set in reachLogin and replaced whenever a test runs the launcher again, so open always
     * builds from the launcher's latest routing.
     */
    private Intent loginIntent;

    @Before
    public void reachLogin() {
        // The test relies on this flag to have the launcher open login rather than another set-up
        // screen; the assert below checks that it did.
        prefs().setHasBeenLoggedIn(true);
        loginIntent = launch();
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
    }

    /** Starts the app from its launcher; returns the intent it opens the next screen with. */
    private static Intent launch() {
        return awaitStarted(Robolectric.buildActivity(InitialConfigurationActivity.class).setup().get());
    }

    private LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
    }

    @Test
    public void emptyFieldsAreRefused() {
        LoginActivity login = open();
        // The empty email is reported first, so the empty-password message only appears once an
        // email has been typed.
        logIn(login, "", "");
        assertEquals(login.getString(R.string.login_empty_email_text), ShadowToast.getTextOfLatestToast());
        logIn(login, EMAIL, "");
        assertEquals(login.getString(R.string.login_empty_password_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPasswordShowsTheServerFault() {
        LoginActivity login = open();
        logIn(login, EMAIL, "wrong-password");
        // The toast only appears after the server answers, so the test waits for it before
        // comparing its text.
        await("the login fault", () -> ShadowToast.getLatestToast() != null);
        // The study's localized message for the server's cortex.invalidCredentials fault (seed.json).
        assertEquals("Wrong email or password.", ShadowToast.getTextOfLatestToast());
        // No next activity means the failed login left the user on this screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void rightPasswordOpensTheMainScreen() {
        LoginActivity login = open();
        logIn(login, EMAIL, PASSWORD);
        assertEquals(MainActivity.class.getName(), awaitStarted(login).getComponent().getClassName());
        assertEquals(EMAIL, prefs().getEmail());
    }

    @Test
    public void aStoredSessionSkipsThePasswordWhileTheServerHoldsIt() throws Exception {
        LoginActivity login = open();
        logIn(login, EMAIL, PASSWORD);
        awaitStarted(login);
        // After a successful login the launcher is run again, and the new login screen is expected
        // to go straight to main with no input, relying on the stored session.
        loginIntent = launch();
        assertEquals(MainActivity.class.getName(), awaitStarted(open()).getComponent().getClassName());

        // The launcher is run once more, and the session is then ended by calling logout directly
        // with the app's current cookie, outside the app.
        loginIntent = launch();
        // The session ends on the server (as when it expires) while the app still holds its cookie.
        new OkHttpClient().newCall(new Request.Builder().url(server.baseUrl() + "/" + ORG + "/v2/accounts/me/logout")
                .header("Lorvirix-Client-Key", CLIENT_KEY).header("Cookie", KoinJavaComponent.get(CustomCookieManager.class).getCurrentSessionId())
                .post(RequestBody.create(null, "")).build()).execute();
        LoginActivity again = open();
        // There is no event to wait for when nothing happens, so the test waits a fixed two
        // seconds (now plus 2,000 ms) for the session check and then requires that the screen did
        // not move on.
        long checked = System.currentTimeMillis() + 2_000;
        await("the session check", () -> System.currentTimeMillis() > checked);
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordConfirmsTheResetRequest() {
        LoginActivity login = open();
        ((EditText) login.findViewById(R.id.recoveryEmail)).setText(EMAIL);
        // The confirmation is searched for across the whole window, not in one known view.
        login.findViewById(R.id.forgotPasswordButton).performClick();
        String confirmation = login.getString(R.string.login_forgot_password_success_text);
        await("the reset confirmation", () -> Views.showsText(login.getWindow().getDecorView(), confirmation));
    }

    @Test
    public void fingerprintStoresThePasswordAndFillsItBackIn() {
        // The shadow reports fingerprint hardware with one enrolled fingerprint; the assert below
        // checks that this makes the fingerprint option visible.
        ShadowFingerprintManager fingerprints = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);

        LoginActivity login = open();
        assertEquals(View.VISIBLE, login.findViewById(R.id.fingerprintContainer).getVisibility());
        ((CompoundButton) login.findViewById(R.id.fingerprintSwitch)).setChecked(true);
        logIn(login, EMAIL, PASSWORD);
        awaitStarted(login);
        assertTrue(prefs().isUsingFingerprint());
        // The stored password must differ from the plain one yet decrypt back to it through
        // CryptUtils.
        assertNotEquals(PASSWORD, prefs().getUserPassword());
        assertEquals(PASSWORD, CryptUtils.INSTANCE.decryptString(prefs().getUserPassword()));

        LoginActivity next = open();
        // A simulated successful scan on the next login screen should fill the password field with
        // the stored, decrypted value; the wait polls the field for it.
        fingerprints.authenticationSucceeds();
        await("the password from the fingerprint", () -> PASSWORD.equals(((EditText) next.findViewById(R.id.userPassword)).getText().toString()));
    }

    @Test
    public void changeUserClearsTheDeviceAndRestarts() {
        LoginActivity login = open();
        // Clicking the logo is what reveals the change-user button, and the wait covers it
        // becoming visible.
        login.findViewById(R.id.logoImage).performClick();
        await("the change-user button", () -> login.findViewById(R.id.changeUserButton).getVisibility() == View.VISIBLE);
        login.findViewById(R.id.changeUserButton).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // A missing base_url in preferences shows the configuration was cleared; after that the
        // screen must start another activity and finish.
        assertNull(prefs().get("base_url", null));
        assertNotNull(shadowOf(login).getNextStartedActivity());
        assertTrue(login.isFinishing());
    }
}
