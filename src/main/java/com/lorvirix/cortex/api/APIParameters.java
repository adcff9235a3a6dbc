/*
 * Accumulates request parameters in one JsonObject keyed by parameter name, merging repeated keys
 * instead of replacing them. It can return that object, a MultiMap of string values, or a URL
 * query string. MultiMap input becomes JSON arrays of strings, so repeated additions under one key
 * append to one array.
 */
package com.lorvirix.cortex.api;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class APIParameters {

    public JsonObject jsonParameters;

    public APIParameters() {
        this.jsonParameters = new JsonObject();
    }

    /**
     * The given object is kept as-is, so later additions also change the caller's object.
     */
    public APIParameters(JsonObject jsonParameters) {
        this.jsonParameters = jsonParameters;
    }

    public void addParameters(MultiMap parameters) {
        for (Map.Entry<String, List<String>> entry : parameters.entrySet()) {
            String key = entry.getKey();
            // Each key's string list becomes a JSON array, e.g. skip "10" becomes {"skip":["10"]}.
            JsonElement array = new Gson().toJsonTree(entry.getValue(), List.class);
            addParameter(key, array);
        }
    }

    public void addParameters(APIParameters parameters) {
        addParameters(parameters.jsonParameters);
    }

    public void addParameters(JsonObject parameters) {
        for (Map.Entry<String, JsonElement> parameter : parameters.entrySet()) {
            String key = parameter.getKey();
            JsonElement values = parameter.getValue();

            addParameter(key, values);
        }
    }

    /**
     * A new key gets a deep copy because stored elements are later changed in place by merges. An
     * existing key merges objects member by member, later members replacing same-named ones, or
     * appends arrays (["a"] plus ["b"] gives ["a","b"]); any other pair of types throws.
     */
    private void addParameter(@NonNull  String key, @NonNull JsonElement parameter) {
        JsonElement previous = jsonParameters.get(key);
        if(previous == null){
            jsonParameters.add(key, parameter.deepCopy());
        }else{
            if(previous.isJsonObject() && parameter.isJsonObject()){
                for (Map.Entry<String, JsonElement> entry : ((JsonObject) parameter).entrySet()) {
                    ((JsonObject) previous).add(entry.getKey(), entry.getValue());
                }
            }else if(previous.isJsonArray() && parameter.isJsonArray()){
                ((JsonArray) previous).addAll((JsonArray) parameter);
            }else{
                throw new IllegalStateException("There parameters can't be merged: " + previous.toString() + " WITH " + parameter.toString());
            }
        }

    }

    public JsonObject getParametersAsJson() {
        return jsonParameters;
    }

    public MultiMap getParametersAsMultiMap() {
        MultiMap parametersMap = new MultiMap();

        for (Map.Entry<String, JsonElement> json : jsonParameters.entrySet()) {
            String key = json.getKey();

            JsonArray value;
            JsonElement jsonValue = json.getValue();

            // A single value is wrapped so each key is handled as a list below.
            if(jsonValue.isJsonArray()){
                value = (JsonArray) jsonValue;
            }else{
                value = new JsonArray();
                value.add(jsonValue);
            }

            /*
            Pipelines are put as one single value instead of one value per element.
            */
            if (key.equals("pipeline")) {
                // The whole pipeline array becomes one JSON string, e.g. [{"$match":{}}] as a
                // single entry.
                parametersMap.put(key, jsonElementToString(value));
            } else {
                for (JsonElement element : value) {
                    parametersMap.put(key, jsonElementToString(element));
                }
            }
        }
        return parametersMap;
    }

    public String getParametersAsQueryString() {
        StringBuilder queryString = new StringBuilder();

        Iterator<Map.Entry<String, JsonElement>> it = jsonParameters.entrySet().iterator();

        Map.Entry<String, JsonElement> currentEntry;
        while (it.hasNext()) {
            currentEntry = it.next();

            String key = currentEntry.getKey();
            String val;
            try{
                // getAsString works for primitives and one-element arrays, so ["10"] gives "10";
                // objects and longer arrays throw and fall back to their JSON text, so ["a","b"]
                // is sent as that text.
                val = currentEntry.getValue().getAsString();
            }catch(Exception e){
                val = currentEntry.getValue().toString();
            }

            queryString.append(key);
            queryString.append("=");
            // Only the value is percent-encoded; keys are appended unencoded.
            queryString.append(Uri.encode(val));

            if(it.hasNext()){
                queryString.append("&");
            }
        }

        return queryString.toString();
    }

    /**
     * JSON null maps to null, arrays and objects to their JSON text, and primitives to their plain
     * string form.
     */
    @Nullable
    private String jsonElementToString(@NonNull JsonElement jsonElement) {
        String element;
        if(jsonElement.isJsonNull()){
            element = null;
        }else if(jsonElement.isJsonArray() || jsonElement.isJsonObject()){
            element = jsonElement.toString();
        }else{
            element = jsonElement.getAsString();
        }

        return element;
    }
}
