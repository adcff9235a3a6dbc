/*
 * Models one stored file variant of an object property, parsed from a JSON attribute object
 * through CortexParser, and caches its bytes or bitmap on disk under a name built from the path
 * and ETag. Every cache operation goes through getCacheFilename, which computes that name once.
 * getFileData first reconciles any file saved under a placeholder ETag, then reads from the
 * AssetManager cache and downloads through APIClient only on a miss. AssetManager, CortexUtils and
 * APIClient are fetched from Koin on each use rather than held in fields.
 */
package com.lorvirix.cortex.model.contextobjects;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorvirix.cortex.AssetManager;
import com.lorvirix.cortex.api.APIClient;
import com.lorvirix.cortex.callbacks.BooleanCallback;
import com.lorvirix.cortex.callbacks.DataWithSourceOrFaultCallback;
import com.lorvirix.cortex.model.DataSource;
import com.lorvirix.cortex.model.primitives.ObjectId;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import static org.koin.core.qualifier.QualifierKt.named;
import static org.koin.java.KoinJavaComponent.get;

public class Facet implements Serializable {

  public String name;
  public String ETag;
  public String path;
  public String filename;
  public String url;
  public Integer location;
  public FacetState state;
  public String mime;
  public Long size;
  public ObjectId creator;
  public Boolean isPrivate;

  /**
   * Memoized result of getCacheFilename; once set, it is reused even if ETag changes later.
   */
  public String cacheFilename;

  public Facet(JsonObject attributes, @NonNull CortexParser parser) {
    this.ETag = parser.parse(attributes, "ETag", String.class);
    this.path = parser.parse(attributes, "path", String.class);
    this.name = parser.parse(attributes, "name", String.class);
    this.filename = parser.parse(attributes, "filename", String.class);
    this.url = parser.parse(attributes, "url", String.class);
    // An absent state key yields Unknown, while a present key that parses to null leaves state
    // null.
    if (attributes.get("state") != null) {
      Integer i = parser.parse(attributes, "state", Integer.class);
      if (i != null) {
        this.state = FacetState.getValue(i);
      }
    } else {
      this.state = FacetState.Unknown;
    }
    this.location = parser.parse(attributes, "location", Integer.class);
    this.mime = parser.parse(attributes, "mime", String.class);
    this.size = parser.parse(attributes, "size", Long.class);
    this.creator = parser.parse(attributes, "creator", ObjectId.class);
    this.isPrivate = parser.parse(attributes, "private", Boolean.class);
  }

  /**
   * Builds the pattern "(?!new)base.*", which matches names that start with baseFilename but not
   * with newFilename, so older ETag copies of the same path are removed and the current one
   * survives. If either name is null, nothing is deleted.
   */
  private void deleteOldETagFiles(String baseFilename, String newFilename) {
    if (baseFilename == null || newFilename == null) {
      // NOOP
    } else {
      final String fileNamePattern =
          "(?!" + Pattern.quote(newFilename) + ")" + Pattern.quote(baseFilename) + ".*";
      AssetManager assetManager = get(AssetManager.class);
      assetManager.deleteAllFilesMatchingRegularExpression(fileNamePattern);
    }
  }

  private String getCacheFilename() {
    if (cacheFilename == null) {
      CortexUtils utils = get(CortexUtils.class);
      String facetFilename = utils.getPathAsFileName(path);
      // A missing or empty ETag gets the placeholder suffix so the file can be stored before the
      // real ETag is known.
      if (ETag == null || ETag.length() == 0) {
        cacheFilename = facetFilename + "-to-be-determined-";
      } else {

        cacheFilename = facetFilename + "_" + ETag;
      }
    }
    return cacheFilename;
  }

  /**
   * Recovers the path part by dropping the last "_"-separated component: "a_b_9f3c" gives "a_b",
   * whose placeholder name is "a_b-to-be-determined-". moveFile is then called with that
   * placeholder file and the current file, and other ETag copies of "a_b" are deleted. Names that
   * already end with the placeholder are left alone.
   */
  private void updateTemporaryETagInFileInventory(String currentFileName) {
    if (currentFileName.endsWith("-to-be-determined-")) {
      return;
    }
    String[] components = currentFileName.split("_");
    if (components.length == 0) {
      return;
    }
    List<String> splitFilePropertyPathComponents = Arrays.asList(components);
    List<String> propertyPathComponents =
        splitFilePropertyPathComponents
            .subList(0, splitFilePropertyPathComponents.size() - 1);
    String filePropertyPath = "";
    for (int i = 0; i < propertyPathComponents.size(); i++) {
      filePropertyPath += propertyPathComponents.get(i);
      if (i < propertyPathComponents.size() - 1) {
        filePropertyPath += "_";
      }
    }
    String temporaryETag = "-to-be-determined-";
    String temporaryFileName = filePropertyPath + temporaryETag;
    if (!temporaryFileName.equals(currentFileName)) {
      File temporaryFile = new File(temporaryFileName);
      File definitiveFile = new File(currentFileName);
      get(AssetManager.class).moveFile(temporaryFile, definitiveFile);
    }
    deleteOldETagFiles(filePropertyPath, currentFileName);
  }

  public Map<String, Object> apiRepresentation() {
    Gson gson =  get(Gson.class, named("gson"));
    // Serializes the fields with the Koin-provided "gson" instance and reads the tree back as a
    // generic Map, where Gson turns JSON numbers into Double.
    JsonObject attributes = gson.toJsonTree(this, this.getClass()).getAsJsonObject();
    return gson.fromJson(attributes, Map.class);
  }

  /**
   * Null data or a serialization IOException reports false. Otherwise AssetManager reports the
   * save result through the same callback.
   */
  public void cacheData(Object data, final BooleanCallback callback) {
    if (data == null) {
      if (callback != null) {
        callback.call(false);
      }
    } else {
      String cacheFilename = getCacheFilename();
      try {
        AssetManager assetManager = get(AssetManager.class);
        CortexUtils utils = get(CortexUtils.class);
        byte[] bytes = utils.serializeObject(data);
        assetManager.saveData(bytes, cacheFilename, callback);
      } catch (IOException e) {
        e.printStackTrace();
        if (callback != null) {
          callback.call(false);
        }
      }
    }
  }

  public void cacheImage(Bitmap bitmap, Bitmap.CompressFormat format, BooleanCallback callback) {
    if (bitmap == null || format == null) {
      if (callback != null) {
        callback.call(false);
      }
    } else {
      String cacheFilename = getCacheFilename();
      AssetManager assetManager = get(AssetManager.class);
      // Quality 100 is passed for every format; lossless formats such as PNG ignore it.
      assetManager.saveImage(bitmap, format, 100, cacheFilename, callback);
    }
  }

  public ObjectId getCreator() {
    return creator;
  }

  public String getETag() {
    return ETag;
  }

  /**
   * A cache hit returns the bitmap unchanged. On a miss, copies of this path with a hexadecimal
   * ETag suffix are deleted and the image is downloaded into the current cache name. The result is
   * reported with source Remote, or None together with the fault.
   */
  public void getFileData(final DataWithSourceOrFaultCallback<Bitmap> callback) {
    String currentFileName = getCacheFilename();
    updateTemporaryETagInFileInventory(currentFileName);

    get(AssetManager.class).getImageFromFile(currentFileName, (b,s,f)-> {
      if (s == DataSource.Cache) {
        callback.call(b, s, f);
      } else {
        // Not cached: drop stale ETag versions and download the image again
        CortexUtils utils = get(CortexUtils.class);
        String fileNamePattern = utils.getPathAsFileName(this.path) + "_" + "[0-9a-fA-F]+";
        get(AssetManager.class).deleteAllFilesMatchingRegularExpression(fileNamePattern);

        String filePath;
        // Strips one leading slash, so "/files/x" becomes "files/x" before the download.
        if (getPath().startsWith("/")) {
          filePath = getPath().substring(1);
        } else {
          filePath = getPath();
        }

        get(APIClient.class).downloadImage(filePath, currentFileName,(bitmap, fault) -> {
          if (fault != null) {
            callback.call(null, DataSource.None, fault);
          } else if (bitmap != null) {
            callback.call(bitmap, DataSource.Remote, null);
          }
        });
      }
    });
  }

  public String getFilename() {
    return filename;
  }

  /**
   * A fault is always passed with a null bitmap and source None, and a result with neither bitmap
   * nor fault is reported as None.
   */
  public void getImageWithCallback(final DataWithSourceOrFaultCallback<Bitmap> callback) {
    getFileData((b,s,f)-> {
      if (f != null) {
        callback.call(null, DataSource.None, f);
      } else if (b != null) {
        callback.call(b, s, null);
      } else {
        callback.call(null, DataSource.None, null);
      }
    });
  }

  public Integer getLocation() {
    return location;
  }

  public String getMime() {
    return mime;
  }

  public String getName() {
    return name;
  }

  public String getPath() {
    return path;
  }

  public Long getSize() {
    return size != null ? size.longValue() : 0;
  }

  public FacetState getState() {
    return state;
  }

  @Nullable
  public String getUrl() {
    return url;
  }

  /**
   * Checks the cache under the memoized name and computes that name if this is its first use.
   */
  public boolean isCached() {
    AssetManager assetManager = get(AssetManager.class);
    return assetManager.isFileCachedWithFileName(getCacheFilename());
  }

  public Boolean isPrivate() {
    return isPrivate == null ? false : isPrivate;
  }
}
