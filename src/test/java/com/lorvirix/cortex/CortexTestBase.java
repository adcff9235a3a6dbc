/*
 * Sets up each test with a fresh test backend built from the library's Koin module, and fetches
 * the APIClient from Koin so tests reach the same instances the library wires. The client is
 * initialized with the backend's config in @Before, which every test needs before any other call,
 * and the backend is closed after each test. The login helpers return the logged-in Account or
 * fail the test.
 */
package com.lorvirix.cortex;

import android.app.Application;

import com.google.gson.JsonObject;
import com.lorvirix.cortex.api.APIClient;
import com.lorvirix.cortex.di.CortexModuleKt;
import com.lorvirix.cortex.model.contextobjects.Account;
import com.lorvirix.testsupport.Outcome;
import com.lorvirix.testsupport.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The API client as cortexModule wires it, initialized against a fresh server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class CortexTestBase {

    /**
     * Fields are set anew in initialize before every test, so no state is carried from one test to
     * the next.
     */
    protected TestBackend backend;
    protected APIClient api;

    @Before
    public void initialize() throws Exception {
        backend = new TestBackend(CortexModuleKt.getCortexModule());
        api = KoinJavaComponent.get(APIClient.class);
        Outcome<Void> initialized = new Outcome<>();
        api.initialize(backend.cortexConfig(), initialized);
        initialized.ok();
    }

    @After
    public void close() {
        backend.close();
    }

    /** Logs in as the seeded participant. */
    protected Account login() {
        JsonObject account = backend.seeded("accounts");
        // Email and password come from the first seeded account record.
        return login(account.get("email").getAsString(), account.get("password").getAsString());
    }

    protected Account login(String email, String password) {
        Outcome<Account> login = new Outcome<>();
        // The two extra arguments are passed as null and false for every login these tests make.
        api.login(email, password, null, false, login);
        return login.ok();
    }
}
