/*
 * Tests the profile tab against the stub server's seeded account. Before each test the base class
 * opens main logged in, and the tab is switched to profile with pending fragment transactions run,
 * so its views exist. Child screens are started through intents that the shadow records; the tests
 * build those screens from the intents and pass their results back with receiveResult.
 * confirmDialog presses the positive button of the latest MaterialDialog, which the leave-study
 * and logout actions both ask for.
 */
package com.lorvirix.axon.flask.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lorvirix.axon.flask.R;
import com.lorvirix.axon.flask.ui.FragmentViewerActivity;
import com.lorvirix.axon.flask.ui.initialconfiguration.InitialConfigurationActivity;
import com.lorvirix.axon.flask.ui.main.MainActivity;
import com.lorvirix.axon.flask.ui.profile.consent.SignedConsentsFragment;
import com.lorvirix.cortex.api.APIClient;
import com.lorvirix.cortex.model.contextobjects.Account;
import com.lorvirix.testsupport.AppTestBase;
import com.lorvirix.testsupport.Outcome;
import com.lorvirix.testsupport.Views;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The profile tab: the account, its avatar, signed consents, language, leaving the study, logging out. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppTestBase {

    private MainActivity main;

    @Before
    public void openProfile() {
        main = openMainLoggedIn();
        ((BottomNavigationView) main.findViewById(R.id.bottomBar)).setSelectedItemId(R.id.menu_profile);
        main.getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Profile views are looked up on the main activity because the fragment is shown inside it.
     */
    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void confirmDialog() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void showsTheAccount() {
        // The email comes from the server, so its appearance marks the account as loaded before
        // the other checks run.
        await("the account", () -> EMAIL.equals(text(R.id.profileEmail)));
        assertTrue(text(R.id.profileUsername).contains("Pat"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.signedConsents).getVisibility());
    }

    @Test
    public void newAvatarIsUploaded() {
        // An array element is used because the lambda cannot assign a local variable; the observer
        // sets it when the view model reports the thumbnail upload.
        boolean[] uploaded = {false};
        ViewModelProviders.of(main).get(ProfileViewModel.class).getThumbnailUploadSuccess().observeForever(u -> uploaded[0] = true);
        main.findViewById(R.id.profileAvatar).performClick();
        // The avatar click starts a screen for a result, and that request is answered with a
        // generated 800 by 600 bitmap in the data extra.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        await("the avatar upload", () -> uploaded[0]);
    }

    @Test
    public void signedConsentsAreListedAndOpen() throws Exception {
        main.findViewById(R.id.signedConsents).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SignedConsentsFragment.class.getName(), intent.getStringExtra(FragmentViewerActivity.EXTRA_FRAGMENT_NAME));
        FragmentViewerActivity screen = Robolectric.buildActivity(FragmentViewerActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.signedConsentsList);
        // The consents load asynchronously, so the wait needs an adapter with at least one item
        // before anything is clicked.
        await("the signed consents", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Clicking position 0 with a null view should start a PDF view intent, and its content,
        // read through the content resolver, must contain the demo form's title.
        list.performItemClick(null, 0, 0);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        try (InputStream pdf = screen.getContentResolver().openInputStream(view.getData())) {
            assertTrue(new String(pdf.readAllBytes(), StandardCharsets.US_ASCII).contains("(Study consent form - demo)"));
        }
    }

    @Test
    public void languageChangeIsSaved() {
        main.findViewById(R.id.profileLanguage).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        FragmentViewerActivity screen = Robolectric.buildActivity(FragmentViewerActivity.class, intent).setup().get();
        RecyclerView languages = screen.findViewById(R.id.languagesRecyclerView);
        Views.layOut(languages);
        // Position 1 is the second language, which the asserts below expect to be Spanish.
        languages.findViewHolderForAdapterPosition(1).itemView.performClick();
        screen.findViewById(R.id.confirmAction).performClick();
        // The screen's own result code and intent are forwarded, so the profile handles exactly
        // what the language screen returned.
        shadowOf(main).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("es", prefs().getPreferredLocale());
        await("the profile in Spanish", () -> "Idioma".equals(text(R.id.profileLanguageLabel)));
        // The account's locale changes on the server too.
        await("the account in Spanish", () -> {
            Outcome<Account> me = new Outcome<>();
            KoinJavaComponent.get(APIClient.class).currentAccount(me);
            return "es".equals(me.ok().getLocale());
        });
    }

    @Test
    public void leavingTheStudyShowsTheGoodbye() {
        main.findViewById(R.id.leaveStudy).performClick();
        // Leaving only goes ahead after the dialog is confirmed; the next screen is a fragment
        // viewer told to show LeaveStudyFragment.
        confirmDialog();
        Intent next = awaitStarted(main);
        assertEquals(LeaveStudyFragment.class.getName(), next.getStringExtra(FragmentViewerActivity.EXTRA_FRAGMENT_NAME));
    }

    @Test
    public void logoutReturnsToTheStart() {
        // Logout is also confirmed through the dialog, and the launcher must be the next screen
        // started.
        main.findViewById(R.id.logout).performClick();
        confirmDialog();
        assertEquals(InitialConfigurationActivity.class.getName(), awaitStarted(main).getComponent().getClassName());
    }
}
