/*
 * Exercises session and identity flows through the Axon facade against the test backend. Each call
 * reports into an AxonOutcome, whose ok() returns the value and whose fault() returns the failure.
 * Covered are session validity before and after log-in, and invitation-only studies where either a
 * token or an email PIN yields a public user. Also covered are locale choice for study text and
 * fault messages, and the server's password-strength verdict, delivered through a callback.
 */
package com.lorvirix.axon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorvirix.axon.callbacks.PasswordStrengthCallback;
import com.lorvirix.axon.model.study.Study;
import com.lorvirix.cortex.model.Fault;
import com.lorvirix.cortex.model.contextobjects.Account;
import com.lorvirix.testsupport.TestBackend;

import org.junit.Test;

import java.util.List;

/** Initialize, session check, log in, invitation and public user, localized errors, password strength. */
public class SessionTest extends AxonTestBase {

    /**
     * Returns null when the session check succeeds and the fault otherwise.
     */
    private Fault sessionFault() {
        AxonOutcome<Void> session = new AxonOutcome<>();
        axon.checkSessionIsValid(session);
        return session.fault();
    }

    @Test
    public void logInJoinsTheStudyGroupAndMakesTheSessionValid() throws Exception {
        initialize();
        // Right after initialize, before any log-in, the analytics hook already exists and the
        // session is not yet valid.
        assertNotNull(((MDAxonInternal) axon).getAnalytics());
        assertNotNull(sessionFault());

        AxonOutcome<Account> wrong = new AxonOutcome<>();
        // A wrong password must end in a fault rather than an account.
        axon.logIn("participant@example.com", "wrong", null, wrong);
        assertNotNull(wrong.fault());

        Account account = logIn();
        // Log-in returns the seeded account and also makes the seeded group current, and the valid
        // session follows from it.
        assertEquals(backend.seeded("accounts").get("_id").getAsString(), account.getId().stringRepresentation());
        assertEquals(backend.seeded("c_groups").get("_id").getAsString(), axon.getCurrentGroupId());
        assertNull(sessionFault());
    }

    @Test
    public void invitationTokenAndPinIdentifyThePublicUser() throws Exception {
        // Starts against the seeded study that requires an invitation.
        initialize(seedString("inviteStudyId"));
        AxonOutcome<Boolean> requires = new AxonOutcome<>();
        axon.requiresInvite(requires);
        assertTrue(requires.ok());
        // No public user exists yet, and the token reads as an empty string rather than null.
        assertEquals("", axon.getPublicUserToken());

        AxonOutcome<Void> badToken = new AxonOutcome<>();
        axon.verifyToken("nope", badToken);
        // An unknown invitation token fails with code kNotFound.
        assertEquals("kNotFound", badToken.fault().getCode());

        axon.setInvitationToken("inv-7f3a9c2e");
        assertEquals("inv-7f3a9c2e", axon.getInvitationToken());
        AxonOutcome<Void> token = new AxonOutcome<>();
        axon.verifyToken(axon.getInvitationToken(), token);
        token.ok();
        // A valid token creates a public user whose id serves both as the public user token and as
        // the stored public user's id.
        assertEquals("600000000000000000200002", axon.getPublicUserToken());
        assertEquals("600000000000000000200002", ((MDAxonInternal) axon).getPublicUser().getId().stringRepresentation());

        // Clearing the public user empties the token again, so the PIN path below is checked on
        // its own.
        axon.setPublicUser(null);
        assertEquals("", axon.getPublicUserToken());
        AxonOutcome<Void> wrongPin = new AxonOutcome<>();
        axon.verifyInvitationPin("invitee@example.com", "000000", wrongPin);
        // A wrong PIN fails with kInvalidCredentials and sets no public user.
        assertEquals("kInvalidCredentials", wrongPin.fault().getCode());
        AxonOutcome<Void> pin = new AxonOutcome<>();
        axon.verifyInvitationPin("invitee@example.com", "123456", pin);
        pin.ok();
        assertEquals("600000000000000000200002", axon.getPublicUserToken());

        AxonOutcome<Void> resend = new AxonOutcome<>();
        // Resending issues a new PIN, after which the earlier PIN no longer verifies.
        axon.resendVerificationPin("invitee@example.com", resend);
        resend.ok();
        AxonOutcome<Void> oldPin = new AxonOutcome<>();
        axon.verifyInvitationPin("invitee@example.com", "123456", oldPin);
        assertNotNull(oldPin.fault());
    }

    @Test
    public void theStudyAndItsFaultsComeInThePreferredLocale() throws Exception {
        initialize(seedString("inviteStudyId"));
        // The fault is captured before the locale changes, so the same fault can be rendered in
        // two languages afterwards.
        AxonOutcome<Void> wrongPin = new AxonOutcome<>();
        axon.verifyInvitationPin("invitee@example.com", "000000", wrongPin);
        Fault fault = wrongPin.fault();
        axon.setInvitationToken("inv-7f3a9c2e");
        AxonOutcome<Void> token = new AxonOutcome<>();
        axon.verifyToken(axon.getInvitationToken(), token);
        token.ok();

        // After Spanish is chosen, the study name and a fault rendered with a null locale both
        // come in Spanish, while passing "en_US" overrides the locale for that one call.
        axon.setPreferredLocale(backend.app, "es");
        AxonOutcome<Study> study = new AxonOutcome<>();
        axon.downloadStudyInformation(study);
        assertEquals("Estudio del Sueño (solo por invitación)", study.ok().getName());
        assertEquals("El correo o el código de acceso no son correctos.", axon.getLocalizedError(fault, null));
        assertEquals("The email or access code is wrong.", axon.getLocalizedError(fault, "en_US"));
    }

    @Test
    public void passwordStrengthGivesTheServersVerdict() throws Exception {
        initialize();
        // One-element arrays let the anonymous callback store results that the test thread reads
        // once waitUntil returns.
        String[] verdict = new String[1];
        List<?>[] suggestions = new List<?>[1];
        PasswordStrengthCallback callback = new PasswordStrengthCallback() {
            @Override
            public void isValid() {
                verdict[0] = "valid";
            }

            @Override
            public void isNotValid(String message, List<String> list) {
                verdict[0] = message;
                suggestions[0] = list;
            }

            @Override
            public void onFault(Fault fault) {
                verdict[0] = "fault " + fault.getCode();
            }
        };
        ((MDAxonInternal) axon).validatePasswordStrength("Tr1cky-Horse-42", callback);
        // The verdict arrives asynchronously, so the test polls until one of the three callback
        // methods has written it.
        TestBackend.waitUntil(() -> verdict[0] != null);
        assertEquals("valid", verdict[0]);

        // Resetting the verdict makes the second wait see only the answer for the new password.
        verdict[0] = null;
        ((MDAxonInternal) axon).validatePasswordStrength("abc", callback);
        TestBackend.waitUntil(() -> verdict[0] != null);
        // A weak password gives the server's message and a non-empty suggestion list, passed
        // through isNotValid.
        assertEquals("This password is too weak.", verdict[0]);
        assertTrue(suggestions[0].contains("Add a number."));
        assertFalse(suggestions[0].isEmpty());
    }
}
