/*
 * Holds one task response that is waiting to be uploaded: its JSON content, the file bytes to send
 * keyed by API path, the file-upload records, the phase it has reached and its ids. The
 * constructor reads each given file path into memory and deletes the source file, then setFiles
 * totals the byte count and sets every file's progress to zero. setUploadProgressForFile records
 * progress per file and uploadCompletion divides the summed progress by that total. Equality,
 * hashing, logging and the stored file name all come from getFileName, so taskId and taskUUID must
 * be set before any of these are used.
 */
package com.lorvirix.axon.managers;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.lorvirix.axon.utils.AxonUtils;
import com.lorvirix.cortex.model.contextobjects.FileUpload;
import com.lorvirix.cortex.model.primitives.ObjectId;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * A task response waiting to be uploaded, together with its content, file data, file uploads
 * and the upload phase it has reached.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class PendingResponse {

    public static final String PENDING_RESPONSE_TAG = "PENDING_RESPONSE";
    public static final String FILE_NAME_SEPARATOR = "_";
    // A switch on each instance, off by default; log() writes nothing unless it is set to true on
    // that object.
    public boolean LOG_PENDING_RESPONSE = false;
    public JsonObject content;
    public UploadPhase phase;
    public UUID taskUUID;

    // Stays null until setFiles runs, which the constructor does only when it is given a non-null
    // files map; getFile and hasFileUploadWithFileName read this map directly.
    public Map<String, byte[]> files;
    public List<FileUpload> fileUploads;
    public boolean taskCompletionSucceeded;
    public ObjectId taskResponseId;
    public ObjectId taskId;
    // Sum of the file lengths added by setFiles and the denominator of uploadCompletion; it is a
    // float so that the division gives a fraction.
    public float totalBytesToUpload = 0f;
    // Progress per API path, created by setFiles with 0 for each key; each value is whatever a
    // caller last passed to setUploadProgressForFile.
    public Map<String, Float> uploadedBytesByFile;

    public PendingResponse(@NonNull final UploadPhase phase,
                           final UUID taskUUID,
                           final ObjectId taskId,
                           @Nullable final ObjectId taskResponseId,
                           @Nullable final JsonObject content,
                           @Nullable final Map<String, String> files,
                           @Nullable final List<FileUpload> fileUploads,
                           final boolean taskCompletionSucceeded) {
        this.taskUUID = taskUUID;
        this.taskResponseId = taskResponseId;
        this.taskId = taskId;
        this.content = content;
        // A null list is replaced by an empty one so that removeUploadedFile and
        // setFileUploads(null) can work on it without a null check.
        this.fileUploads = (fileUploads == null) ? new ArrayList<>() : fileUploads;
        this.taskCompletionSucceeded = taskCompletionSucceeded;
        this.phase = phase;
        // With no files map, both files and uploadedBytesByFile stay null and the total stays 0.
        if (files != null) {
            this.setFiles(getFilesAsBytes(files));
        }
    }

    @Nullable
    private byte[] fileDataWithFileName(@Nullable String fileName) {
        // A null name gives null straight away and does not look up the map.
        return fileName == null ? null : files.get(fileName);
    }

    /**
     * The Request->Response lifecycle uses an API path based syntax. Because the
     * request create phase takes in a "Dictionary Path->FilePath" structure,
     * we will have to retrieve the bytes for the path later on as packing and unpacking
     * entire Bytes might be cumbersome under Tests and in the Persistence lifecycle.
     * Each source file is deleted once its bytes have been read.
     *
     * @param files a dictionary of APIPath -> FilePath representations
     */
    private Map<String, byte[]> getFilesAsBytes(Map<String, String> files) {
        final Map<String, byte[]> fileBytes = new HashMap<>();
        if (files == null) {
            return fileBytes;
        }
        // For each entry the bytes are read, the source is deleted and the bytes are stored; if
        // reading fails the entry is skipped and its source file is kept, so the result can hold
        // fewer keys than the input.
        for (Map.Entry<String, String> item : files.entrySet()) {
            File originalFile = new File(item.getValue());
            byte[] bytes;
            try {
                bytes = AxonUtils.byteArrayFromFile(originalFile);
            } catch (IOException e) {
                e.printStackTrace();
                continue;
            }
            // Deletion happens only after a successful read; a failed delete is reported through
            // assertDebugModeOrNull, but the bytes are still kept.
            boolean cleanUp = originalFile.delete();
            if (!cleanUp) {
                AxonUtils.assertDebugModeOrNull("Cannot remove the file!!");
            }
            fileBytes.put(item.getKey(), bytes);
        }
        return fileBytes;
    }

    private float getUploadedBytes() {
        synchronized (this) {
            float uploadedBytes = 0f;
            for (float uploadedByteCount : uploadedBytesByFile.values()) {
                uploadedBytes += uploadedByteCount;
            }
            return uploadedBytes;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof PendingResponse)) {
            return false;
        }
        PendingResponse other = (PendingResponse) o;
        // Compares only getFileName, ignoring case, so two instances with the same taskId and
        // taskUUID are equal whatever their content, files or phase.
        return other.getFileName().equalsIgnoreCase(this.getFileName());
    }

    @Override
    public int hashCode() {
        // Lower-cases with Locale.ROOT so the hash agrees with equalsIgnoreCase in equals and does
        // not change with the device locale.
        return getFileName().toLowerCase(Locale.ROOT).hashCode();
    }

    public JsonObject getContent() {
        return content;
    }

    public byte[] getFile(String path) {
        return this.files.get(path);
    }

    /**
     * The file name this pending response will be stored to<br>
     * The pending response file name is a combination of the taskId and the taskUUID
     *
     * @return the filename declared for this pending response
     */
    public String getFileName() {
        // For example, taskId "abc" and a UUID u give "abc_" followed by u's text; both parts must
        // be non-null.
        String archiveTaskId = this.getTaskId().stringRepresentation();
        String archiveUUID = this.getTaskUUID().toString();
        return archiveTaskId + FILE_NAME_SEPARATOR + archiveUUID;
    }

    @Nullable
    public List<FileUpload> getFileUploads() {
        return fileUploads;
    }

    public Map<String, byte[]> getFiles() {
        return files;
    }

    public boolean getTaskCompletionSucceeded() {
        return this.taskCompletionSucceeded;
    }

    public ObjectId getTaskId() {
        return this.taskId;
    }

    public ObjectId getTaskResponseId() {
        return this.taskResponseId;
    }

    public UUID getTaskUUID() {
        return this.taskUUID;
    }

    public UploadPhase getUploadPhase() {
        return this.phase;
    }

    public boolean hasFileUploadWithFileName(@NonNull String fileName) {
        return fileDataWithFileName(fileName) != null;
    }

    public boolean hasPendingFileUploads() {
        // True only when the upload list exists and holds at least one record.
        return (this.getFileUploads() != null) && this.getFileUploads().size() > 0;
    }

    @SuppressWarnings("SameParameterValue")
    public void log(final String message) {
        if (LOG_PENDING_RESPONSE) {
            Log.d(PENDING_RESPONSE_TAG, "Pending Response > " + message + this.toString());
        }
    }

    // The bytes entry is removed by exact key, but the upload record is matched ignoring case; if
    // several records match, the last one is removed, and if none match, removing null leaves the
    // list as it was. Progress in uploadedBytesByFile is left untouched, so the file's progress
    // still counts in uploadCompletion.
    public void removeUploadedFile(@NonNull String fileName) {
        synchronized (this) {
            files.remove(fileName);
            FileUpload fileUploadToRemove = null;
            for (FileUpload file : fileUploads) {
                if (file.getFileName().equalsIgnoreCase(fileName)) {
                    fileUploadToRemove = file;
                }
            }
            fileUploads.remove(fileUploadToRemove);
        }
    }

    public void setContent(JsonObject content) {
        this.content = content;
    }

    /**
     * @param fileUploads the new uploads; passing null clears the current [fileUploads] instead.
     */
    public void setFileUploads(@NonNull List<FileUpload> fileUploads) {
        // Null clears the current list in place, keeping the same list object; a non-null list
        // replaces the reference itself, without a copy.
        synchronized (this) {
            if (fileUploads == null) {
                this.fileUploads.clear();
            } else {
                this.fileUploads = fileUploads;
            }
        }
    }

    // Keeps the given map itself, puts a zero-progress entry in a new progress map for each key,
    // and adds every file's length to totalBytesToUpload.
    public void setFiles(@NonNull Map<String, byte[]> files) {
        this.files = files;
        uploadedBytesByFile = new HashMap<>();
        for (Map.Entry entry : this.files.entrySet()) {
            byte[] file = (byte[]) entry.getValue();
            totalBytesToUpload += file.length;
            uploadedBytesByFile.put((String) entry.getKey(), 0f);
        }
    }

    public void setPhase(UploadPhase phase) {
        this.phase = phase;
    }

    public void setTaskResponseId(ObjectId taskResponseId) {
        this.taskResponseId = taskResponseId;
    }

    public void setUploadProgressForFile(@NonNull String filePath, float progress) {
        synchronized (this) {
            uploadedBytesByFile.put(filePath, progress);
        }
    }

    @Override
    public String toString() {
        // A multi-line summary that log() appends; it reports counts and flags rather than the
        // content or the file bytes.
        return "\n fileName:" + this.getFileName() +
                "\n taskResponse: " + (this.getTaskResponseId() != null ? this.getTaskResponseId().stringRepresentation() : "none yet") +
                "\n taskUUID: " + this.getTaskUUID().toString() +
                "\n taskId: " + (this.getTaskId() != null ? this.getTaskId().stringRepresentation() : "none yet") +
                "\n hasContent: " + (this.content != null ? "true" : "false") +
                "\n Files:" + (this.files != null ? this.files.size() : "null") +
                "\n uploads: " + (this.fileUploads != null ? this.fileUploads.size() : "null") +
                "\n upload completion: " + this.uploadCompletion() +
                "\n";
    }

    // Returns 0 when there is nothing to upload or nothing has been uploaded, which also avoids
    // dividing by zero. Example: files of 100 and 300 bytes with progress 100 and 50 give 150 /
    // 400 = 0.375.
    public float uploadCompletion() {
        if (totalBytesToUpload <= 0f || getUploadedBytes() <= 0f) {
            return 0f;
        } else {
            return getUploadedBytes() / totalBytesToUpload;
        }
    }

    // Phases are stored by their names through toString and read back with valueOf, so renaming a
    // constant makes stored responses with the old name fail to load.
    public enum UploadPhase {
        ResponseCreation,
        FileUploads,
        MarkComplete,
        Completed,
    }
}
