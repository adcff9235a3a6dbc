package com.lorvirix.cortex.model.contextobjects;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorvirix.cortex.api.APIClient;
import com.lorvirix.cortex.api.APIParameters;
import com.lorvirix.cortex.callbacks.ObjectFaultCallback;
import com.lorvirix.cortex.model.ACLLevel;
import com.lorvirix.cortex.model.ACLObject;
import com.lorvirix.cortex.model.DateParseFormat;
import com.lorvirix.cortex.model.Fault;
import com.lorvirix.cortex.model.PropertyType;
import com.lorvirix.cortex.model.primitives.ObjectId;
import com.lorvirix.cortex.model.primitives.Reference;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.koin.java.KoinJavaComponent;

/**
 * A base abstract implementation of object instances.
 */

public abstract class BaseInstance {
    public final CortexParser cortexParser;

    /**
     * The id of the instance
     */
    public ObjectId Id;
    /**
     * The core properties of the instance
     */
    public Map<String, PropertyInstance> baseProperties;
    /**
     * The custom properties of the instance
     */
    public Map<String, PropertyInstance> customProperties;
    /**
     * The access level of the current user to the instance
     */
    public ACLLevel access;
    /**
     * The access roles defined for the instance
     */
    public List<ObjectId> accessRoles;
    /**
     * true if the object has been shared for the current user to have full access.
     */
    public Boolean shared;
    /**
     * The definition of the object
     */
    public BaseDefinition object;
    public Reference creator;
    /**
     * The instances connections
     */
    public List<Connection> connections;
    /**
     * Date the instance was created
     */
    public Date created;
    /**
     * Date the instance was last updated
     */
    public Date updated;
    /**
     * The ETag associated with the instance.
     */
    public String ETag;

    /**
     * The subclass type if any.
     */
    public String subclassType;

    /**
     * The parser is stored before parsing starts so that anything reading this field during the
     * update sees it. updateWithAttributes can be overridden, and it runs before subclass field
     * initializers, so subclass fields it sets must have no initializers or they would be reset
     * afterwards.
     */
    public BaseInstance(JsonObject jsonObject, @NonNull CortexParser cortexParser) {
        this.cortexParser = cortexParser;
        updateWithAttributes(jsonObject, cortexParser);
    }

    /**
     * Gathers out a property value from an untyped document
     */
    private Object getValueFromDocumentAtSubPath(@NonNull Map<String, PropertyInstance> document, @NonNull List<String> path) {
        Object result = null;

        // A null document fails this instanceof test and yields null.
        if (!(document instanceof Map)) {
            return result;
        }

        if (document.size() == 0) {
            return result;
        }

        if (path == null || path.size() == 0) {
            return result;
        }

        PropertyInstance pi = document.get(path.get(0));

        if (pi == null) {
            return null;
        }

        if (path.size() == 1) {
            return pi.getValue();
        } else {
            Object instance = pi.getValue();
            if (instance instanceof Map) {
                return getValueFromDocumentAtSubPath((Map<String, PropertyInstance>) instance, path.subList(1, path.size()));
            } else {
                return null;
            }
        }
    }

    /**
     * Convenience method to get a UUID property value given the property's name.
     *
     * @param propertyName the name of the property to obtain the value.
     * @return a UUID value for the named property, or nil if it the property does not exist or is not configured as a UUID type.
     */
    @Nullable
    public UUID UUIDValueWithPropertyName(@NonNull String propertyName) {
        // Each typed getter checks the definition's declared type first, so a property stored
        // under a different type returns null rather than failing the cast.
        PropertyType pt = typeForPropertyWithName(propertyName);
        if (pt != PropertyType.UUID) {
            return null;
        }
        Object pi = valueForPropertyWithName(propertyName);
        if (pi != null) {
            return (UUID) pi;
        } else {
            return null;
        }
    }

    /**
     * Convenience method to get a Any property value given the property's name.
     *
     * @param propertyName the name of the property to obtain the value.
     * @return the value for the named property, or nil if it the property does not exist or is not configured as an Any type.
     */
    public Object anyValueWithPropertyName(@NonNull String propertyName) {
        PropertyType pt = typeForPropertyWithName(propertyName);
        if (pt != PropertyType.Any) {
            return null;
        }
        Object pi = valueForPropertyWithName(propertyName);
        if (pi != null) {
            return pi;
        } else {
            return null;
        }
    }

    @Nullable
    public List arrayValueForPropertyWithName(@NonNull String propertyName) {
        // This goes through the path lookup, so dotted names like "c_doc.c_list" work. Null
        // element values are dropped, so the result can be shorter than the stored array, and an
        // empty array gives an empty list, not null.
        Object pi = valueForPropertyAtPath(propertyName);

        if (pi != null && pi instanceof List) {
            List<Object> results = new ArrayList<>();
            for (PropertyInstance instance : (List<PropertyInstance>) pi) {
                if (instance.getValue() != null) {
                    results.add(instance.getValue());
                }
            }
            return results;
        } else {
            return null;
        }
    }

    /**
     * Convenience method to get a boolean property value given the property's name.
     *
     * @param propertyName the name of the property to obtain the value.
     * @return true if a value has been defined for the property and it is true, false if it has been defined for the property and
     * it is false.
     */
    public Boolean booleanValueWithPropertyName(@NonNull String propertyName) {
        // A property not declared Boolean gives null, but a declared Boolean with no value gives
        // false, so callers cannot tell an unset flag from false.
        PropertyType pt = typeForPropertyWithName(propertyName);
        if (pt != PropertyType.Boolean) {
            return null;
        }
        Object pi = valueForPropertyWithName(propertyName);
        if (pi != null) {
            return (Boolean) pi;
        } else {
            return false;
        }
    }

    /**
     * Configures a PropertyInstance based on a PropertyDefinition and a JSON object describing an instance's properties.
     * <p>
     * This method splits base and custom property instances into their respective dictionaries for faster access.
     *
     * @param jsonObject JSON object describing the properties an instance.
     */
    @Deprecated
    public void configureProperties(JsonObject jsonObject) {
        // Without a definition both maps are left untouched and may stay null. The value lookups
        // dereference them directly.
        if (object == null) {
            return;
        }

        // The maps are replaced wholesale, so properties missing from this JSON are dropped, not
        // kept from earlier.
        baseProperties = new HashMap<>();
        customProperties = new HashMap<>();

        Set<Map.Entry<String, JsonElement>> entrySet = jsonObject.entrySet();

        for (Map.Entry<String, JsonElement> e : entrySet) {
            String key = e.getKey();
            JsonElement value = e.getValue();
            // Keys with no definition for this object and subclass type are skipped, which filters
            // out the top-level fields like _id and created.
            PropertyDefinition pd = object.propertyWithName(key, subclassType);

            if (pd == null) {
                continue;
            }

            if (pd.isArray()) {
                // Array properties may arrive wrapped in an object whose list sits under "data". A
                // bare array is passed on as it is.
                if (value instanceof JsonObject) {
                    value = ((JsonObject) value).get("data");
                } else if (value instanceof JsonArray) {
                }
            }

            PropertyInstance pi = cortexParser.instantiatePropertyInstance(pd, value);

            if (pi != null) {
                // The "c_" prefix alone decides where a property lives, so one name is never in
                // both maps.
                if (Boolean.valueOf(key.startsWith("c_"))) {
                    customProperties.put(key, pi);
                } else {
                    baseProperties.put(key, pi);
                }
            }

        }

    }


    /**
     * Convenience method to get a Date property value given the property's name.
     *
     * @param propertyName the name of the property to obtain the value.
     * @return the date value for the named property, or nil if it the property does not exist or is not configured as a Date type.
     */
    @Deprecated
    public Date dateValueWithPropertyName(@NonNull String propertyName) {
        PropertyType pt = typeForPropertyWithName(propertyName);
        if (pt != PropertyType.Date) {
            return null;
        }
        Object value = valueForPropertyWithName(propertyName);

        if (value != null) {
            if (value instanceof Date) {
                return (Date) value;
            }
            // String values are parsed by the definition's dateOnly flag. A parse failure is
            // printed and gives null.
            PropertyDefinition pd = object.propertyWithName(propertyName, subclassType);

            DateParseFormat format = pd.getDateOnly() ? DateParseFormat.YYYY_MM_DD : DateParseFormat.Long;
            try {
                return cortexParser.dateFromString((String) value, format);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Convenience method to get a Map<String,PropertyInstance> property value given the property's name.
     *
     * @param propertyName the name of the property to obtain the value.
     * @return the Map<String,PropertyInstance> value for the named property, or nil if it the property does not exist or is not configured as a Map<String,PropertyInstance> type.
     */
    public Map<String, PropertyInstance> documentValueWithPropertyName(@NonNull String propertyName) {
        PropertyType pt = typeForPropertyWithName(propertyName);
        if (pt != PropertyType.Document) {
            return null;
        }
        Object pi = valueForPropertyWithName(propertyName);
        if (pi != null) {
            return (Map<String, PropertyInstance>) pi;
        } else {
            return null;
        }
    }


    /**
     * Two instances are considered equal if the other one is an ObjectInstance with the same id and equal custom
     * properties.
     *
     * @param o the object to compare.
     * @return true if the objects are equal.
     */
    @Override
    public boolean equals(Object o) {
        // Only ObjectInstance is accepted as equal, and only Id and custom properties count. Base
        // properties do not. Id must be set, since it is dereferenced.
        if (o == null) return false;

        if (!(o instanceof ObjectInstance)) {
            return false;
        } else {
            ObjectInstance i = (ObjectInstance) o;
            return Id.equals(i.Id) && customProperties.equals(i.customProperties);
        }
    }


    /**
     * Convenience method to get a FilePropertyValue property value given the property's name.
     *
     * @param propertyName the name of the property to obtain the value.
     * @return the FilePropertyValue value for the named property or nil if it the property does not exist or is not configured as a File type.
     */
    public FilePropertyValue fileValueWithPropertyName(@NonNull String propertyName) {
        PropertyType pt = typeForPropertyWithName(propertyName);
        if (pt != PropertyType.File) {
            return null;
        }
        Object pi = valueForPropertyWithName(propertyName);
        if (pi != null) {
            return (FilePropertyValue) pi;
        } else {
            return null;
        }
    }


    public ACLLevel getAccess() {
        return access;
    }

    /**
     * @return List of object ids representing access roles.
     */
    public List<ObjectId> getAccessRoles() {
        return accessRoles;
    }


    public Map<String, PropertyInstance> getBaseProperties() {
        if (baseProperties == null) {
            return null;
        } else {
            // The result is a read-only view, not a copy, so later changes to the underlying map
            // show through it.
            return Collections.unmodifiableMap(baseProperties);
        }
    }


    public List<Connection> getConnections() {
        if (connections == null) {
            return null;
        } else {
            return Collections.unmodifiableList(connections);
        }
    }


    public Date getCreated() {
        if (created == null) {
            return null;
        } else {
            // A new Date is returned so callers cannot change the stored timestamp.
            return new Date(created.getTime());
        }
    }

    public Reference getCreator() {
        return creator;
    }


    public Map<String, PropertyInstance> getCustomProperties() {
        if (customProperties == null) {
            return null;
        } else {
            return Collections.unmodifiableMap(customProperties);
        }
    }

    public String getETag() {
        return ETag;
    }


    public ObjectId getId() {
        return Id;
    }


    public BaseDefinition getObject() {
        return object;
    }

    /**
     * Returns the property instance with the given name, looking in the base properties first and then in the custom ones.
     *
     * @param name the name of the property.
     * @return the {@code PropertyInstance}, or null if there is none.
     */
    public PropertyInstance getProperty(@NonNull String name) {
        PropertyInstance p = null;
        if (name != null) {
            // Base properties are searched before custom ones. Both maps must already exist.
            p = baseProperties.get(name);
            if (p == null) {
                p = customProperties.get(name);
            }
        }

        return p;
    }


    public Boolean getShared() {
        return shared;
    }


    public String getSubclassType() {
        return subclassType;
    }


    public Date getUpdated() {
        if (updated == null) {
            return null;
        } else {
            return new Date(updated.getTime());
        }
    }


    /**
     * Uses the hash of the instance's {@code Id} ({@link ObjectId#hashCode}).
     *
     * @return An int representing the instance's hash
     */
    @Override
    public int hashCode() {
        // Only Id is hashed, which stays consistent with equals, because equal instances share an
        // Id. Id must be non-null.
        return Id.hashCode();
    }

    /**
     * Convenience method to get a property value which is an unstructured Map as a nested map consisting of string keys to map values.
     *
     * @return A map containing a map at each key.
     */
    @Nullable
    public Map<String, Map<String, String>> mapOfMapValueForPropertyWithName(@NonNull String propertyName) {
        // Only raw JsonObject values are handled, not parsed documents. Each entry must itself be
        // an object, and each inner value is read with getAsString, so nested objects or arrays at
        // that level cause a Gson exception. No entries give null rather than an empty map.
        Object value = valueForPropertyAtPath(propertyName);
        if (value == null || !(value instanceof JsonObject)) {
            return null;
        }
        JsonObject dict = (JsonObject) value;
        Map<String, Map<String, String>> output = new HashMap<String, Map<String, String>>();
        Set<Map.Entry<String, JsonElement>> entrySet = dict.entrySet();
        for (Map.Entry<String, JsonElement> e : entrySet) {
            String key = e.getKey();
            JsonElement je = dict.get(key);
            JsonObject jo = je.getAsJsonObject();

            Map<String, String> innerValue = new HashMap<String, String>();

            Set<Map.Entry<String, JsonElement>> entrySetInner = jo.entrySet();

            for (Map.Entry<String, JsonElement> ie : entrySetInner) {
                innerValue.put(ie.getKey(), ie.getValue().getAsString());
            }
            output.put(key, innerValue);

        }
        return output.isEmpty() ? null : output;
    }

    /**
     * Convenience method to get a Number property value given the property's name.
     *
     * @param propertyName the name of the property to obtain the value.
     * @return the Number value for the named property, or nil if it the property does not exist or is not configured as a Number type.
     */
    public Number numberValueWithPropertyName(@NonNull String propertyName) {
        PropertyType pt = typeForPropertyWithName(propertyName);
        if (pt != PropertyType.Number) {
            return null;
        }
        Object pi = valueForPropertyWithName(propertyName);
        if (pi != null) {
            return (Number) pi;
        } else {
            return null;
        }

    }

    /**
     * Convenience method to get a ObjectId property value given the property's name.
     *
     * @param propertyName the name of the property to obtain the value.
     * @return the ObjectId value for the named property, or nil if it the property does not exist or is not configured as a ObjectId type.
     */
    public ObjectId objectIdValueWithPropertyName(@NonNull String propertyName) {
        PropertyType pt = typeForPropertyWithName(propertyName);
        if (pt != PropertyType.ObjectId) {
            return null;
        }
        Object pi = valueForPropertyWithName(propertyName);
        if (pi != null) {
            return (ObjectId) pi;
        } else {
            return null;
        }
    }

    /**
     * Convenience method to get a Reference property value given the property's name.
     *
     * @param propertyName the name of the property to obtain the value.
     * @return the Reference value for the named property, or nil if it the property does not exist or is not configured as a Reference type.
     */
    public Reference referenceValueWithPropertyName(@NonNull String propertyName) {
        PropertyType pt = typeForPropertyWithName(propertyName);
        if (pt != PropertyType.Reference) {
            return null;
        }
        Object pi = valueForPropertyWithName(propertyName);
        if (pi != null) {
            return (Reference) pi;
        } else {
            return null;
        }
    }


    /**
     * Convenience method to get a String property value given the property's name.
     *
     * @param propertyName the name of the property to obtain the value.
     * @return the String value for the named property, or nil if it the property does not exist or is not configured as a String type.
     */
    public String stringValueWithPropertyName(@NonNull String propertyName) {
        PropertyType pt = typeForPropertyWithName(propertyName);
        if (pt != PropertyType.String) {
            return null;
        }
        Object pi = valueForPropertyWithName(propertyName);
        if (pi != null) {
            return (String) pi;
        } else {
            return null;
        }
    }

    /**
     * Synchronizes the object instance by parsing a full server response into the object
     * with any values defined in the response.
     *
     * @param parameters A {@code APIParameter} of parameters representing key accessors defined in the server
     * @param callback   A callback block receiving an optional value and a fault.
     */
    public void synchronizeObject(APIParameters parameters, final ObjectFaultCallback<ObjectInstance> callback) {
        // do a server request.
        final BaseInstance self = this;
        // Requires a definition. Its plural name becomes the API path.
        String objectName = this.object.pluralNameForAPICalls();
        APIClient client = KoinJavaComponent.get(APIClient.class);

        client.getObject(objectName, Id, parameters, new ObjectFaultCallback<ObjectInstance>() {
            @Override
            public void call(ObjectInstance objectInstance, Fault fault) {
                // The response is merged only when its runtime class is exactly ObjectInstance, so
                // subclass instances such as Connection are passed to the callback but not merged.
                // The callback runs in every case, including on a fault, and may be null.
                if (objectInstance != null && objectInstance.getClass().equals(ObjectInstance.class) && fault == null) {
                    self.updateWithObjectInstance(objectInstance);
                }
                if (callback != null) {
                    callback.call(objectInstance, fault);
                }
            }
        });
    }

    /**
     * A summarized version of an object's properties.
     *
     * @return A string representation of the {@code ObjectInstance}.
     */
    @Override
    public String toString() {

        JsonObject jbaseProps = new JsonObject();
        if (baseProperties != null) {
            for (Map.Entry<String, PropertyInstance> entry : baseProperties.entrySet()) {
                // Every property value must be non-null, and object and Id must be set, or
                // building this string throws.
                jbaseProps.addProperty(entry.getKey(), entry.getValue().getValue().toString());
            }
        }

        JsonObject jcustomProps = new JsonObject();
        if (customProperties != null) {
            for (Map.Entry<String, PropertyInstance> entry : customProperties.entrySet()) {
                jcustomProps.addProperty(entry.getKey(), entry.getValue().getValue().toString());
            }
        }

        return getClass().getSimpleName() + ". Object: " + object.getLabel() + ", Name: "
                + object.getName() + ", Id: " + Id.stringRepresentation() + "," + "\n" + "base props: " + jbaseProps.toString() + "\n," + "\n" + "custom props: " + jcustomProps.toString() + "\n";
    }


    /**
     * Convenience method to get the property type associated with a property.
     *
     * @param propertyName the name of the property.
     * @return the property type for the named property or PropertyTypeUnknown if the property does not exist on the instance.
     */
    public PropertyType typeForPropertyWithName(@NonNull String propertyName) {
        // The subclass type is passed along, so a property defined only for one subclass resolves
        // only when subclassType matches.
        PropertyDefinition pd = object.propertyWithName(propertyName, subclassType);
        if (pd != null) {
            return pd.getType();
        }
        return PropertyType.BaseUnknown;
    }

    /**
     * Updates an existing instance with a property attribute.
     * Checks for each attribute to accept nullable cases for simpler property overrides.
     *
     * @param jsonObject A {@code JsonObject} representing the {@code BaseInstance} properties to override
     * @see CortexParser#parse(JsonObject, String, Class)
     */
    public void updateWithAttributes(JsonObject jsonObject, @NonNull CortexParser cortexParser) {

        this.Id = cortexParser.parse(jsonObject, "_id", ObjectId.class);

        String objectName = cortexParser.parse(jsonObject, "object", String.class);


        // A name not found as a context object falls back to the non-context definitions. Both
        // lookups can miss and leave object null, in which case configureProperties builds no
        // property maps.
        this.object = KoinJavaComponent.get(SchemaManager.class).getDefinition(objectName);
        if (this.object == null) {
            // probably a non-context object
            this.object = KoinJavaComponent.get(SchemaManager.class).getNonContextObjectDefinition(objectName);
        }

        // subclassType must be set before configureProperties, because the definition lookups
        // there depend on it.
        this.subclassType = cortexParser.parse(jsonObject, "type", String.class);
        this.creator = cortexParser.parse(jsonObject, "creator", Reference.class);
        this.created = cortexParser.parse(jsonObject, "created", Date.class);
        this.updated = cortexParser.parse(jsonObject, "updated", Date.class);
        this.ETag = cortexParser.parse(jsonObject, "ETag", String.class);
        this.access = ACLObject.aclLevelFromNumber(cortexParser.parse(jsonObject, "access", Integer.class));

        // accessRoles is replaced only when the array is present. Otherwise the previous list is
        // kept, unlike the fields above, which are all reassigned from the JSON.
        JsonArray arr = jsonObject.getAsJsonArray("accessRoles");
        if (arr != null) {
            List<ObjectId> accessRoles = new LinkedList<>();
            for (JsonElement objectId : arr) {
                accessRoles.add(new ObjectId(objectId.getAsString()));
            }
            this.accessRoles = accessRoles;
        }
        this.shared = cortexParser.parse(jsonObject, "shared", Boolean.class);

        // This runs last, because it needs object and subclassType resolved from this same JSON.
        this.configureProperties(jsonObject, cortexParser);


    }


    public void updateWithObjectInstance(@NonNull BaseInstance instance) {

        // Null fields on the other instance keep this instance's values. ETag, subclassType and
        // accessRoles are never copied, and maps and lists are shared by reference with the other
        // instance.
        this.Id = instance.Id == null ? this.Id : instance.Id;
        this.object = instance.object == null ? this.object : instance.object;
        this.creator = instance.creator == null ? this.creator : instance.creator;
        this.updated = instance.updated == null ? this.updated : instance.updated;
        this.access = instance.access == null ? this.access : instance.access;
        this.shared = instance.shared == null ? this.shared : instance.shared;
        this.created = instance.created == null ? this.created : instance.created;
        this.baseProperties = instance.baseProperties == null ? this.baseProperties : instance.baseProperties;
        this.customProperties = instance.customProperties == null ? this.customProperties : instance.customProperties;
        this.connections = instance.connections == null ? this.connections : instance.connections;
    }


    /**
     * @param propertyPath an '.' separated path to the property (eg - <term>c_profile.c_name</term>).
     * @return a value for the property at the specified path or nil if it does not exist (or is nil) on the instance.
     */
    @Nullable
    public Object valueForPropertyAtPath(@NonNull String propertyPath) {
        // The limit of -1 keeps empty segments. For example, "c_a..c_b" becomes {"c_a","","c_b"},
        // and "c_a." becomes {"c_a",""}. An empty segment matches no property, so the result is
        // null.
        String[] strings = propertyPath.split("\\.", -1);

        if (strings == null) {
            return null;
        }

        List<String> paths = Arrays.asList(strings);

        return valueForPropertyAtPathComponents(paths);
    }


    /**
     * @param path a list of string values specifying a path to the property (eg - {"c_profile","c_name"} will search keypath "c_profile.c_name").
     * @return a value for the property represented by the path, and if the property (or any of the keypath objects) are nil, a nil value is returned.
     */
    public Object valueForPropertyAtPathComponents(@NonNull List<String> path) {
        if (path.size() == 0) {
            return null;
        }

        if (path.size() == 1) {
            return valueForPropertyWithName(path.get(0));
        }

        // Every segment but the last must name a Document property. Any other type, or an empty
        // document, stops the walk with null.
        Map<String, PropertyInstance> documentValue = documentValueWithPropertyName(path.get(0));
        if (documentValue == null || documentValue.size() == 0) {
            return null;
        }


        return getValueFromDocumentAtSubPath(documentValue, path.subList(1, path.size()));
    }


    /**
     * Convenience method to get a property value given the property's name.
     *
     * @param propertyName the name of the property to obtain the value.
     * @return An Object of the property value or nil is no value has been specified.
     */
    public Object valueForPropertyWithName(@NonNull String propertyName) {
        // Both maps must have been built. Because of the "c_" split, a name is found in at most
        // one of them.
        PropertyInstance p = baseProperties.get(propertyName);
        if (p == null) {
            p = customProperties.get(propertyName);
        }
        if (p == null) {
            return null;
        } else {
            return p.getValue();
        }
    }

    /**
     * Same as the deprecated overload, but it parses with the given parser instead of the stored
     * one.
     */
    public Date dateValueWithPropertyName(@NonNull String propertyName, @NonNull CortexParser parser) {
        PropertyType pt = typeForPropertyWithName(propertyName);
        if (pt != PropertyType.Date) {
            return null;
        }
        Object value = valueForPropertyWithName(propertyName);

        if (value != null) {
            if (value instanceof Date) {
                return (Date) value;
            }
            PropertyDefinition pd = object.propertyWithName(propertyName, subclassType);

            DateParseFormat format = pd.getDateOnly() ? DateParseFormat.YYYY_MM_DD : DateParseFormat.Long;
            try {
                return parser.dateFromString((String) value, format);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Configures a PropertyInstance based on a PropertyDefinition and a JSON object describing an instance's properties.
     * <p>
     * This method splits base and custom property instances into their respective dictionaries for faster access.
     *
     * @param jsonObject JSON object describing the properties an instance.
     */
    public void configureProperties(JsonObject jsonObject, @NonNull CortexParser cortexParser) {
        if (object == null) {
            return;
        }

        baseProperties = new HashMap<>();
        customProperties = new HashMap<>();

        Set<Map.Entry<String, JsonElement>> entrySet = jsonObject.entrySet();

        for (Map.Entry<String, JsonElement> e : entrySet) {
            String key = e.getKey();
            JsonElement value = e.getValue();
            PropertyDefinition pd = object.propertyWithName(key, subclassType);

            if (pd == null) {
                continue;
            }

            if (pd.isArray()) {
                if (value instanceof JsonObject) {
                    value = ((JsonObject) value).get("data");
                } else if (value instanceof JsonArray) {
                }
            }

            PropertyInstance pi = cortexParser.instantiatePropertyInstance(pd, value);

            if (pi != null) {
                if (Boolean.valueOf(key.startsWith("c_"))) {
                    customProperties.put(key, pi);
                } else {
                    baseProperties.put(key, pi);
                }
            }

        }

    }


}
