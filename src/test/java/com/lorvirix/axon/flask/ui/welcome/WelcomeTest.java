/*
 * Drives the welcome screen in Robolectric and checks where each of its two buttons leads.
 * `choose` starts the set-up activity, builds the welcome screen from the intent set-up starts,
 * clicks a button and hands the welcome screen's result back to set-up. It then returns whatever
 * set-up starts next. The joining test builds the main activity from that intent and taps task
 * rows with `tap`. It supplies the consent task's result by hand, then runs the sign-up form
 * through `signUp`, which fills the visible fields that `editTexts` collects. A password the
 * server refuses leads to the form error screen, and its Retry reopens sign-up.
 */
package com.lorvirix.axon.flask.ui.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvirix.axon.Axon;
import com.lorvirix.axon.flask.R;
import com.lorvirix.axon.flask.ui.error.FormErrorActivity;
import com.lorvirix.axon.flask.ui.initialconfiguration.InitialConfigurationActivity;
import com.lorvirix.axon.flask.ui.login.LoginActivity;
import com.lorvirix.axon.flask.ui.main.MainActivity;
import com.lorvirix.testsupport.AppTestBase;
import com.lorvirix.testsupport.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.ViewTaskActivity;
import org.researchstack.backbone.utils.RSHTMLPDFWriter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The welcome screen's two choices, handed back to the set-up flow, and joining: consent, then sign-up. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest extends AppTestBase {

    /**
     * Returns the intent set-up starts after it receives the welcome screen's result. For
     * joinStudyButton that intent opens MainActivity; for loginButton it opens LoginActivity.
     */
    private Intent choose(int buttonId) {
        InitialConfigurationActivity setup = Robolectric.buildActivity(InitialConfigurationActivity.class).setup().get();
        // The welcome screen is built from the exact intent set-up started, so any extras set-up
        // passes reach it.
        Intent welcomeIntent = awaitStarted(setup);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup().get();
        // Join study shows the study's white drawable as the code sets it, not tinted by the theme.
        assertNull(welcome.findViewById(R.id.joinStudyButton).getBackgroundTintList());
        welcome.findViewById(buttonId).performClick();
        // Robolectric does not deliver a finished activity's result to its caller by itself, so
        // the result code and intent are passed to set-up by hand.
        assertTrue(welcome.isFinishing());
        shadowOf(setup).receiveResult(welcomeIntent, shadowOf(welcome).getResultCode(), shadowOf(welcome).getResultIntent());
        // Unlike the first call, this picks up the activity set-up starts in reaction to the
        // result.
        return awaitStarted(setup);
    }

    /** Taps the task row showing this name and returns the task activity it starts. */
    private static Intent tap(MainActivity main, String task) {
        // The rows may not be laid out yet, so each attempt lays the list out again before looking
        // for the name.
        RecyclerView list = main.findViewById(R.id.recyclerView);
        await(task + " in the list", () -> {
            Views.layOut(list);
            return Views.showsText(list, task);
        });
        // Each child is checked on its own so that the click lands on the row view itself, not on
        // the list.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Views.showsText(list.getChildAt(i), task)) list.getChildAt(i).performClick();
        }
        return awaitStarted(main);
    }

    /**
     * Walks the tree depth first, so fields come out in on-screen order. Only shown fields are
     * kept, so index i is the i-th field a participant sees.
     */
    private static void editTexts(View view, List<EditText> into) {
        if (view instanceof EditText && view.isShown()) into.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) editTexts(((ViewGroup) view).getChildAt(i), into);
        }
    }

    /**
     * Runs the sign-up task: its form's fields typed in order (the date picked as offered), Next
     * once the password's strength check has answered, then Done; returns the activity's result.
     */
    private static Intent signUp(Intent task, String... texts) {
        ViewTaskActivity activity = Robolectric.buildActivity(ViewTaskActivity.class, task).setup().get();
        List<EditText> fields = new ArrayList<>();
        editTexts(activity.findViewById(android.R.id.content), fields);
        // texts[i] goes into field i, and field texts.length is clicked instead of typed. With six
        // texts, fields 0 to 5 are typed and field 6 opens the date pickers, so the form needs at
        // least one more shown field than texts.
        for (int i = 0; i < texts.length; i++) fields.get(i).setText(texts[i]);
        fields.get(texts.length).performClick();
        // Confirms each picker in turn; idling the looper lets the next dialog open before the
        // loop looks again.
        for (Dialog dialog; (dialog = ShadowDialog.getLatestDialog()) != null && dialog.isShowing(); ) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Moving the looper's clock on by a second runs work posted with a delay, so the check's
        // answer is in before Next is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View form = activity.findViewById(R.id.rsb_submit_bar_positive);
        // Once the form is accepted, the next step brings its own submit bar. A button that is no
        // longer the saved view therefore shows the step moved on, and performClick is false while
        // no listener runs.
        await("the form accepted", () -> form.performClick() && activity.findViewById(R.id.rsb_submit_bar_positive) != form);
        // On the step after the form, the positive button is Done and ends the task.
        activity.findViewById(R.id.rsb_submit_bar_positive).performClick();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void joiningTheStudyLeadsThroughTheConsentToTheSignUp() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, choose(R.id.joinStudyButton)).setup();
        MainActivity main = controller.get();
        assertTrue(prefs().getHasJoinedStudy());

        // The consent agreed to (with the PDF its activity writes); its signed copy is offered.
        Intent consent = tap(main, "Consent");
        // Writes the PDF under the task's id before the result arrives, as the consent activity
        // would.
        RSHTMLPDFWriter.writePDF(main, "6000000000000000000d0001", "<p>I agree to take part.</p>");
        // The consent result holds a single step answered true, keyed by that step's id.
        StepResult<Object> review = new StepResult<>(new Step("6000000000000000000e0004"));
        review.setResult(true);
        TaskResult agreed = new TaskResult();
        agreed.getResults().put(review.getIdentifier(), review);
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, new Intent().putExtra(ViewTaskActivity.EXTRA_TASK_RESULT, agreed));
        // The activity started in answer to the consent result is closed with OK and no data.
        shadowOf(main).receiveResult(awaitStarted(main), Activity.RESULT_OK, null);
        // Pausing and resuming runs the main activity's resume path again before the next row is
        // looked for.
        controller.pause().resume();

        // A password holding the email passes the app's strength check but not the server's.
        Intent signUp = tap(main, "Create your account");
        shadowOf(main).receiveResult(signUp, Activity.RESULT_OK, signUp(signUp, "Ada", "Lovelace", "ada.l@example.com", "Ada.L-Horse-42", "Ada.L-Horse-42", "+12025550123"));
        Intent error = awaitStarted(main);
        // The server's refusal surfaces as the form error screen, and its message extra carries
        // the server's text.
        assertEquals(FormErrorActivity.class.getName(), error.getComponent().getClassName());
        assertTrue(error.getStringExtra("extra_form_error_msg").contains("Avoid using your email in the password."));

        // Retry opens the task again with its answers; with a new password the account is made.
        FormErrorActivity screen = Robolectric.buildActivity(FormErrorActivity.class, error).setup().get();
        screen.findViewById(R.id.retryButton).performClick();
        // Retry ends the error screen; its result, passed to main, makes main start the task
        // again.
        shadowOf(main).receiveResult(error, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Intent again = awaitStarted(main);
        // Same answers, except the password no longer holds the email.
        shadowOf(main).receiveResult(again, Activity.RESULT_OK, signUp(again, "Ada", "Lovelace", "ada.l@example.com", "Tr1cky-Horse-42", "Tr1cky-Horse-42", "+12025550123"));
        assertEquals(MainActivity.class.getName(), awaitStarted(main).getComponent().getClassName());
        assertEquals("ada.l@example.com", Axon.sharedInstance().getCortex().getCurrentUser().stringValueWithPropertyName("email"));
    }

    @Test
    public void loginOpensTheLoginScreen() {
        assertEquals(LoginActivity.class.getName(), choose(R.id.loginButton).getComponent().getClassName());
    }
}
