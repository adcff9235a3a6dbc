package com.lorvirix.cortex;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's own ObjectInstance subclasses, by plural context name (and optional path). CortexParser
 * builds instances of a registered class; it needs a (JsonObject, CortexParser) constructor.
 */
public class ClassContextMapper {

    private final Map<String, Class<? extends ObjectInstance>> classes = new LinkedHashMap<>();

    /**
     * @return true when nothing was registered for the context and path before.
     */
    public synchronized boolean registerContextClass(String pluralContextName, String typeKey, String path, Class<? extends ObjectInstance> aClass) {
        return classes.put(key(pluralContextName, path), aClass) == null;
    }

    /**
     * @return the class registered, or null.
     */
    public synchronized Class<? extends ObjectInstance> getClassForContext(String context, String path) {
        return classes.get(key(context, path));
    }

    public synchronized String getRegisteredContexts() {
        return classes.toString();
    }

    private static String key(String context, String path) {
        return path == null ? context : context + "/" + path;
    }
}
