package com.lorvirix.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.widget.EditText;

import com.lorvirix.axon.flask.R;
import com.lorvirix.axon.flask.ui.initialconfiguration.InitialConfigurationActivity;
import com.lorvirix.axon.flask.ui.login.LoginActivity;
import com.lorvirix.axon.flask.ui.main.MainActivity;

import com.lorvirix.axon.flask.utils.appprefs.AppStoredPreferences;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.koin.core.context.GlobalContextKt;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Base of the app's Robolectric tests: a server stand-in of its own per test, the app's settings
 * pointed at it, and waits that keep the main looper running while the app talks to the server.
 */
public abstract class AppTestBase {
    public static final String ORG = "demo";
    public static final String CLIENT_KEY = "demo-client-key";
    public static final String STUDY = "6000000000000000000b0001";
    public static final String INVITE_STUDY = "6000000000000000000b0002";
    public static final String EMAIL = "participant@example.com";
    public static final String PASSWORD = "Passw0rd!";

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // What the manifest's FirebaseInitProvider does on a device; Robolectric starts no providers.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        if (Boolean.getBoolean("app.log")) ShadowLog.stream = System.out;
        server = StubServer.start(0, TestBackend.SEED);
        TestBackend.showTopTask(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getPackageName());
        if (Boolean.getBoolean("app.log")) {
            java.lang.reflect.Field log = StubServer.class.getDeclaredField("log");
            log.setAccessible(true);
            log.set(server, true);
        }
        configure(STUDY, "en");
    }

    @After
    public void stopServer() {
        server.stop();
        GlobalContextKt.stopKoin();
        TestBackend.forgetLocalBroadcastManager();
        TestBackend.forgetFileProviderRoots();
    }

    /** The app's own preferences (the file the app module binds). */
    public static AppStoredPreferences prefs() {
        return new AppStoredPreferences(RuntimeEnvironment.getApplication(), "flask_preferences");
    }

    /** Starts the provider the manifest declares for the authority, as the host does before the app runs. */
    protected static void startDeclaredProvider(String authority) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo info = app.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
        Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
    }

    /** Points the app at the server stand-in and, unless null, sets the preferred locale. */
    protected void configure(String studyId, String locale) {
        AppStoredPreferences prefs = prefs();
        prefs.set("base_url", server.baseUrl());
        prefs.set("client_org", ORG);
        prefs.set("client_key", CLIENT_KEY);
        prefs.set("study_id", studyId);
        prefs.setPreferredLocale(locale);
    }

    /** Logs the participant in through the launcher and the login screen, and opens the main screen. */
    protected MainActivity openMainLoggedIn() {
        prefs().setHasBeenLoggedIn(true);
        InitialConfigurationActivity setup = Robolectric.buildActivity(InitialConfigurationActivity.class).setup().get();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, awaitStarted(setup)).setup().get();
        logIn(login, EMAIL, PASSWORD);
        return Robolectric.buildActivity(MainActivity.class, awaitStarted(login)).setup().get();
    }

    /** Fills in the login screen and presses its button. */
    protected static void logIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.userName)).setText(email);
        ((EditText) login.findViewById(R.id.userPassword)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void await(String what, BooleanSupplier condition) {
        TestBackend.waitUntil(what, 20_000, condition);
    }

    /** Waits until the activity starts another one and returns that intent. */
    public static Intent awaitStarted(Activity activity) {
        await("an activity started from " + activity.getClass().getSimpleName(),
                () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }
}
