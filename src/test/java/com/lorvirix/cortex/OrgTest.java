/*
 * Checks that only an administrator may change the org: a participant's update is denied without
 * ending the session, while the admin can read the org's name, roles and logo and change its
 * website. The update shows both in the returned Org and in the client's current org.
 */
package com.lorvirix.cortex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.gson.JsonObject;
import com.lorvirix.cortex.api.helpers.Body;
import com.lorvirix.cortex.api.helpers.FastBodyProperty;
import com.lorvirix.cortex.model.contextobjects.Org;
import com.lorvirix.cortex.model.primitives.ObjectId;
import com.lorvirix.testsupport.Outcome;

import org.junit.Test;

public class OrgTest extends CortexTestBase {

    @Test
    public void getAndUpdateOrg() {
        JsonObject website = new JsonObject();
        website.addProperty("website", "https://research.example.org");
        Body body = new Body();
        body.addProperty(new FastBodyProperty(website));
        // The org id is read before any login, because initialize already stored it in the session
        // info.
        ObjectId orgId = api.getSessionInfo().getOrgId();

        // Only administrators change the org: a participant is denied and stays logged in.
        login();
        Outcome<Org> denied = new Outcome<>();
        api.updateOrg(orgId, body, denied);
        assertEquals("kAccessDenied", denied.faultCode());
        assertNotNull(api.getCurrentUser());

        login("admin@example.com", "Adm1n-Passw0rd!");
        Outcome<Org> got = new Outcome<>();
        api.getOrg(orgId, null, got);
        Org org = got.ok();
        assertEquals("Demo Research Org", org.getName());
        // The role is looked up by its id among the org's account roles.
        assertEquals("Participant", org.getAccountRole(new ObjectId("600000000000000000000003")).getName());
        assertEquals("image/png", org.getLogo().getFacet("content").getMime());

        Outcome<Org> updated = new Outcome<>();
        api.updateOrg(orgId, body, updated);
        assertEquals("https://research.example.org", updated.ok().getWebsite());
        // The client's cached current org shows the new website too, without another fetch.
        assertEquals("https://research.example.org", api.getCurrentOrg().getWebsite());
    }
}
