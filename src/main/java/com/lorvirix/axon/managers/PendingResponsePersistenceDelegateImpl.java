/*
 * Stores each pending response as one encrypted JSON file and reads such files back.
 * constructJsonFrom maps the fields to the key constants, Base64-encodes the file bytes and
 * serializes each upload record. persist encrypts that text through a Conceal cipher stream tied
 * to a fixed entity name, and loadPendingResponseFrom decrypts a file and rebuilds the response
 * with constructPendingResponseFrom. The crypto object is built in the constructor over a keychain
 * backed by shared preferences, so a file can be read back only with the same stored key and
 * entity name. loadPersisted runs the reader on every plain file in a directory and drops any file
 * it cannot read.
 */
package com.lorvirix.axon.managers;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.android.crypto.keychain.AndroidConceal;
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvirix.axon.utils.AxonAssert;
import com.lorvirix.cortex.model.contextobjects.FileUpload;
import com.lorvirix.cortex.model.primitives.ObjectId;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public class PendingResponsePersistenceDelegateImpl implements PendingResponsePersistenceDelegate {

    /**
     * The same entity name is given to both encryption and decryption; changing it makes files
     * that already exist undecryptable.
     */
    public static final String CIPHER_ENTITY = "PendingResponseCipherEntity";
    /**
     * These values are the JSON field names inside stored files; renaming one makes older files
     * lose that field on load, where it falls back to its default.
     */
    public static final String keyTaskId = "taskId";
    public static final String keyUploadPhase = "uploadPhase";
    public static final String keyTaskUUID = "taskUUID";
    public static final String keyTaskResponseId = "taskResponseId";
    public static final String keyTaskContent = "taskContent";
    public static final String keyTaskCompletion = "taskCompletion";
    public static final String keyTaskFilesUploads = "taskUploads";
    public static final String keyTaskFiles = "taskFiles";
    @NonNull
    public Crypto crypto;

    public PendingResponsePersistenceDelegateImpl(@NonNull Context context) {
        // A 256-bit key configuration whose key is kept in the app's shared preferences.
        SharedPrefsBackedKeyChain keyChain = new SharedPrefsBackedKeyChain(context, CryptoConfig.KEY_256);
        this.crypto = AndroidConceal.get().createDefaultCrypto(keyChain);
    }

    @NonNull
    private JsonObject constructJsonFrom(@NonNull PendingResponse pendingResponse) {
        AxonAssert.existsOrThrow(pendingResponse, "You cannot serialize a Null Pending Response.");

        JsonObject jsonPendingResponse = new JsonObject();
        JsonObject jsonFiles = new JsonObject();
        JsonArray jsonUploads = new JsonArray();

        // Optional ids and the phase are left out when null, and the reader then treats them as
        // missing.
        if (pendingResponse.getTaskResponseId() != null) {
            jsonPendingResponse.addProperty(keyTaskResponseId, pendingResponse.getTaskResponseId().stringRepresentation());
        }

        if (pendingResponse.getTaskUUID() != null) {
            jsonPendingResponse.addProperty(keyTaskUUID, pendingResponse.getTaskUUID().toString());
        }

        if (pendingResponse.getUploadPhase() != null) {
            jsonPendingResponse.addProperty(keyUploadPhase, pendingResponse.getUploadPhase().toString());
        }

        if (pendingResponse.getTaskId() != null) {
            jsonPendingResponse.addProperty(keyTaskId, pendingResponse.getTaskId().stringRepresentation());
        }

        // Content that is null or an empty object is left out, so it loads back as null rather
        // than as an empty object.
        if (pendingResponse.getContent() != null && pendingResponse.getContent().entrySet().size() > 0) {
            jsonPendingResponse.add(keyTaskContent, pendingResponse.getContent());
        }


        // The files object is always written, even when empty; each value is Base64 text made with
        // the DEFAULT flag, which the reader decodes with the same flag.
        if (pendingResponse.getFiles() != null && pendingResponse.getFiles().entrySet().size() > 0) {
            for (Map.Entry<String, byte[]> item : pendingResponse.getFiles().entrySet()) {
                jsonFiles.addProperty(item.getKey(), Base64.encodeToString(item.getValue(), Base64.DEFAULT));
            }
        }
        jsonPendingResponse.add(keyTaskFiles, jsonFiles);

        if (pendingResponse.getFileUploads() != null && pendingResponse.getFileUploads().size() > 0) {
            for (FileUpload item : pendingResponse.getFileUploads()) {
                jsonUploads.add(item.serialize());
            }
        }
        jsonPendingResponse.add(keyTaskFilesUploads, jsonUploads);
        // The completion flag is always written, so on load it is false only when it was false or
        // the field is missing.
        jsonPendingResponse.addProperty(keyTaskCompletion, pendingResponse.getTaskCompletionSucceeded());
        return jsonPendingResponse;
    }

    @NonNull
    private PendingResponse constructPendingResponseFrom(@NonNull JsonObject jsonPendingResponse) {

        JsonElement pendingResponseTaskUUID = jsonPendingResponse.get(keyTaskUUID);
        // A malformed value makes UUID.fromString throw IllegalArgumentException.
        UUID taskUUID = (pendingResponseTaskUUID != null)
                ? UUID.fromString(pendingResponseTaskUUID.getAsString())
                : null;

        JsonElement pendingReponseTaskID = jsonPendingResponse.get(keyTaskId);
        String taskId = (pendingReponseTaskID != null)
                ? pendingReponseTaskID.getAsString()
                : null;

        JsonElement pendingResponseUploadPhase = jsonPendingResponse.get(keyUploadPhase);
        // A missing phase defaults to ResponseCreation; a name that matches no constant makes
        // valueOf throw IllegalArgumentException.
        PendingResponse.UploadPhase uploadPhase = (pendingResponseUploadPhase != null)
                ? PendingResponse.UploadPhase.valueOf(pendingResponseUploadPhase.getAsString())
                : PendingResponse.UploadPhase.ResponseCreation;

        JsonElement pendingResponseTaskResponseId = jsonPendingResponse.get(keyTaskResponseId);
        String taskResponseId = (pendingResponseTaskResponseId != null)
                ? pendingResponseTaskResponseId.getAsString()
                : null;

        JsonElement pendingResponseTaskConent = jsonPendingResponse.get(keyTaskContent);
        JsonObject content = (pendingResponseTaskConent != null)
                ? pendingResponseTaskConent.getAsJsonObject()
                : null;

        JsonElement pendingResponseTaskCompletion = jsonPendingResponse.get(keyTaskCompletion);
        // A missing field reads as false.
        boolean taskCompletionSucceeded = (pendingResponseTaskCompletion != null) && pendingResponseTaskCompletion.getAsBoolean();

        JsonElement pendingResponseTaskFileEntities = jsonPendingResponse.get(keyTaskFiles);
        // A missing files field becomes an empty object, so the response loads with no files.
        JsonObject filesEntities = (pendingResponseTaskFileEntities != null)
                ? pendingResponseTaskFileEntities.getAsJsonObject()
                : new JsonObject();
        Map<String, byte[]> taskFiles = new HashMap<>();
        if (filesEntities != null) {
            for (Map.Entry<String, JsonElement> item : filesEntities.entrySet()) {
                byte[] fileBytes = Base64.decode(item.getValue().getAsString(), Base64.DEFAULT);
                taskFiles.put(item.getKey(), fileBytes);
            }

        }

        JsonElement pendingResponseTaskUploads = jsonPendingResponse.get(keyTaskFilesUploads);
        JsonArray uploadsList = (pendingResponseTaskUploads != null)
                ? pendingResponseTaskUploads.getAsJsonArray()
                : new JsonArray();
        List<FileUpload> taskUploads = new ArrayList<>();
        for (JsonElement item : uploadsList) {
            taskUploads.add(FileUpload.deserializedFileUpload(item.getAsJsonObject()));
        }

        // Null is passed for the file-path map, so the constructor reads and deletes nothing on
        // disk; setFiles then installs the decoded bytes and rebuilds the total with every file's
        // progress at zero.
        PendingResponse response = new PendingResponse(
                uploadPhase,
                taskUUID,
                new ObjectId(taskId),
                taskResponseId != null ? new ObjectId(taskResponseId) : null,
                content,
                null,
                taskUploads,
                taskCompletionSucceeded);

        response.setFiles(taskFiles);

        return response;
    }

    @Nullable
    private PendingResponse loadPendingResponseFrom(@NonNull String filePath) {
        FileInputStream pendingResponseFileData = null;
        JsonElement pendingResponseJson;
        JsonParser parser = new JsonParser();
        try {
            pendingResponseFileData = new FileInputStream(filePath);
            // Decrypts as it reads; the whole plaintext is collected in memory in 1 KB chunks
            // before it is parsed.
            InputStream decryptedIn = crypto.getCipherInputStream(pendingResponseFileData, Entity.create(CIPHER_ENTITY));
            int read;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while ((read = decryptedIn.read(buffer)) != -1) {
                data.write(buffer, 0, read);
            }
            decryptedIn.close();
            // Decoded with the platform default charset, as persist encoded it with getBytes(), so
            // the two match on the same device.
            pendingResponseJson = parser.parse(new String(data.toByteArray()));
            return constructPendingResponseFrom(pendingResponseJson.getAsJsonObject());
        } catch (IOException | KeyChainException | CryptoInitializationException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (pendingResponseFileData != null) {
                try {
                    pendingResponseFileData.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public boolean delete(@NonNull PendingResponse pendingResponse, @NonNull String filePath) {
        File fileToDelete = new File(filePath);
        // Returns true when the file is already absent, so deleting twice still counts as success.
        return !fileToDelete.exists() || fileToDelete.delete();
    }

    @NonNull
    @Override
    public List<PendingResponse> loadPersisted(@NonNull String appOutputDirectoryPath) {
        List<PendingResponse> pendingResponses = new ArrayList<>();
        PendingResponse pendingResponse;
        String fileAbsolutePath;
        File directory = new File(appOutputDirectoryPath);
        // listFiles gives null when the path is not a readable directory, which yields an empty
        // list; the order of the files is not defined.
        File[] files = directory.listFiles();
        if (files == null) {
            return pendingResponses;
        }
        for (File file : files) {
            if (!file.isDirectory()) {
                // Subdirectories are skipped, and each path is rebuilt with makePathFrom from the
                // directory string and the file name.
                fileAbsolutePath = PendingResponseUtils.makePathFrom(appOutputDirectoryPath, file.getName());
                pendingResponse = loadPendingResponseFrom(fileAbsolutePath);
                if (pendingResponse != null) {
                    pendingResponses.add(pendingResponse);
                }
            }
        }
        return pendingResponses;
    }

    @Override
    public boolean persist(@NotNull PendingResponse pendingResponse, @NotNull String filePath) {
        FileOutputStream pendingResponseOutputFile = null;
        // The JSON is built before the file is opened, so the output file is not created or
        // truncated if building it fails.
        JsonElement newPendingReponseJson = constructJsonFrom(pendingResponse);
        try {
            // Opening the stream truncates any existing file, so a successful write replaces the
            // whole earlier content.
            pendingResponseOutputFile = new FileOutputStream(filePath);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(pendingResponseOutputFile);
            OutputStream outputStream = crypto.getCipherOutputStream(bufferedOutputStream, Entity.create(CIPHER_ENTITY));
            outputStream.write(newPendingReponseJson.toString().getBytes());
            // Closing the cipher stream writes the remaining encrypted output and closes the
            // buffered and file streams beneath it; the finally block closes the file stream again
            // for the failure path.
            outputStream.close();
        } catch (KeyChainException | IOException | CryptoInitializationException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (pendingResponseOutputFile != null) {
                try {
                    pendingResponseOutputFile.close();
                } catch (IOException ignored) {
                }
            }
        }
        return true;
    }
}
