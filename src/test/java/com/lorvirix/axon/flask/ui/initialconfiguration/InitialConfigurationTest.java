/*
 * Drives the launcher activity under Robolectric through each branch of first-run set-up, against
 * the stub server the base class provides. Each test builds InitialConfigurationActivity with
 * launch and reads the next screen from the intent awaitStarted returns. Where a child screen has
 * to answer, the test builds that screen from the same intent, acts on its views and passes its
 * result back to the launcher with receiveResult. configure picks the study and preferred locale
 * before launching, and a null locale is what leads the second test to the language screen.
 */
package com.lorvirix.axon.flask.ui.initialconfiguration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvirix.axon.flask.R;
import com.lorvirix.axon.flask.ui.languageselection.LanguageSelectionActivity;
import com.lorvirix.axon.flask.ui.verification.VerificationActivity;
import com.lorvirix.axon.flask.ui.welcome.WelcomeActivity;
import com.lorvirix.axon.flask.utils.AppUtils;
import com.lorvirix.testsupport.AppTestBase;
import com.lorvirix.testsupport.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The set-up flow from the launcher: configuration, study, language and invitation. */
@RunWith(RobolectricTestRunner.class)
public class InitialConfigurationTest extends AppTestBase {

    /**
     * setup() takes the activity through create, start and resume, so its start-up logic has
     * already run when the test reads from it; with a null intent Robolectric supplies a default
     * one, as a plain launch would.
     */
    private InitialConfigurationActivity launch(Intent intent) {
        return Robolectric.buildActivity(InitialConfigurationActivity.class, intent).setup().get();
    }

    @Test
    public void firstRunDownloadsTheStudyAndOpensWelcome() {
        // There is no configure call here, so the app starts from the base class's default state;
        // the test expects the study to be fetched, its name saved and its logo file written, and
        // welcome to open straight after.
        InitialConfigurationActivity activity = launch(null);
        Intent next = awaitStarted(activity);
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(prefs().getCurrentStudyName().isEmpty());
        assertTrue(AppUtils.getLocalStudyLogo(activity).exists());
    }

    @Test
    public void languageIsAskedWhenTheDeviceLocaleIsNotOffered() {
        configure(STUDY, null);
        InitialConfigurationActivity activity = launch(null);
        Intent languageIntent = awaitStarted(activity);
        assertEquals(LanguageSelectionActivity.class.getName(), languageIntent.getComponent().getClassName());

        LanguageSelectionActivity language = Robolectric.buildActivity(LanguageSelectionActivity.class, languageIntent).setup().get();
        RecyclerView list = language.findViewById(R.id.languagesRecyclerView);
        Views.layOut(list);
        // Position 1 is the second entry; the assert below requires it to be Spanish in the seeded
        // study, so a change of order in the seed changes the expected locale.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        language.findViewById(R.id.confirmAction).performClick();
        assertEquals("es", shadowOf(language).getResultIntent().getStringExtra("locale_extra"));

        // Passing the language screen's result intent back stands in for Android delivering it;
        // without this the launcher never goes on to welcome.
        shadowOf(activity).receiveResult(languageIntent, Activity.RESULT_OK, shadowOf(language).getResultIntent());
        Intent welcome = awaitStarted(activity);
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertEquals("es", prefs().getPreferredLocale());
        WelcomeActivity screen = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        // Reading the rendered button text shows the chosen locale is applied to newly built
        // screens, not only stored in preferences.
        assertEquals("Unirse al estudio", ((TextView) screen.findViewById(R.id.joinStudyButton)).getText().toString());
    }

    @Test
    public void invitationOnlyStudyAsksForThePinAndVerifiesIt() {
        configure(INVITE_STUDY, "en");
        InitialConfigurationActivity activity = launch(null);
        Intent verifyIntent = awaitStarted(activity);
        assertEquals(VerificationActivity.class.getName(), verifyIntent.getComponent().getClassName());

        // The wrong PIN is tried first; a non-empty message shows the server answered, and the
        // screen must stay open after a refusal.
        VerificationActivity verification = Robolectric.buildActivity(VerificationActivity.class, verifyIntent).setup().get();
        TextView message = verification.findViewById(R.id.verificationMessage);
        ((EditText) verification.findViewById(R.id.verificationEmail)).setText("invitee@example.com");
        ((EditText) verification.findViewById(R.id.verificationPin)).setText("000000");
        verification.findViewById(R.id.verifyButton).performClick();
        await("the wrong PIN answer", () -> message.getText().length() > 0);
        assertFalse(verification.isFinishing());

        ((EditText) verification.findViewById(R.id.verificationPin)).setText("123456");
        verification.findViewById(R.id.verifyButton).performClick();
        // Finishing with RESULT_OK is how the verification screen reports success to its caller.
        await("the verification", verification::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(verification).getResultCode());

        // A second screen is built from the same intent because the first one has finished; resend
        // is checked on it with only the email filled in.
        VerificationActivity again = Robolectric.buildActivity(VerificationActivity.class, verifyIntent).setup().get();
        TextView sent = again.findViewById(R.id.verificationMessage);
        ((EditText) again.findViewById(R.id.verificationEmail)).setText("invitee@example.com");
        again.findViewById(R.id.resendPinButton).performClick();
        await("the resend answer", () -> sent.getText().length() > 0);
        assertEquals(again.getString(R.string.verification_pin_sent_text), sent.getText().toString());

        // The launcher goes on to welcome only after it receives RESULT_OK from verification; the
        // result intent itself may be null.
        shadowOf(activity).receiveResult(verifyIntent, Activity.RESULT_OK, null);
        assertEquals(WelcomeActivity.class.getName(), awaitStarted(activity).getComponent().getClassName());
    }

    @Test
    public void invitationLinkSkipsThePin() {
        configure(INVITE_STUDY, "en");
        // A view intent whose query carries c_invite_token stands for opening an invitation link;
        // the launcher is expected to reach welcome without the verification screen.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/invite?c_invite_token=inv-7f3a9c2e"));
        InitialConfigurationActivity activity = launch(link);
        assertEquals(WelcomeActivity.class.getName(), awaitStarted(activity).getComponent().getClassName());
    }
}
