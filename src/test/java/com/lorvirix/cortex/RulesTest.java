/*
 * Covers the client's rules for faults, sessions, query strings and concurrent parsing. It checks
 * which status and fault code pairs keep a session, how faults are read from response bodies and
 * from a stopped server, that query parameters are percent-encoded and that expand paths reach the
 * server as separate values, and that dates parsed on many threads match one parsed alone.
 */
package com.lorvirix.cortex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvirix.cortex.api.APIParameterFactory;
import com.lorvirix.cortex.api.APIParameters;
import com.lorvirix.cortex.api.commands.CommandHelper;
import com.lorvirix.cortex.model.AccountInfo;
import com.lorvirix.cortex.model.Fault;
import com.lorvirix.cortex.model.LocalFault;
import com.lorvirix.cortex.model.contextobjects.Account;
import com.lorvirix.cortex.model.contextobjects.CortexParser;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.network.HttpClient;
import com.lorvirix.testsupport.Outcome;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.junit.Test;
import org.koin.java.KoinJavaComponent;

public class RulesTest extends CortexTestBase {

    /**
     * Builds a fault holding only the code and asks HttpClient whether the session survives it;
     * await() is used because the result is read whether or not it is a success.
     */
    private static boolean stillValid(int status, String code) {
        Outcome<Boolean> valid = new Outcome<>();
        KoinJavaComponent.get(HttpClient.class).stillValidSession(status, new Fault("", code, null, null, null, null), valid);
        return valid.await().value;
    }

    @Test
    public void sessionEndsOnlyOnTheFaultsThatSaySo() {
        // A 403 keeps the session for these two codes, and a 400 keeps it even for
        // kSessionExpired, because the code only ends a session on a 403.
        assertTrue(stillValid(403, "kInvalidCredentials"));
        assertTrue(stillValid(403, "kAccessDenied"));
        assertTrue(stillValid(400, "kSessionExpired"));
        for (String code : new String[]{"kNotLoggedIn", "kSessionExpired", "kLoggedInElsewhere", "kTokenExpired", "kOther"}) {
            // On a 403 each of these codes ends the session, and so does the 500 below.
            assertFalse(code, stillValid(403, code));
        }
        assertFalse(stillValid(500, "kInvalidFingerprint"));

        // With a user, kAccessDenied asks the server whether the session is still there.
        login();
        // With a user logged in, kAccessDenied depends on the server: true while the session
        // cookie is known, false once the session cookies are cleared.
        assertTrue(stillValid(403, "kAccessDenied"));
        KoinJavaComponent.get(CustomCookieManager.class).clearSessionCookies();
        assertFalse(stillValid(403, "kAccessDenied"));
    }

    @Test
    public void faultsAreReadFromResponseBodies() {
        Outcome<Account> invalid = new Outcome<>();
        api.registerAccount(new AccountInfo("", "Lee", "not-an-email", "x", null, null), null, null, invalid);
        // The empty first name, the malformed email and the short password each yield one
        // subfault, in this order.
        assertEquals("kValidationError", invalid.faultCode());
        List<String> paths = invalid.fault.getSubfaults().stream().map(Fault::getPath).collect(Collectors.toList());
        assertEquals(List.of("name.first", "email", "password"), paths);

        login();
        Outcome<Response> raw = new Outcome<>();
        api.get("c_tasks/000000000000000000000000", null, raw);
        assertEquals("kNotFound", raw.faultCode());
        // A failing raw get still hands back the Response next to the fault, so its 404 status can
        // be read.
        assertEquals(404, raw.value.code());

        CommandHelper helper = KoinJavaComponent.get(CommandHelper.class);
        JsonObject fault = new JsonParser().parse("{\"object\":\"fault\",\"code\":\"kAccessDenied\",\"errCode\":\"cortex.accessDenied\",\"reason\":\"no\"}").getAsJsonObject();
        // A body whose object is "fault" gives a fault with its errCode; any other object gives
        // null.
        assertEquals("cortex.accessDenied", helper.getFaultFromResponse(fault).getErrCode());
        assertNull(helper.getFaultFromResponse(new JsonParser().parse("{\"object\":\"account\"}").getAsJsonObject()));
        // A local HTTP fault uses the status as its errCode text.
        assertEquals("404", LocalFault.HTTPFault(404).getErrCode());

        backend.server.stop();
        Outcome<Response> offline = new Outcome<>();
        api.get("c_tasks", null, offline);
        // With the server stopped the request cannot connect, and the fault is kUnknownHost.
        assertEquals("kUnknownHost", offline.faultCode());
    }

    @Test
    public void queryParametersReachTheServerIntact() {
        JsonObject where = new JsonObject(), sort = new JsonObject();
        where.addProperty("c_name.en", "Daily check-in");
        sort.addProperty("_id", -1);
        // The three parameter sets are merged into one, and their order fixes the order in the
        // query string.
        APIParameters parameters = APIParameterFactory.parametersWithParameters(APIParameterFactory.parametersWithWhere(where, null),
                APIParameterFactory.parametersWithSort(sort, null), APIParameterFactory.parametersWithExpandPaths(null, "c_study", "c_steps"));
        // Each value is percent-encoded, so that no character of it splits or ends the query.
        assertEquals("where=%7B%22c_name.en%22%3A%22Daily%20check-in%22%7D&sort=%7B%22_id%22%3A-1%7D&expand=%5B%22c_study%22%2C%22c_steps%22%5D",
                parameters.getParametersAsQueryString());

        login();
        Outcome<ObjectInstance> listed = new Outcome<>();
        api.listObjects("c_tasks", parameters, listed);
        listed.ok();
        // The where filter on the English name matches one task, returned with its study expanded
        // and its steps inlined as a non-empty list.
        assertEquals(1, listed.list.size());
        ObjectInstance task = listed.list.get(0);
        assertEquals("Daily check-in", task.stringValueWithPropertyName("c_name"));
        assertTrue(task.referenceValueWithPropertyName("c_study").isExpanded());
        assertFalse(((List<?>) task.valueForPropertyWithName("c_steps")).isEmpty());

        // HttpClient sends each expand path as its own value.
        Outcome<Response> raw = new Outcome<>();
        // Sending the same parameters through the raw get exposes the final request URL.
        api.get("c_tasks", parameters, raw);
        String url = raw.ok().request().urlString();
        // The query string above writes expand as one JSON array, but the request carries one
        // expand value per path.
        assertTrue(url, url.contains("expand=c_study&expand=c_steps"));
    }

    @Test
    public void responsesParsedOnParallelThreadsKeepTheirDates() throws Exception {
        CortexParser parser = KoinJavaComponent.get(CortexParser.class);
        JsonObject body = new JsonParser().parse("{\"created\":\"2026-12-17T10:20:30.450+0000\"}").getAsJsonObject();
        Date expected = parser.parse(body, "created", Date.class);
        // 800 parses on 8 threads run many parses at once, so a parser whose date formatting
        // shared unsynchronized state across threads could return wrong dates here.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<Date>> dates = new ArrayList<>();
        for (int i = 0; i < 800; i++) {
            dates.add(pool.submit(() -> parser.parse(body, "created", Date.class)));
        }
        for (Future<Date> date : dates) {
            // Every result must equal the date parsed on the test thread.
            assertEquals(expected, date.get());
        }
        pool.shutdown();
    }
}
