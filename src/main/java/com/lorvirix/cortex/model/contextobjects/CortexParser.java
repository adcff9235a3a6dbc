/*
 * Converts server JSON into model objects. parse reads one attribute as a requested type,
 * createObjectInstance picks the model class for a whole object, and instantiatePropertyInstance
 * builds typed property values from a schema PropertyDefinition. Dates go through the injected
 * CortexUtils and registered subclasses come from the ClassContextMapper; schema definitions and
 * the file-reading Gson are looked up in Koin at call time. Nested values such as references,
 * facets and documents are built with this same parser.
 */
package com.lorvirix.cortex.model.contextobjects;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.lorvirix.cortex.ClassContextMapper;
import com.lorvirix.cortex.model.ConnectionTarget;
import com.lorvirix.cortex.model.DateParseFormat;
import com.lorvirix.cortex.model.FileState;
import com.lorvirix.cortex.model.primitives.ObjectId;
import com.lorvirix.cortex.model.primitives.Reference;
import com.lorvirix.cortex.notifications.Notification;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.koin.core.qualifier.QualifierKt;
import org.koin.java.KoinJavaComponent;

/**
 * Turns server JSON into model values: single attributes, whole instances and property values.
 */
public class CortexParser {

    private final CortexUtils cortexUtils;
    private final ClassContextMapper classContextMapper;

    /**
     * Both dependencies come from Koin through CortexParserDefinition.
     */
    public CortexParser(CortexUtils cortexUtils, ClassContextMapper classContextMapper) {
        this.cortexUtils = cortexUtils;
        this.classContextMapper = classContextMapper;
    }

    /**
     * Reads json[key] as the given type. Absent keys, JSON nulls, and values of another shape
     * (an object where a string is asked for) give null. Dates are tried in every server format.
     */
    @SuppressWarnings("unchecked")
    public <T> T parse(JsonObject json, String key, Class<T> type) {
        // A null json is treated like a missing key, so callers can pass optional sub-objects
        // straight through.
        JsonElement value = json == null ? null : json.get(key);
        if (value == null || value.isJsonNull()) {
            return null;
        }
        if (type == JsonObject.class || type == JsonArray.class) {
            // The shape must match: asking for a JsonObject where the value is an array gives
            // null.
            return type.isInstance(value) ? (T) value : null;
        }
        if (type == Reference.class) {
            // Any non-null element, object or primitive, goes to Reference along with this parser.
            return (T) new Reference(value, this);
        }
        if (type == ObjectId.class && value.isJsonObject()) {
            // An ObjectId given as an object is read from its "_id", so {"_id":"abc"} gives the
            // same result as "abc".
            return (T) parse(value.getAsJsonObject(), "_id", ObjectId.class);
        }
        if (type == FilePropertyValue.class || type == Facet.class || type == ConnectionTarget.class) {
            if (!value.isJsonObject()) {
                return null;
            }
            if (type == Facet.class) {
                return (T) new Facet(value.getAsJsonObject(), this);
            }
            // File values use the Koin Gson, whose adapters read the facets and uploads inside
            // them.
            return type == ConnectionTarget.class ? (T) new ConnectionTarget(value.getAsJsonObject(), this) : (T) gson().fromJson(value, FilePropertyValue.class);
        }
        // From here on only primitives are read; an object or array asked for as a String, Integer
        // and so on gives null.
        if (!value.isJsonPrimitive()) {
            return null;
        }
        if (type == String.class) {
            return (T) value.getAsString();
        } else if (type == Integer.class) {
            return (T) Integer.valueOf(value.getAsInt());
        } else if (type == Long.class) {
            return (T) Long.valueOf(value.getAsLong());
        } else if (type == Boolean.class) {
            return (T) Boolean.valueOf(value.getAsBoolean());
        } else if (type == ObjectId.class) {
            return (T) new ObjectId(value.getAsString());
        } else if (type == FileState.class) {
            // Numbers outside 0 to 3 give null.
            return (T) FileState.fromNumVal(value.getAsInt());
        } else if (type == Date.class) {
            try {
                // A string that no date format accepts gives null rather than an exception.
                return (T) cortexUtils.dateFromString(value.getAsString());
            } catch (ParseException e) {
                return null;
            }
        }
        // Reached for any type not handled above, e.g. Double.class.
        throw new IllegalArgumentException("Can't parse " + type.getName());
    }

    /**
     * Builds the instance the JSON's "object" names: Account, Org, Connection, Notification, the
     * class registered for the object's plural name, or else a plain ObjectInstance.
     *
     * @return null for JSON that is no instance (no "object", or a fault).
     */
    public ObjectInstance createObjectInstance(JsonObject json) {
        String objectName = parse(json, "object", String.class);
        // A fault body is marked by "object":"fault", so it is filtered out here and never becomes
        // an instance.
        if (objectName == null || objectName.equals("fault")) {
            return null;
        }
        switch (objectName) {
            case "account":
                return new Account(json, this);
            case "org":
                return new Org(json, this);
            case "connection":
                return new Connection(json, this);
            case "notification":
                return new Notification(json, this);
        }
        // For other names the schema is looked up and the class registered for its plural name is
        // used; without a schema or a registration the result is a plain ObjectInstance.
        ObjectDefinition definition = KoinJavaComponent.get(SchemaManager.class).getDefinition(objectName);
        Class<? extends ObjectInstance> registered = definition == null ? null : classContextMapper.getClassForContext(definition.pluralNameForAPICalls(), null);
        if (registered == null) {
            return new ObjectInstance(json, this);
        }
        try {
            // Only a public (JsonObject, CortexParser) constructor is found, and an exception
            // thrown inside that constructor is also reported as this IllegalStateException.
            return registered.getConstructor(JsonObject.class, CortexParser.class).newInstance(json, this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("A registered class needs a (JsonObject, CortexParser) constructor: " + registered, e);
        }
    }

    /**
     * Reads the whole body of an HttpClient response.
     *
     * @return the body's JSON object, or null when there is no response or the body is no JSON object.
     */
    public JsonObject parseOkHttpResponse(Response response) {
        if (response == null) {
            return null;
        }
        try {
            // string() reads the whole body into memory, and an OkHttp body can be read only once,
            // so the response cannot be read again afterwards.
            JsonElement json = new JsonParser().parse(response.body().string());
            // A top-level array such as [1,2] gives null, as do I/O and parse errors.
            return json.isJsonObject() ? json.getAsJsonObject() : null;
        } catch (IOException | JsonParseException e) {
            return null;
        }
    }

    /**
     * @return the instance holding value as the definition types it, or null for a null value.
     */
    public PropertyInstance instantiatePropertyInstance(PropertyDefinition definition, JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        // Only an array definition paired with an array value becomes an ArrayPropertyInstance,
        // and JSON nulls inside it are dropped, so [1,null,3] yields two items; any other pairing
        // is read as a single value.
        if (definition.isArray() && value.isJsonArray()) {
            List<PropertyInstance> items = new ArrayList<>();
            for (JsonElement element : value.getAsJsonArray()) {
                PropertyInstance item = instantiateOne(definition, element);
                if (item != null) {
                    items.add(item);
                }
            }
            return new ArrayPropertyInstance(items);
        }
        return instantiateOne(definition, value);
    }

    private PropertyInstance instantiateOne(PropertyDefinition definition, JsonElement value) {
        if (value.isJsonNull()) {
            return null;
        }
        switch (definition.getType()) {
            case String:
                return new StringPropertyInstance(value.getAsString());
            case Boolean:
                return new BooleanPropertyInstance(value.getAsBoolean());
            case Number:
                return new PropertyInstance(value.getAsNumber());
            case ObjectId:
                return new PropertyInstance(new ObjectId(value.getAsString()));
            case UUID:
                return new PropertyInstance(UUID.fromString(value.getAsString()));
            case Date:
                try {
                    return new PropertyInstance(cortexUtils.dateFromString(value.getAsString()));
                } catch (ParseException e) {
                    // A date that cannot be parsed is kept as its raw string, whereas parse gives
                    // null.
                    return new PropertyInstance(value.getAsString());
                }
            case Reference:
                return new ReferencePropertyInstance(new Reference(value, this));
            case File:
                return new FilePropertyInstance(gson().fromJson(value, FilePropertyValue.class));
            case Document:
                Map<String, PropertyInstance> document = new HashMap<>();
                for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                    // Each key is matched against the document's own sub-definitions, and matched
                    // values recurse through instantiatePropertyInstance, so nested arrays and
                    // documents work. E.g. {"title":"x","_id":"5a","extra":1} with only title
                    // defined keeps title and _id and drops extra.
                    PropertyDefinition property = PropertyDefinition.named(definition.getProperties(), entry.getKey());
                    // A document element of an array carries its own "_id".
                    PropertyInstance instance = property != null ? instantiatePropertyInstance(property, entry.getValue())
                            : entry.getKey().equals("_id") ? new StringPropertyInstance(entry.getValue().getAsString()) : null;
                    if (instance != null) {
                        document.put(entry.getKey(), instance);
                    }
                }
                return new DocumentPropertyInstance(document);
            default:
                // Any and BaseUnknown keep the raw JsonElement.
                return new PropertyInstance(value);
        }
    }

    /**
     * Passes straight through to CortexUtils for one named format, so callers that hold only a
     * parser can read and write dates.
     */
    public Date dateFromString(String dateString, DateParseFormat format) throws ParseException {
        return cortexUtils.dateFromString(dateString, format);
    }

    public String stringFromDate(Date date, DateParseFormat format) throws ParseException {
        return cortexUtils.stringFromDate(date, format);
    }

    private Gson gson() {
        // Fetched from Koin by the "gson" qualifier on each call rather than held in a field.
        return KoinJavaComponent.get(Gson.class, QualifierKt.named("gson"));
    }
}
