/*
 * Takes a task response through its full life: create, get with an expanded reference, update,
 * list with a where filter, append an entry to one of its list properties, then delete and check
 * that it is gone. Objects are sent as a Body with one FastBodyProperty holding the JSON fields.
 */
package com.lorvirix.cortex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.lorvirix.cortex.api.APIParameterFactory;
import com.lorvirix.cortex.api.helpers.Body;
import com.lorvirix.cortex.api.helpers.FastBodyProperty;
import com.lorvirix.cortex.model.contextobjects.Account;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.testsupport.Outcome;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ObjectsTest extends CortexTestBase {

    /**
     * Wraps the JSON fields in a Body with a single FastBodyProperty, the form createObject and
     * updateObject take.
     */
    private static Body body(JsonObject json) {
        Body body = new Body();
        body.addProperty(new FastBodyProperty(json));
        return body;
    }

    @Test
    public void createGetListUpdateDeleteAndListCreate() {
        Account me = login();
        JsonObject task = backend.seeded("c_tasks");
        JsonObject fields = new JsonObject();
        fields.addProperty("c_task", task.get("_id").getAsString());
        fields.addProperty("c_study", task.get("c_study").getAsString());
        fields.addProperty("c_completed", false);
        Outcome<ObjectInstance> created = new Outcome<>();
        api.createObject("c_task_responses", body(fields), created);
        ObjectInstance response = created.ok();
        assertFalse(response.booleanValueWithPropertyName("c_completed"));

        Outcome<ObjectInstance> got = new Outcome<>();
        // Expanding c_task makes the reference carry the full task object, so its c_type can be
        // read without another request.
        api.getObject("c_task_responses", response.getId(), APIParameterFactory.parametersWithExpandPaths(null, "c_task"), got);
        assertEquals("consent", got.ok().referenceValueWithPropertyName("c_task").getExpandedObjectReference().stringValueWithPropertyName("c_type"));

        JsonObject completed = new JsonObject();
        completed.addProperty("c_completed", true);
        Outcome<ObjectInstance> updated = new Outcome<>();
        api.updateObject("c_task_responses", response.getId(), body(completed), updated);
        assertTrue(updated.ok().booleanValueWithPropertyName("c_completed"));

        Outcome<ObjectInstance> listed = new Outcome<>();
        // The filter is the same JSON as the update, so it matches responses with c_completed
        // true; hasMore false shows no further page waits.
        api.listObjects("c_task_responses", APIParameterFactory.parametersWithWhere(completed, null), listed);
        listed.ok();
        assertTrue(listed.list.stream().anyMatch(o -> o.getId().equals(response.getId())));
        assertFalse(listed.hasMore);

        // The map describes one step response: its type, the seeded step it answers and the value
        // given.
        Map<String, Object> step = new HashMap<>();
        step.put("type", "c_text");
        step.put("c_step", backend.seeded("c_steps").get("_id").getAsString());
        step.put("c_value", "fine, thanks");
        Outcome<ObjectInstance> listCreated = new Outcome<>();
        // The path names the response and its c_step_responses list, so the new entry is added
        // under this response.
        api.createListObject("c_task_responses/" + response.getId() + "/c_step_responses", step, me, listCreated);
        assertEquals("fine, thanks", listCreated.ok().stringValueWithPropertyName("c_value"));

        Outcome<Void> deleted = new Outcome<>();
        api.deleteObject("c_task_responses", response.getId(), null, deleted);
        deleted.ok();
        Outcome<ObjectInstance> gone = new Outcome<>();
        api.getObject("c_task_responses", response.getId(), null, gone);
        // After deletion, getting the same id fails with kNotFound.
        assertEquals("kNotFound", gone.faultCode());
    }
}
