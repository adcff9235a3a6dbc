/*
 * Drives the account lifecycle through the API client against the test backend: registering, which
 * also makes the new account the current user, then updating one field, changing the password with
 * a wrong and then the right current one, asking for verification and a reset, and logging back in
 * after logout. Each call reports through an Outcome, read with ok() when success is expected and
 * with faultCode() or await() when a fault is. A second test calls the CortexUtils date helpers
 * directly.
 */
package com.lorvirix.cortex;

import static org.junit.Assert.assertEquals;

import com.lorvirix.cortex.model.AccountInfo;
import com.lorvirix.cortex.model.Gender;
import com.lorvirix.cortex.model.contextobjects.Account;
import com.lorvirix.cortex.model.contextobjects.CortexUtils;
import com.lorvirix.testsupport.Outcome;

import org.junit.Test;
import org.koin.java.KoinJavaComponent;

import java.time.Instant;
import java.util.Calendar;

public class AccountTest extends CortexTestBase {

    @Test
    public void registerUpdateAccountAndPasswords() {
        Outcome<Account> registered = new Outcome<>();
        api.registerAccount(new AccountInfo("Ann", "Lee", "ann@example.org", "Zebra-Kettle-42!", null, Gender.Female), null, null, registered);
        Account ann = registered.ok();
        assertEquals("Ann Lee", ann.fullName());
        assertEquals(Gender.Female, ann.getGender());
        assertEquals(ann, api.getCurrentUser());

        Outcome<Account> updated = new Outcome<>();
        // Every field but the mobile is null, and only the mobile is checked afterwards.
        api.updateAccount(ann.getId(), new AccountInfo(null, null, null, null, "+15555550199", null), null, null, null, null, updated);
        assertEquals("+15555550199", updated.ok().getMobile());

        Outcome<Void> wrongCurrent = new Outcome<>();
        api.updatePassword("not-it", "Otter-Lantern-77?", wrongCurrent);
        // A wrong current password is refused with kInvalidCredentials, yet the session survives
        // it, which the next assertion checks.
        assertEquals("kInvalidCredentials", wrongCurrent.faultCode());
        assertEquals(ann, api.getCurrentUser());
        Outcome<Void> password = new Outcome<>();
        api.updatePassword("Zebra-Kettle-42!", "Otter-Lantern-77?", password);
        password.ok();

        Outcome<Void> verification = new Outcome<>();
        api.resendAccountVerification(verification);
        verification.ok();
        Outcome<Void> resetRequest = new Outcome<>();
        api.requestPasswordReset("ann@example.org", resetRequest);
        resetRequest.ok();
        Outcome<Void> reset = new Outcome<>();
        // await() is used instead of ok() because this call must fail; the fault's path names the
        // field the server rejected.
        api.resetPassword("not-a-reset-token", "Otter-Lantern-78?", reset);
        assertEquals("token", reset.await().fault.getPath());

        Outcome<Void> logout = new Outcome<>();
        api.logout(logout);
        logout.ok();
        // The second password still works here because the reset above failed, so logging in with
        // it shows the earlier change took effect.
        assertEquals(ann, login("ann@example.org", "Otter-Lantern-77?"));
    }

    /** Dates in the forms the server writes them, a date of birth among them, and the age it gives. */
    @Test
    public void datesAreReadInEachServerFormatAndADateOfBirthGivesTheAge() throws Exception {
        CortexUtils utils = KoinJavaComponent.get(CortexUtils.class);
        // A zulu time keeps all of its milliseconds.
        assertEquals(Instant.parse("2020-01-02T03:04:05.678Z").toEpochMilli(), utils.dateFromString("2020-01-02T03:04:05.678Z").getTime());
        // A date-only value falls through the long formats to the short one.
        Calendar dob = Calendar.getInstance();
        dob.setTime(utils.dateFromString("1990-04-12"));
        assertEquals(1990, dob.get(Calendar.YEAR));
        assertEquals(12, dob.get(Calendar.DAY_OF_MONTH));
        // A year of age counts only once this year's birthday has come.
        Calendar birthday = Calendar.getInstance();
        // Thirty years back plus one day puts this year's birthday tomorrow, so only 29 full years
        // have passed.
        birthday.add(Calendar.YEAR, -30);
        birthday.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(Integer.valueOf(29), utils.getAgeFromDateOfBirth(birthday.getTime()));
    }
}
