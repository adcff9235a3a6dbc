/*
 * Caches the org's object definitions by name, in memory and in one file under appFilesDir.
 * getDefinition only reads what is stored, loading the file the first time nothing is in memory.
 * getObjectDefinitions compares the session's schemas ETag with the stored one and downloads
 * through GetOrgSchemasCommand when they differ or nothing is stored. Both paths go through
 * loadStoredDefinitions and useDefinitions, which set the map and its ETag together while holding
 * the instance lock.
 */
package com.lorvirix.cortex.model.contextobjects;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvirix.cortex.api.commands.org.GetOrgSchemasCommand;
import com.lorvirix.cortex.callbacks.ObjectFaultCallback;
import com.lorvirix.cortex.model.SessionInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.koin.java.KoinJavaComponent;

/**
 * The org's object definitions. They are downloaded from /schemas when the org's schemasETag
 * differs from the one they were stored with, and kept in appFilesDir as {"ETag","data":[..]}.
 */
public class SchemaManager {

    public static final String kSchemasFilename = "schemas";

    public final File appFilesDir;
    private Map<String, ObjectDefinition> definitions;
    private String definitionsETag;

    public SchemaManager(File appFilesDir) {
        this.appFilesDir = appFilesDir;
    }

    /**
     * @param name the object's singular name, e.g. "account" or "c_task".
     * @return its definition from the stored schemas, or null.
     */
    public synchronized ObjectDefinition getDefinition(String name) {
        // Never downloads, so with no stored file and no earlier download this gives null for
        // every name.
        loadStoredDefinitions();
        return definitions == null || name == null ? null : definitions.get(name);
    }

    /**
     * /schemas serves context objects only, so other objects (a fault, a list) have no definition.
     */
    public BaseDefinition getNonContextObjectDefinition(String name) {
        return null;
    }

    /**
     * Calls back with the definitions, downloading them first when they are missing or stale.
     */
    public void getObjectDefinitions(final ObjectFaultCallback<List<ObjectDefinition>> callback) {
        final String schemasETag = KoinJavaComponent.get(SessionInfo.class).getSchemasETag();
        List<ObjectDefinition> current = null;
        // Only the cache check holds the lock; the download and both callbacks run without it.
        synchronized (this) {
            loadStoredDefinitions();
            // Stored definitions are reused when the session has no ETag or it matches; a session
            // ETag "e2" against a stored "e1" forces a download.
            if (definitions != null && (schemasETag == null || schemasETag.equals(definitionsETag))) {
                // A copy, so the list handed to the callback stays as it is when useDefinitions
                // later replaces the map.
                current = new ArrayList<>(definitions.values());
            }
        }
        if (current != null) {
            callback.call(current, null);
            return;
        }
        KoinJavaComponent.get(GetOrgSchemasCommand.class).execute((data, fault) -> {
            // Null data with no fault reaches the callback as a null result with a null fault.
            if (fault != null || data == null) {
                callback.call(null, fault);
                return;
            }
            // Written in the {"ETag","data"} shape that loadStoredDefinitions reads back; a null
            // session ETag is stored as JSON null.
            JsonObject stored = new JsonObject();
            stored.addProperty("ETag", schemasETag);
            stored.add("data", data);
            try {
                // A failed write only prints the trace; the downloaded definitions are still used
                // and returned for this run.
                Files.write(new File(appFilesDir, kSchemasFilename).toPath(), stored.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                e.printStackTrace();
            }
            List<ObjectDefinition> downloaded;
            synchronized (SchemaManager.this) {
                useDefinitions(stored);
                downloaded = new ArrayList<>(definitions.values());
            }
            callback.call(downloaded, null);
        });
    }

    private void loadStoredDefinitions() {
        File file = new File(appFilesDir, kSchemasFilename);
        // Reads the file only while the map is null, so later calls keep the loaded map even if
        // the file changes; a read or parse error leaves definitions null.
        if (definitions == null && file.exists()) {
            try {
                useDefinitions(new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private void useDefinitions(JsonObject stored) {
        Gson gson = new Gson();
        Map<String, ObjectDefinition> byName = new LinkedHashMap<>();
        // Entries keep server order; a later definition with the same name replaces the earlier
        // one's value.
        for (JsonElement element : stored.getAsJsonArray("data")) {
            ObjectDefinition definition = gson.fromJson(element, ObjectDefinition.class);
            byName.put(definition.getName(), definition);
        }
        definitions = byName;
        // A missing or JSON-null ETag gives null, which never equals a non-null session ETag, so
        // the next getObjectDefinitions downloads again.
        definitionsETag = stored.has("ETag") && !stored.get("ETag").isJsonNull() ? stored.get("ETag").getAsString() : null;
    }
}
