/*
 * Shares a task response from the participant with the admin account and walks the connections
 * through their states. The participant creates two pending connections to the same account, one
 * at Read and one at Update, so one can be accepted and the other rejected after switching to the
 * admin login. Removing the accepted one leaves the admin's list empty. ownTaskResponse is also
 * used by InvitesTest to get an object the current user may share.
 */
package com.lorvirix.cortex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.lorvirix.cortex.api.helpers.Body;
import com.lorvirix.cortex.api.helpers.FastBodyProperty;
import com.lorvirix.cortex.model.ACLLevel;
import com.lorvirix.cortex.model.ConnectTarget;
import com.lorvirix.cortex.model.ConnectionState;
import com.lorvirix.cortex.model.Targets;
import com.lorvirix.cortex.model.contextobjects.Connection;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.primitives.ObjectId;
import com.lorvirix.testsupport.Outcome;

import java.util.List;

import org.junit.Test;

public class ConnectionsTest extends CortexTestBase {

    /** Logs in as the participant and creates a task response, which the participant may share. */
    static ObjectInstance ownTaskResponse(CortexTestBase test) {
        test.login();
        // The new response points at the seeded task and copies that task's study id, both taken
        // from the seed data.
        JsonObject task = test.backend.seeded("c_tasks"), fields = new JsonObject();
        fields.addProperty("c_task", task.get("_id").getAsString());
        fields.addProperty("c_study", task.get("c_study").getAsString());
        Body body = new Body();
        body.addProperty(new FastBodyProperty(fields));
        Outcome<ObjectInstance> created = new Outcome<>();
        test.api.createObject("c_task_responses", body, created);
        return created.ok();
    }

    /**
     * Lists the current user's connections with no parameters; ok() fails the test on a fault and
     * the Outcome gathers the items in list.
     */
    private List<Connection> connections() {
        Outcome<Connection> listed = new Outcome<>();
        api.listConnections(null, listed);
        listed.ok();
        return listed.list;
    }

    @Test
    public void createAcceptRejectGetListAndRemove() {
        ObjectInstance response = ownTaskResponse(this);
        ObjectId admin = new ObjectId("6000000000000000000a0002");
        Outcome<Void> created = new Outcome<>();
        // Two targets naming the same account at different access levels yield two separate
        // connections, which the size check below relies on.
        api.createConnection("c_task_responses", response.getId(), Targets.createTargets(
                ConnectTarget.createTarget("account", admin, ACLLevel.Read, null, null),
                ConnectTarget.createTarget("account", admin, ACLLevel.Update, null, null)), created);
        created.ok();

        List<Connection> mine = connections();
        assertEquals(2, mine.size());
        Connection first = mine.get(0), second = mine.get(1);
        assertEquals(ConnectionState.Pending, first.getState());
        assertEquals(admin, first.getTarget().targetedId());
        assertEquals(response.getId(), first.getContext().getId());
        Outcome<LorvirixResponse> ofResponse = new Outcome<>();
        // The raw-response listing scoped to this one object returns the same two connections.
        api.listConnections("c_task_responses", response.getId(), null, ofResponse);
        assertEquals(2, ofResponse.ok().getParsedData().size());

        login("admin@example.com", "Adm1n-Passw0rd!");
        // isTargetingCurrentUser is judged against whichever user is current, so this check only
        // passes after the admin login.
        assertTrue(first.getTarget().isTargetingCurrentUser());
        Outcome<Void> accepted = new Outcome<>();
        // Accepting by token moves that connection from Pending to Active, as the fetch by the
        // same token shows.
        api.acceptConnection(first.getToken(), accepted);
        accepted.ok();
        Outcome<Connection> byToken = new Outcome<>();
        api.getConnectionByToken(first.getToken(), null, byToken);
        assertEquals(ConnectionState.Active, byToken.ok().getState());
        Outcome<Void> rejected = new Outcome<>();
        api.rejectConnection(second.getToken(), rejected);
        rejected.ok();

        Outcome<Void> removed = new Outcome<>();
        api.removeConnection(first.getId(), removed);
        removed.ok();
        Outcome<Connection> byId = new Outcome<>();
        api.getConnectionById(first.getId(), null, byId);
        assertEquals("kNotFound", byId.faultCode());
        // The admin's list is empty: the second connection was rejected and the first removed.
        assertEquals(0, connections().size());
    }
}
