package com.lorvirix.cortex;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorvirix.cortex.model.ACLLevel;
import com.lorvirix.cortex.model.AccountRole;
import com.lorvirix.cortex.model.contextobjects.CortexParser;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.primitives.ObjectId;
import com.lorvirix.testsupport.Outcome;

import java.util.Collections;

import org.junit.Test;
import org.koin.java.KoinJavaComponent;

public class InvitesTest extends CortexTestBase {

    @Test
    public void inviteByEmailAccountIdAndTeam() {
        ObjectInstance response = ConnectionsTest.ownTaskResponse(this);
        Outcome<Void> byEmail = new Outcome<>();
        api.inviteByEmail("newcomer@example.org", null, null, "c_task_responses", response.getId(), ACLLevel.Read, byEmail);
        byEmail.ok();
        Outcome<Void> byAccount = new Outcome<>();
        api.inviteByAccountId(new ObjectId("6000000000000000000a0002"), null, null, "c_task_responses", response.getId(), ACLLevel.Update, true, byAccount);
        byAccount.ok();
        JsonObject role = new JsonObject();
        role.addProperty("_id", "600000000000000000000003");
        Outcome<Void> byTeam = new Outcome<>();
        api.inviteByTeamId(new ObjectId("6000000000000000000f0001"), "c_task_responses", response.getId(), ACLLevel.Read,
                Collections.singletonList(new AccountRole(role, KoinJavaComponent.get(CortexParser.class))), null, byTeam);
        byTeam.ok();

        Outcome<LorvirixResponse> listed = new Outcome<>();
        api.listConnections("c_task_responses", response.getId(), null, listed);
        JsonArray connections = listed.ok().getData().getAsJsonArray();
        JsonObject email = connections.get(0).getAsJsonObject().getAsJsonObject("target");
        JsonObject account = connections.get(1).getAsJsonObject().getAsJsonObject("target");
        JsonObject team = connections.get(2).getAsJsonObject().getAsJsonObject("target");
        assertEquals("newcomer@example.org", email.get("email").getAsString());
        assertEquals("6000000000000000000a0002", account.get("account").getAsString());
        assertEquals(ACLLevel.Update.getValue(), account.get("access").getAsInt());
        assertEquals("team", team.get("object").getAsString());
        assertEquals("600000000000000000000003", team.getAsJsonObject("data").getAsJsonArray("roles").get(0).getAsString());
    }
}
