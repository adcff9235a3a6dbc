/*
 * Holds a list response's raw data and hasMore flag as Gson fills them, and turns the data into
 * ObjectInstances lazily with the CortexParser taken from Koin.
 */
package com.lorvirix.cortex;

import com.google.gson.JsonElement;
import com.lorvirix.cortex.model.contextobjects.CortexParser;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

import java.util.ArrayList;
import java.util.List;

import org.koin.java.KoinJavaComponent;

/**
 * A list response, {"object":"list","data":[..],"hasMore":bool}, as Retrofit's Gson decodes it.
 */
public class LorvirixResponse {

    private JsonElement data;
    private boolean hasMore;
    /**
     * transient keeps Gson from reading or writing this parsed cache.
     */
    private transient List<ObjectInstance> parsedData;

    public JsonElement getData() {
        return data;
    }

    public boolean hasMore() {
        return hasMore;
    }

    /**
     * @return the instances in data, parsed on first use; empty when data is no array.
     */
    public List<ObjectInstance> getParsedData() {
        if (parsedData == null) {
            parsedData = new ArrayList<>();
            if (data != null && data.isJsonArray()) {
                CortexParser parser = KoinJavaComponent.get(CortexParser.class);
                for (JsonElement element : data.getAsJsonArray()) {
                    // Non-object elements, and objects the parser turns into null, are dropped, so
                    // the list can be shorter than data; it is built once and the same list is
                    // returned afterwards.
                    ObjectInstance instance = element.isJsonObject() ? parser.createObjectInstance(element.getAsJsonObject()) : null;
                    if (instance != null) {
                        parsedData.add(instance);
                    }
                }
            }
        }
        return parsedData;
    }
}
