/*
 * Holds the instructions for uploading one file to a property (URL, method, key, form fields and
 * size limit), parsed from a JSON attribute object through CortexParser. The constructor stores
 * the property path and fills the rest through updateUpload. refreshUpload sends a PUT to the path
 * plus "refresh" and reuses updateUpload to overwrite this same instance in place. serialize
 * writes the values back under the same JSON keys, and equality and hash depend only on the form
 * fields.
 */
package com.lorvirix.cortex.model.contextobjects;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;
import com.lorvirix.cortex.api.APIClient;
import com.lorvirix.cortex.callbacks.BooleanCallback;
import com.lorvirix.cortex.callbacks.ObjectFaultCallback;
import com.lorvirix.cortex.model.Fault;
import com.lorvirix.cortex.model.FileState;
import com.squareup.okhttp.Response;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import static org.koin.java.KoinJavaComponent.get;

public class FileUpload implements Serializable {

  @SerializedName("name")
  public String name;

  @SerializedName("uploadUrl")
  public String uploadUrl;

  @SerializedName("filename")
  public String fileName;

  @SerializedName("uploadKey")
  public String uploadKey;

  @SerializedName("uploadMethod")
  public String uploadMethod;

  @SerializedName("state")
  public FileState state;

  @SerializedName("maxFileSize")
  public Long maxFileSize;

  @SerializedName("fields")
  public List<Map<String, String>> fields;

  public String filePropertyPath;

  /**
   * Reads the property path from the "path" key of the same object that supplies the upload
   * values.
   */
  static public FileUpload deserializedFileUpload(@NonNull JsonObject attributes) {
    CortexParser parser = get(CortexParser.class);
    String filePropertyPath = parser.parse(attributes, "path", String.class);
    return new FileUpload(attributes, filePropertyPath);
  }

  public FileUpload(JsonObject data, String filePropertyPath) {
    this.filePropertyPath = filePropertyPath;
    updateUpload(data);
  }

  /**
   * Every scalar field is overwritten, even with null. fields is replaced only when the JSON
   * carries a non-empty "fields" array, so an absent or empty array keeps the previous list.
   */
  private void updateUpload(JsonObject attributes) {
    CortexParser parser = get(CortexParser.class);
    this.name = parser.parse(attributes, "name", String.class);
    this.uploadUrl = parser.parse(attributes, "uploadUrl", String.class);
    this.fileName = parser.parse(attributes, "filename", String.class);
    this.uploadKey = parser.parse(attributes, "uploadKey", String.class);
    this.uploadMethod = parser.parse(attributes, "uploadMethod", String.class);
    this.state = parser.parse(attributes, "state", FileState.class);
    this.maxFileSize = parser.parse(attributes, "maxFileSize", Long.class);
    JsonArray fieldsJson = attributes.getAsJsonArray("fields");
    if (fieldsJson == null || fieldsJson.size() == 0) {
      // noop
    } else {
      List<Map<String, String>> newFields = new LinkedList<>();
      for (JsonElement element : fieldsJson) {
        JsonObject fieldJson = element.getAsJsonObject();
        if (fieldJson != null) {
          Map<String, String> map = new HashMap<>();
          for (Map.Entry<String, JsonElement> entry : fieldJson.entrySet()) {
            // Values are read with getAsString, so a field value that is a nested JSON object
            // throws instead of being stored.
            map.put(entry.getKey(), entry.getValue().getAsString());
          }
          newFields.add(map);
        }
      }
      this.fields = newFields;
    }
  }

  @Override
  public boolean equals(Object other) {
    if (other == null) {
      return false;
    }
    if (!(other instanceof FileUpload)) {
      return false;
    }
    FileUpload otherUpload = (FileUpload) other;
    // Two uploads are equal when their field lists are equal, whatever their URL, key or state;
    // hashCode follows the same rule.
    return this.fields.equals(otherUpload.fields);
  }

  public List<Map<String, String>> getFields() {
    if (fields == null) {
      return null;
    } else {
      return Collections.unmodifiableList(this.fields);
    }
  }

  public String getFileName() {
    return fileName;
  }

  public Long getMaxFileSize() {
    return maxFileSize;
  }

  public String getName() {
    return name;
  }

  public FileState getState() {
    return state;
  }

  public String getUploadKey() {
    return uploadKey;
  }

  public String getUploadMethod() {
    return uploadMethod;
  }

  public String getUploadUrl() {
    return uploadUrl;
  }

  @Override
  public int hashCode() {
    return fields.hashCode();
  }

  /**
   * Returns the "value" of the first form field whose "key" equals "content-type" ignoring case.
   * For example, {key: "Content-Type", value: "image/png"} gives "image/png", and no match gives
   * null.
   */
  public String mimeType() {
    for (Map<String,String> field : fields) {
      if (field.get("key").toLowerCase().equalsIgnoreCase("content-type")) {
        return field.get("value");
      }
    }
    return null;
  }

  public void refreshUpload(final @NonNull BooleanCallback callback) {
    if (filePropertyPath == null || filePropertyPath.length() == 0) {
      callback.call(false);
    } else {
      // The literal "refresh" is appended directly to the stored path, so "/a/image/" would become
      // "/a/image/refresh".
      String path = filePropertyPath + "refresh";
      JsonArray parameters = new JsonArray();
      JsonParser jsonParser = get(JsonParser.class);
      // The name is added to the body array as a string, or as JSON null when absent.
      parameters.add(getName() == null ? JsonNull.INSTANCE : new JsonPrimitive(getName()));
      get(APIClient.class).put(path, null, parameters, new ObjectFaultCallback<Response>() {
        @Override
        public void call(Response data, Fault fault) {
          if (fault != null) {
            callback.call(false);
          } else {
            JsonObject response = get(CortexParser.class).parseOkHttpResponse(data);
            JsonArray dataArray = response != null ? response.get("data").getAsJsonArray() : null;
            JsonObject attributes = null;
            if (dataArray != null) {
              // Only a "data" array with exactly one element counts as success; zero or several
              // elements report false and leave this upload unchanged.
              if (dataArray.size() == 1) {
                attributes = dataArray.get(0).getAsJsonObject();
              }
            }
            if (attributes == null) {
              callback.call(false);
            } else {
              // The new attributes overwrite this instance before true is reported, so the
              // callback can read the refreshed values.
              updateUpload(attributes);
              callback.call(true);
            }
          }
        }
      });
    }
  }

  public JsonObject serialize() {
    JsonObject jsonObject = new JsonObject();
    jsonObject.addProperty("name", getName());
    jsonObject.addProperty("uploadUrl", getUploadUrl());
    jsonObject.addProperty("filename", getFileName());
    jsonObject.addProperty("uploadKey", getUploadKey());
    jsonObject.addProperty("uploadMethod", getUploadMethod());
    // state is written as its numeric value from getNumVal.
    jsonObject.addProperty("state", getState().getNumVal());
    jsonObject.addProperty("maxFileSize", getMaxFileSize());
    JsonArray fieldsArray = new JsonArray();
    for (Map<String, String> field : this.fields) {
      JsonObject fieldObject = new JsonObject();
      for (Map.Entry<String, String> entry : field.entrySet()) {
        fieldObject.addProperty(entry.getKey(), entry.getValue());
      }
      fieldsArray.add(fieldObject);
    }
    jsonObject.add("fields", fieldsArray);
    return jsonObject;
  }
}
