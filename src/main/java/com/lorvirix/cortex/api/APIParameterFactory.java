package com.lorvirix.cortex.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorvirix.cortex.model.primitives.ObjectId;

import java.util.HashMap;
import java.util.List;

/**
 * Static builders for APIParameters. List-style builders store string values as a JSON array under
 * one key. Where, sort and pipeline builders store a JSON value under a key that may be dotted.
 * parametersWithParameters skips null entries, so builders that can return null can be passed
 * straight to it.
 */
public class APIParameterFactory {

    /**
     * @return APIParemeter with the given ObjectId.
    */
    @Deprecated
    public static APIParameters parametersWithStartingAfter(@NonNull ObjectId startingAfterObjectId) {
        APIParameters parameters = new APIParameters();
        MultiMap startingAfterParameter = new MultiMap();
        startingAfterParameter.put("startingAfter", startingAfterObjectId.stringRepresentation());
        parameters.addParameters(startingAfterParameter);
        return parameters;
    }

    /**
     * @return APIParemeter with the given skip value, or null if it is negative.
     *
     * @param skip number of elements to skip
    */
    public static APIParameters parametersWithSkip(Integer skip) {
        if(skip >= 0) {
            APIParameters parameters = new APIParameters();
            MultiMap skipparam = new MultiMap();
            skipparam.put("skip", skip.toString());
            parameters.addParameters(skipparam);
            return parameters;
        }
        return null;
    }

    /**
     * @return APIParemeter with the given limit, or null if it is not positive.
     */
    public static APIParameters parametersWithLimitResultsTo(int limit) {
        if (limit > 0) {
            APIParameters parameters = new APIParameters();
            MultiMap limitMap = new MultiMap();
            // Example: limit 25 gives {"limit":["25"]}.
            limitMap.put("limit", Integer.valueOf(limit).toString());
            parameters.addParameters(limitMap);
            return parameters;

        }
        return null;
    }

    /**
     * @return APIParemeter with the list of objects.
     */
    @Deprecated
    public static APIParameters parametersWithObjects(String... objects) {
        if (objects != null && objects.length > 0) {
            APIParameters parameters = new APIParameters();
            MultiMap objectsMap = new MultiMap();
            for (String item : objects) {
                // Every item goes under the same key, so three items become one three-element
                // array.
                objectsMap.put("objects", item);
            }
            parameters.addParameters(objectsMap);
            return parameters;
        }
        return null;
    }

    /**
     * @return APIParemeter with the list of paths to expand by using the params version instead
     * of using an array of params.
     * @param path - A common path prefix for all objects.
     * @param objects - List of objects, each prefixed with 'path' when it is given.
     */
    public static APIParameters parametersWithExpandPaths (String path, String... objects) {
        if (objects != null && objects.length > 0) {
            APIParameters parameters = new APIParameters();
            MultiMap expandMap = new MultiMap();
            for (String item : objects) {
                // Example: path "c_study" and item "c_tasks" give "c_study.c_tasks". A null or
                // empty path leaves the item unchanged.
                if (path != null && path.length() > 0) {
                    item = path + "." + item;
                }
                expandMap.put("expand", item);
            }
            parameters.addParameters(expandMap);
            return parameters;
        }
        return null;
    }

    /**
     * @return APIParemeter with the list of paths to include by using the params version instead
     * of using an array of params.
     * @param path - A common path prefix for all objects.
     * @param objects - List of objects, each prefixed with 'path' when it is given.
     */
    public static APIParameters parametersWithIncludePaths (String path, String... objects) {
        if (objects != null && objects.length > 0) {
            APIParameters parameters = new APIParameters();
            MultiMap includeMap = new MultiMap();
            for (String item : objects) {
                if (path != null && path.length() > 0) {
                    item = path + "." + item;
                }
                includeMap.put("include", item);
            }
            parameters.addParameters(includeMap);
            return parameters;
        }
        return null;
    }

    /**
     * @return APIParemeter with the list of paths to limit by using the params version instead
     * of using an array of params.
     * @param path - A common path prefix for all objects.
     * @param objects - List of objects, each prefixed with 'path' when it is given.
     */
    public static APIParameters parametersWithLimitPaths (String path, String... objects) {
        if (objects != null && objects.length > 0) {
            APIParameters parameters = new APIParameters();
            MultiMap pathsMap = new MultiMap();
            for (String item : objects) {
                if (path != null && path.length() > 0) {
                    item = path + "." + item;
                }
                pathsMap.put("paths", item);
            }
            parameters.addParameters(pathsMap);
            return parameters;
        }
        return null;
    }

    /**
     * @return APIParemeter with the given sort.
     * @param path - A custom path to append to the front of this expression
     */
    public static APIParameters parametersWithSort(JsonObject sort, String path) {
        // Example: path "c_tasks" gives the key "c_tasks.sort"; a null path gives "sort".
        String sortPath = completePathFrom("sort", path);

        if (sort != null) {
            // The sort object is stored whole under the key, not flattened into strings.
            return parametersWithCustomParameters(sortPath, sort);
        }
        return null;
    }

    /**
     * @return APIParemeter with the given where map.
     * @param path - A custom path to append to the front of this expression
     */
    public static APIParameters parametersWithWhere(JsonObject where, String path) {
        if (where != null) {
            return parametersWithCustomParameters(completePathFrom("where", path), where);
        }
        return null;
    }

    /**
     * @return APIParemeter with the given pipeline where map.
     * @param path - A custom path to append to the front of this expression
     */
    public static APIParameters parametersWithPipeline(@NonNull JsonArray arguments, @Nullable String path){
        String key = completePathFrom("pipeline", path);

        JsonObject jsonObject = new JsonObject();
        // With a null path the key is exactly "pipeline", which getParametersAsMultiMap sends as a
        // single JSON string. A prefixed key such as "c_tasks.pipeline" is instead split into one
        // value per element.
        jsonObject.add(key, arguments);

        return parametersWithCustomParameters(jsonObject);
    }

    /**
     * @return APIParemeter with the given operation
     * @param operation - operator applied to the value
     * @param limitTo - A custom path to append to the front of this expression
     */
    public static APIParameters whereParametersWithOperator(@NonNull String operation, @NonNull String path, @NonNull JsonElement value, @Nullable String limitTo) {
        // Example: ("$gt", "c_age", 18, null) gives {"where":{"c_age":{"$gt":18}}}.
        JsonObject root = new JsonObject();

        JsonObject expression = new JsonObject();
        expression.add(operation, value);

        root.add(path, expression);

        return parametersWithWhere(root, limitTo);
    }

    /**
     * @return APIParemeter creating an AND condition with all the list elements.
     * @param conditions - list of conditions to be appended to '$and'
     * @param limitTo - A custom path to append to the front of this expression
     */
    public static APIParameters parametersWithAndCondition(@NonNull JsonArray conditions, @Nullable String limitTo) {
        JsonObject root = new JsonObject();
        // The conditions array sits under "$and" inside the where object, so each element must
        // itself be a condition object.
        root.add("$and", conditions);

        return parametersWithWhere(root, limitTo);
    }

    /**
     * @return APIParemeter creating an OR condition with all the list elements.
     * @param conditions - list of conditions to be appended to '$or'
     * @param limitTo - A custom path to append to the front of this expression
     */
    public static APIParameters parametersWithOrCondition(@NonNull JsonArray conditions, @Nullable String limitTo) {
        JsonObject root = new JsonObject();
        root.add("$or", conditions);

        return parametersWithWhere(root, limitTo);
    }

    /**
     * @return APIParemeter with the '$gt' filter applied on the given path, with given value
     * @param path - path to the property to be compared
     * @param value -  value that serves as a basis for comparison
     * @param limitTo - A custom path to append to the front of this expression
     */
    public static APIParameters parametersWithValueGraterThan(@NonNull String path, @NonNull Object value, @Nullable String limitTo) {
        // Gson serialises the value by its runtime type, so numbers stay JSON numbers and strings
        // stay JSON strings.
        return whereParametersWithOperator("$gt", path, new Gson().toJsonTree(value), limitTo);
    }

    /**
     * @return APIParemeter with the '$gte' filter applied on the given path, with given value
     * @param path - path to the property to be compared
     * @param value -  value that serves as a basis for comparison
     * @param limitTo - A custom path to append to the front of this expression
     */
    public static APIParameters parametersWithValueGraterThanOrEqual(@NonNull String path, @NonNull Object value, @Nullable String limitTo) {
        return whereParametersWithOperator("$gte", path, new Gson().toJsonTree(value), limitTo);
    }

    /**
     * @return APIParemeter with the '$lt' filter applied on the given path, with given value
     * @param path - path to the property to be compared
     * @param value -  value that serves as a basis for comparison
     * @param limitTo - A custom path to append to the front of this expression
     */
    public static APIParameters parametersWithValueLessThan(@NonNull String path, @NonNull Object value, @Nullable String limitTo) {
        return whereParametersWithOperator("$lt", path, new Gson().toJsonTree(value), limitTo);
    }

    /**
     * @return APIParemeter with the '$lte' filter applied on the given path, with given value
     * @param path - path to the property to be compared
     * @param value -  value that serves as a basis for comparison
     * @param limitTo - A custom path to append to the front of this expression
     */
    public static APIParameters parametersWithValueLessThanOrEqual(@NonNull String path, @NonNull Object value, @Nullable String limitTo) {
        return whereParametersWithOperator("$lte", path, new Gson().toJsonTree(value), limitTo);
    }

    /**
     * @return APIParemeter to filter the data based on the elements of an array
     * @param path - path to the property to be compared
     * @param mongoQuery -  query to match the values of the array
     * @param limitTo - A custom path to append to the front of this expression
     */
    public static APIParameters parametersWithElementMatches(@NonNull String path, @NonNull HashMap mongoQuery, @Nullable String limitTo) {
        // Gson turns the map into a JSON object, which becomes the $elemMatch operand.
        return whereParametersWithOperator("$elemMatch", path, new Gson().toJsonTree(mongoQuery), limitTo);
    }

    /**
     * @return APIParemeter to filter the data based on the number of elements of an array
     * @param path - path to the property to be compared
     * @param size -  size to check to
     * @param limitTo - A custom path to append to the front of this expression
     */
    public static APIParameters parametersWithSizeMatches(@NonNull String path, @NonNull Number size, @Nullable String limitTo) {
        return whereParametersWithOperator("$size", path, new Gson().toJsonTree(size), limitTo);
    }

    /**
     * @return APIParemeter filter the data to match only the documents that contain at least the values provided by the 'values' parameter
     * @param path - path to the property to be compared
     * @param values -  values to check
     * @param limitTo - A custom path to append to the front of this expression
     */
    public static APIParameters parametersWithContainsAllValues(@NonNull String path, @NonNull List<String> values, @Nullable String limitTo) {
        // The raw List type means each element is serialised by its runtime type.
        return whereParametersWithOperator("$all", path, new Gson().toJsonTree(values, List.class), limitTo);
    }

    /**
     * @return APIParemeter with the '$in' filter applied on the given path, with given values.
     * Note: Given values are always casted to string type.
     * @param path - path to the property to be compared
     * @param values -  list of values to use as work list
     * @param limitTo - A custom path to append to the front of this expression
     */
    public static APIParameters parametersWithValueIn(@NonNull String path, @NonNull List<String> values, @Nullable String limitTo) {
        return whereParametersWithOperator("$in", path, new Gson().toJsonTree(values, List.class), limitTo);
    }

    /**
     * @return APIParemeter with the '$regex' filter applied on the given path, with given value
     * @param path - path to the property to be compared
     * @param regexValue -  value that serves as a basis for comparison
     * @param limitTo - A custom path to append to the front of this expression
     */
    public static APIParameters parametersWithValueMatchesRegex(@NonNull String path, @NonNull String regexValue, @Nullable String limitTo) {
        return whereParametersWithOperator("$regex", path, new Gson().toJsonTree(regexValue), limitTo);
    }

    /**
     * @return APIParemeter which contains the list of parameters from the array combined on a single APIParameters object.
     */
    @NonNull
    public static APIParameters parametersWithParameters(APIParameters... parameters) {
        // Never returns null; with no usable entries the result is empty. Entries are merged in
        // order, so a key repeated across entries is merged or rejected by
        // APIParameters.addParameter.
        APIParameters resultParameters = new APIParameters();
        if (parameters != null) {
            for (APIParameters entry : parameters) {
                if (entry != null) {
                    resultParameters.addParameters(entry);
                }
            }
        }
        return resultParameters;
    }

    /**
     * @return APIParemeter which contains the given parameters.
     */
    public static APIParameters parametersWithCustomParameters(String key, String... objects) {
        // An empty objects array still returns a non-null, empty APIParameters; other list
        // builders return null for that case.
        if (key != null && objects != null) {
            APIParameters parameters = new APIParameters();
            MultiMap objectsMap = new MultiMap();
            for (String item : objects) {
                objectsMap.put(key, item);
            }
            parameters.addParameters(objectsMap);
            return parameters;
        }
        return null;
    }

    public static APIParameters parametersWithCustomParameters(String key, JsonObject objects) {
        if (objects != null) {
            APIParameters parameters = new APIParameters();
            parameters.jsonParameters.add(key, objects);
            return parameters;
        }
        return null;
    }

    public static APIParameters parametersWithNotificationType(ObjectId notificationTypeId) {
        if (notificationTypeId != null) {
            APIParameters parameters = new APIParameters();
            MultiMap typeId = new MultiMap();
            typeId.put("type", notificationTypeId.stringRepresentation());
            parameters.addParameters(typeId);
            return parameters;
        }
        return null;
    }

    @NonNull
    public static APIParameters parametersWithCustomParameters(@NonNull JsonObject jsonParameters) {
        // The given object becomes the parameter root itself, so its top-level keys are the
        // parameter names.
        return new APIParameters(jsonParameters);
    }

    /**
     * Only null is checked, so an empty path gives ".where" rather than "where". Example:
     * ("where", "c_tasks") gives "c_tasks.where".
     */
    public static String completePathFrom(@NonNull String basePath, String path) {
        if (path != null) {
            path = path + "." + basePath;
        } else {
            path = basePath;
        }
        return path;
    }
}
