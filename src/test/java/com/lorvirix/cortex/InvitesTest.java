/*
 * Invites others to a task response the participant owns, once by email at Read access and once by
 * account id at Update access, then reads the raw connection list to check that each invitation
 * produced a connection with the right target.
 */
package com.lorvirix.cortex;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorvirix.cortex.model.ACLLevel;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.primitives.ObjectId;
import com.lorvirix.testsupport.Outcome;

import org.junit.Test;

public class InvitesTest extends CortexTestBase {

    @Test
    public void inviteByEmailAndAccountId() {
        ObjectInstance response = ConnectionsTest.ownTaskResponse(this);
        Outcome<Void> byEmail = new Outcome<>();
        api.inviteByEmail("newcomer@example.org", null, null, "c_task_responses", response.getId(), ACLLevel.Read, byEmail);
        byEmail.ok();
        Outcome<Void> byAccount = new Outcome<>();
        // The boolean argument is passed as true; the assertions below do not depend on it.
        api.inviteByAccountId(new ObjectId("6000000000000000000a0002"), null, null, "c_task_responses", response.getId(), ACLLevel.Update, true, byAccount);
        byAccount.ok();

        Outcome<LorvirixResponse> listed = new Outcome<>();
        api.listConnections("c_task_responses", response.getId(), null, listed);
        // The raw JSON is read directly, and its order matches the order of the invitations: the
        // email invite first, the account invite second.
        JsonArray connections = listed.ok().getData().getAsJsonArray();
        JsonObject email = connections.get(0).getAsJsonObject().getAsJsonObject("target");
        JsonObject account = connections.get(1).getAsJsonObject().getAsJsonObject("target");
        assertEquals("newcomer@example.org", email.get("email").getAsString());
        assertEquals("6000000000000000000a0002", account.get("account").getAsString());
        // The access level is stored as the ACLLevel's numeric value.
        assertEquals(ACLLevel.Update.getValue(), account.get("access").getAsInt());
    }
}
