package com.lorvirix.axon.flask.ui.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lorvirix.axon.flask.R;
import com.lorvirix.axon.flask.ui.initialconfiguration.InitialConfigurationActivity;
import com.lorvirix.axon.flask.ui.login.LoginActivity;
import com.lorvirix.axon.flask.ui.main.MainActivity;
import com.lorvirix.testsupport.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The welcome screen's two choices, handed back to the set-up flow. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest extends AppTestBase {

    private Intent choose(int buttonId) {
        InitialConfigurationActivity setup = Robolectric.buildActivity(InitialConfigurationActivity.class).setup().get();
        Intent welcomeIntent = awaitStarted(setup);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup().get();
        welcome.findViewById(buttonId).performClick();
        assertTrue(welcome.isFinishing());
        shadowOf(setup).receiveResult(welcomeIntent, shadowOf(welcome).getResultCode(), shadowOf(welcome).getResultIntent());
        return awaitStarted(setup);
    }

    @Test
    public void joiningTheStudyOpensTheMainScreen() {
        assertEquals(MainActivity.class.getName(), choose(R.id.joinStudyButton).getComponent().getClassName());
        assertTrue(prefs().getHasJoinedStudy());
    }

    @Test
    public void loginOpensTheLoginScreen() {
        assertEquals(LoginActivity.class.getName(), choose(R.id.loginButton).getComponent().getClassName());
    }
}
