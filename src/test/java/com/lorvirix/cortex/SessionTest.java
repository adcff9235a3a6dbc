/*
 * Follows one session from a failed login through login, fetching the current account and logout,
 * then shows that a session the server no longer holds ends on the client. Clearing the session
 * cookies stands for the server losing it; the next call fails with kNotLoggedIn, clears the
 * current user and sends the logout notification once, which a registered receiver counts.
 */
package com.lorvirix.cortex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvirix.cortex.localnotifications.NotificationCenter;
import com.lorvirix.cortex.model.contextobjects.Account;
import com.lorvirix.testsupport.Outcome;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.koin.java.KoinJavaComponent;

public class SessionTest extends CortexTestBase {

    @Test
    public void loginCurrentAccountLogoutAndSessionEnd() {
        Outcome<Account> wrong = new Outcome<>();
        api.login(backend.seeded("accounts").get("email").getAsString(), "not-the-password", null, false, wrong);
        assertEquals("kInvalidCredentials", wrong.faultCode());
        // A failed login leaves no current user.
        assertNull(api.getCurrentUser());

        Account account = login();
        assertEquals("participant@example.com", account.getEmail());
        assertEquals("Pat Doe", api.getCurrentUser().fullName());
        assertEquals(backend.seeded("orgs").get("name").getAsString(), api.getOrgName());
        // After login the client sends a CSRF token header on its requests.
        assertTrue(api.headersContain("Lorvirix-Csrf-Token"));

        Outcome<Account> current = new Outcome<>();
        // currentAccount asks the server, so its id must match the account the login returned.
        api.currentAccount(current);
        assertEquals(account.getId(), current.ok().getId());

        Outcome<Void> logout = new Outcome<>();
        api.logout(logout);
        logout.ok();
        assertNull(api.getCurrentUser());
        Outcome<Account> afterLogout = new Outcome<>();
        api.currentAccount(afterLogout);
        // After logout the same request fails with kNotLoggedIn.
        assertEquals("kNotLoggedIn", afterLogout.faultCode());

        // A session the server no longer knows ends the client's on the 403 that says so.
        login();
        AtomicInteger logouts = new AtomicInteger();
        // Counts kMDNotificationUserDidLogout broadcasts, registered with the test as observer.
        NotificationCenter.defaultCenter().registerObserver(this, "kMDNotificationUserDidLogout", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                logouts.incrementAndGet();
            }
        });
        // Clearing the session cookies means the next request arrives with no session the server
        // knows.
        KoinJavaComponent.get(CustomCookieManager.class).clearSessionCookies();
        Outcome<Account> expired = new Outcome<>();
        api.currentAccount(expired);
        assertEquals("kNotLoggedIn", expired.faultCode());
        assertNull(api.getCurrentUser());
        // Exactly one logout notification is sent for the ended session.
        assertEquals(1, logouts.get());
    }
}
