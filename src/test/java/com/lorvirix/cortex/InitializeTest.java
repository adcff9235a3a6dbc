/*
 * Checks what initialize in @Before leaves behind: session info taken from the seeded org, a
 * schemas ETag, schema definitions that SchemaManager and CortexUtils can look up, and the latest
 * bundle saved in the app's files directory.
 */
package com.lorvirix.cortex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorvirix.cortex.model.PropertyType;
import com.lorvirix.cortex.model.bundle.BundleManager;
import com.lorvirix.cortex.model.contextobjects.CortexUtils;
import com.lorvirix.cortex.model.contextobjects.SchemaManager;
import com.lorvirix.testsupport.TestBackend;

import java.io.File;

import org.junit.Test;
import org.koin.java.KoinJavaComponent;

public class InitializeTest extends CortexTestBase {

    /** initialize (in @Before) reads the org's public info, then downloads its bundle and schemas. */
    @Test
    public void initializeLoadsOrgInfoBundleAndSchemas() {
        assertEquals(backend.seeded("orgs").get("_id").getAsString(), api.getSessionInfo().getOrgId().stringRepresentation());
        assertEquals(backend.seeded("orgs").get("bundleVersion").getAsString(), api.getSessionInfo().getBundleVersion());
        // A non-null ETag shows the schemas were downloaded during initialize.
        assertNotNull(api.getSchemasETag());

        SchemaManager schemas = KoinJavaComponent.get(SchemaManager.class);
        // The task schema's c_study property is a reference, and the plural name is what API paths
        // use.
        assertEquals(PropertyType.Reference, schemas.getDefinition("c_task").propertyWithName("c_study", null).getType());
        assertEquals("c_tasks", schemas.getDefinition("c_task").pluralNameForAPICalls());

        // A property path is read segment by segment: a missing segment, or one under a property
        // that holds none, finds nothing.
        CortexUtils utils = KoinJavaComponent.get(CortexUtils.class);
        // The path names an object type before "|" and its properties after, joined by dots.
        assertEquals("first", utils.findPropertyDefinition("account|name.first").getName());
        assertNull(utils.findPropertyDefinition("account|name.middle"));
        // Email is a plain property with no sub-properties, so a segment under it finds nothing.
        assertNull(utils.findPropertyDefinition("account|email.name"));

        File bundle = new File(backend.app.getFilesDir(), BundleManager.kLatestBundleFilename);
        // The bundle file may be written after initialize reports success, hence the wait before
        // reading it.
        TestBackend.waitUntil(bundle::exists);
        assertTrue(KoinJavaComponent.get(BundleManager.class).getLocalBundle().attributes.has("data"));
    }
}
