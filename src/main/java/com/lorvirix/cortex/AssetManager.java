/*
 * Stores and reads per-user files that are encrypted through a Cryptor. It keeps two maps: an
 * inventory of the files in the current user's folder, and an optional cache of decrypted bytes,
 * both keyed by file name. Notifications drive the lifecycle. A fingerprint-and-secret change
 * installs the key in the keychain, wipes the disk and memory caches when the fingerprint differs
 * from the one saved on disk, and rebuilds the inventory; logout clears the key, the fingerprint
 * and the memory cache. Reads try the memory cache first, then the inventory, then decrypt on a
 * background task; writes encrypt on a background task and then record the file. Disk encryption
 * and decryption fail while the keychain key is null, so they only succeed after a fingerprint
 * notification has installed a key.
 */
package com.lorvirix.cortex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.lorvirix.cortex.callbacks.BooleanCallback;
import com.lorvirix.cortex.callbacks.DataWithSourceOrFaultCallback;
import com.lorvirix.cortex.callbacks.ObjectCallback;
import com.lorvirix.cortex.crypto.Cryptor;
import com.lorvirix.cortex.localnotifications.NotificationCenter;
import com.lorvirix.cortex.model.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AssetManager {


    /**
     * Passed to every currentUserPath and deleteCurrentUserDiskCache call here, so all of them
     * resolve the same user folder.
     */
    public static final boolean kUseExternalStorage = false;

    /**
     * Plain, unencrypted file in the user folder holding the last saved fingerprint. Because
     * updateInventory lists every folder entry, this file also appears in fileInventory.
     */
    public static final String kFingerprintFileName = "fgrprnt";

    public final Context context;
    public Cryptor cryptor;
    public FileManager fileManager;
    public boolean useDecryptedDataMemoryCache;
    /**
     * File name to File for the current user's folder; a read is only attempted for names present
     * here. It is cleared and refilled by updateInventory and extended after each successful
     * encrypted save.
     */
    public Map<String, File> fileInventory;
    /**
     * Decrypted bytes by file name. getDecryptedData reads it whatever the flag is, but entries
     * are only added when useDecryptedDataMemoryCache is true; deletes and clears always touch it.
     */
    public Map<String, byte[]> decryptedDataCache;

    public AssetManager(final Context context, final boolean useDecryptedDataMemoryCache, NotificationCenter notificationCenter) {
        // Keeps the application context rather than the caller's, so the manager holds no
        // shorter-lived context.
        this.context = context.getApplicationContext();
        this.useDecryptedDataMemoryCache = useDecryptedDataMemoryCache;
        fileInventory = Collections.synchronizedMap(new HashMap<String, File>());
        decryptedDataCache = Collections.synchronizedMap(new HashMap<String, byte[]>());
        cryptor = new Cryptor(this.context);

        // Expects a serializable Map under the "object" extra with String entries "fingerprint"
        // and "key"; an intent without that extra is ignored.
        notificationCenter.registerObserver(this, "kMDNotificationAPIFingerprintAndSecretDidChange", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && intent.getSerializableExtra("object") != null) {
                    Map userInfo = (Map) intent.getSerializableExtra("object");
                    String fingerprint = (String) userInfo.get("fingerprint");
                    String key = (String) userInfo.get("key");
                    recheckFingerprintAndKey(fingerprint, key);
                }
            }
        });
        notificationCenter.registerObserver(this, "kMDNotificationUserDidLogout", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // With the key null, later encryptAndSaveData and getDecryptedData calls report
                // failure at once, until a new fingerprint notification sets a key.
                cryptor.getKeychain().setEncryptKey(null);
                cryptor.getKeychain().setEncryptFingerprint(null);
                AssetManager.this.cleanMemoryCache();
            }
        });
    }

    /**
     * Clean the decrypted data memory cache. Call when the keychain changes the encrypt data or on logout
     */
    public void cleanMemoryCache() {
        decryptedDataCache.clear();
    }

    /**
     * Deletes all files matching the regular expression in the current path
     *
     * @param regularExpresssion the regular expression to use in the filter search
     */
    public boolean deleteAllFilesMatchingRegularExpression(String regularExpresssion) {
        File currentUserPath = getFileManager().currentUserPath(AssetManager.kUseExternalStorage);
        // Returns false when there is no user folder, but true when the folder is empty, since
        // nothing needed deleting.
        if (currentUserPath == null) {
            return false;
        }
        File[] listOfFiles = currentUserPath.listFiles();
        if (listOfFiles == null || listOfFiles.length == 0) {
            return true;
        }
        boolean deleted = true;
        for (File file : Arrays.asList(listOfFiles)) {
            if (file.isFile()) {
                String fileName = file.getName();
                // String.matches must match the whole name: "img_.*" matches "img_1", while "img"
                // alone does not.
                if (fileName != null && fileName.matches(regularExpresssion)) {
                    // The &= keeps the loop running after a failed delete but makes the overall
                    // result false. The map entries are removed even when the delete fails, so
                    // with "img_1" and "img_2" matched and the second delete failing, the method
                    // returns false and both names are gone from both maps.
                    deleted &= new File(currentUserPath, fileName).delete();
                    fileInventory.remove(fileName);
                    decryptedDataCache.remove(fileName);
                }
            }
        }
        return deleted;
    }

    /**
     * Gets byte data from a file
     *
     * @param fileName the file name to get data from
     * @param completion completion block with byte data
     */
    public void getDataFromFile(final String fileName, final DataWithSourceOrFaultCallback<byte[]> completion) {
        //trying to access the memory cache first
        if (useDecryptedDataMemoryCache) {
            // A cache hit calls completion synchronously on the caller's thread and skips disk
            // access entirely.
            byte[] tempData = decryptedDataCache.get(fileName);
            if (tempData != null) {
                completion.call(tempData, DataSource.Cache, null);
                return;
            }
        }
        //file not found
        if (fileInventory.get(fileName) == null) {
            // A name missing from the inventory is reported synchronously as DataSource.None with
            // a null fault.
            completion.call(null, DataSource.None, null);
        } else {
            getDecryptedData(fileName, new ObjectCallback<byte[]>() {
                @Override
                public void call(byte[] object) {
                    if (object != null) {
                        // Data decrypted from disk is also reported as DataSource.Cache, so
                        // callers cannot tell a memory hit from a disk read.
                        completion.call(object, DataSource.Cache, null);
                    } else {
                        completion.call(null, DataSource.None, null);
                    }
                }
            });
        }
    }

    /**
     * Gets Bitmap image from a file
     *
     * @param fileName the file name to get data from
     * @param completion completion block with Bitmap image object
     */
    public void getImageFromFile(final String fileName, final DataWithSourceOrFaultCallback<Bitmap> completion) {
        //trying to access the memory cache first
        if (useDecryptedDataMemoryCache) {
            byte[] tempData = decryptedDataCache.get(fileName);
            if (tempData != null) {
                // BitmapFactory.decodeByteArray returns null for bytes it cannot decode, so
                // completion may receive a null bitmap tagged as Cache.
                completion.call(BitmapFactory.decodeByteArray(tempData, 0, tempData.length), DataSource.Cache, null);
                return;
            }
        }
        //file not found
        if (fileInventory.get(fileName) == null) {
            completion.call(null, DataSource.None, null);
        } else {
            getDecryptedData(fileName, new ObjectCallback<byte[]>() {
                @Override
                public void call(byte[] object) {
                    if (object != null) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(object, 0, object.length);
                        completion.call(bitmap, DataSource.Cache, null);
                    } else {
                        completion.call(null, DataSource.None, null);
                    }
                }
            });
        }
    }

    /**
     *
     * @return the file manager, created on first use
     */
    public FileManager getFileManager() {
        // Built from the application context on the first call and reused afterwards; every path
        // lookup in this class goes through here.
        if (fileManager == null) {
            fileManager = FileManager.Builder.context(this.context).build();
        }
        return fileManager;
    }

    /**
     * Check if a filename is in the cache
     *
     * @param fileName filename to check
     * @return true if the file is in the cache
     */
    public boolean isFileCachedWithFileName(@NonNull String fileName) {
        // With the memory cache enabled, only already-decrypted data counts, so a file on disk
        // that has not been read yet returns false.
        return useDecryptedDataMemoryCache ? decryptedDataCache.get(fileName) != null : fileInventory.get(fileName) != null;
    }

    /**
     * Moves the file from the source name to the destination name
     *
     * @param src source file to be moved or renamed
     * @param dest destination file name or path to move the file
     */
    public boolean moveFile(File src, File dest) {
        if (src == null || dest == null) {
            return false;
        }
        if (!src.exists()) {
            return false;
        }
        // Moving a file onto itself counts as failure rather than a no-op success. A successful
        // rename does not update fileInventory or the memory cache.
        if (src.equals(dest)) {
            return false;
        }
        return src.renameTo(dest);
    }

    /**
     * Saves the byte data with the filename
     *
     * @param data file data to save
     * @param filename name of the file
     * @param completion completion block with boolean value
     */
    public void saveData(final byte[] data, final String filename, final BooleanCallback completion) {
        File currentUserPath = getFileManager().currentUserPath(AssetManager.kUseExternalStorage);
        // Missing data, filename or user folder fails synchronously with false, and nothing is
        // written.
        if (data != null && filename != null && currentUserPath != null) {
            //all files are stored as encrypted when stored in permanent storage
            encryptAndSaveData(data, new File(currentUserPath.getPath(), filename), new BooleanCallback() {
                @Override
                public void call(boolean success) {
                    if (success) {
                        if (useDecryptedDataMemoryCache) {
                            // The caller's plaintext bytes go into the cache only after the
                            // encrypted write succeeded, so the cache never holds data that is not
                            // on disk.
                            decryptedDataCache.put(filename, data);
                        }
                    }
                    if (completion != null) {
                        // This runs inside encryptAndSaveData's callback, which is called from a
                        // background thread. If no key is set, it is instead called synchronously
                        // on the caller's thread.
                        completion.call(success);
                    }
                }
            });
        } else {
            if (completion != null) {
                completion.call(false);
            }
        }
    }

    /**
     * Saves the Bitmap image as  byte data with the filename
     *
     * @param image Bitmap to save
     * @param formatType format to use
     * @param quality compression level on a scale of 0 to 100
     * @param filename name of the file
     * @param completion completion block with boolean value
     */
    public void saveImage(final Bitmap image, final Bitmap.CompressFormat formatType, int quality, final String filename, final BooleanCallback completion) {
        if (image != null && formatType != null && filename != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Compresses into memory first. quality ranges from 0 to 100, and lossless formats
            // such as PNG ignore it.
            boolean result = image.compress(formatType, quality, byteArrayOutputStream);
            if (result) {
                saveData(byteArrayOutputStream.toByteArray(), filename, completion);
            } else {
                if (completion != null) {
                    completion.call(false);
                }
            }
        } else {
            if (completion != null) {
                completion.call(false);
            }
        }
    }

    private void encryptAndSaveData(final byte[] data, final File path, BooleanCallback completion) {
        // The key is read once here. Both the null check and the lock below use this captured
        // value, not the live keychain value.
        final String encryptKey = cryptor.getKeychain().getEncryptKey();
        if (encryptKey == null) {
            completion.call(false);
            return;
        }

        // Completion is called from doInBackground, so callers get the result on the AsyncTask
        // worker thread, not the main thread.
        new AsyncTask<Void, Void, Void>() {

            @Override
            public Void doInBackground(Void... voids) {
                if (encryptKey != null) {
                    // Locks on the captured key string object, so encrypt and decrypt tasks that
                    // captured the same instance run one at a time.
                    synchronized (encryptKey) {
                        if (encryptKey != null) {
                            try {
                                cryptor.saveEncryptedData(data, path);
                            } catch (CryptoInitializationException e) {
                                e.printStackTrace();
                                if (completion != null) {
                                    completion.call(false);
                                }
                                return null;
                            } catch (KeyChainException e) {
                                e.printStackTrace();
                                if (completion != null) {
                                    completion.call(false);
                                }
                                return null;
                            }
                            // The inventory is keyed by the bare file name and updated only after
                            // saveEncryptedData returns without an exception, so a failed write
                            // never makes the file readable.
                            fileInventory.put(path.getName(), path);
                            if (completion != null) {
                                completion.call(true);
                            }
                        }
                    }
                }
                return null;
            }
        }.execute();
    }

    private void getDecryptedData(final String fileName, final ObjectCallback<byte[]> completion) {
        //replace all occurrences of / by _ to create the file name;
        final String fixedFilename = fileName.replace("/", "_");
        final String encryptKey = cryptor.getKeychain().getEncryptKey();
        // Fails synchronously when the file is not in the inventory or no key is installed.
        if (!fileInventory.containsKey(fixedFilename) || encryptKey == null) {
            completion.call(null);
        } else {
            // A cache hit completes synchronously with the cached bytes, whatever the value of
            // useDecryptedDataMemoryCache.
            byte[] cachedData = decryptedDataCache.get(fixedFilename);
            if (cachedData == null) {
                new AsyncTask<Void, Void, byte[]>() {
                    @Override
                    public byte[] doInBackground(Void... voids) {
                        if (encryptKey != null) {
                            synchronized (encryptKey) {
                                if (encryptKey != null) {
                                    byte[] result;

                                    File containingFolder = getFileManager().currentUserPath(AssetManager.kUseExternalStorage);
                                    File filePath = new File(containingFolder.getPath(), fixedFilename);

                                    // The inventory can list a file that has since been removed
                                    // from disk; in that case the result is null and no decryption
                                    // is tried.
                                    if (!filePath.exists()) {
                                        return null;
                                    }

                                    try {
                                        result = cryptor.decryptFile(filePath);
                                        if (result != null && useDecryptedDataMemoryCache) {
                                            synchronized (decryptedDataCache) {
                                                // Holding the cache lock, the captured key is
                                                // compared with the current one. Bytes decrypted
                                                // under key K1 are therefore not cached if the key
                                                // changed to K2 while the task ran, because
                                                // cleanMemoryCache and later reads expect entries
                                                // for the current key only.
                                                if (encryptKey.equals(cryptor.getKeychain().getEncryptKey())) {
                                                    decryptedDataCache.put(fixedFilename, result);
                                                }
                                            }
                                        }
                                        return result;
                                    } catch (CryptoInitializationException e) {
                                        e.printStackTrace();
                                    } catch (KeyChainException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        return null;
                    }

                    @Override
                    public void onPostExecute(byte[] bytes) {
                        super.onPostExecute(bytes);
                        // Runs on the main thread via onPostExecute. bytes is null when the file
                        // was missing or decryption threw.
                        completion.call(bytes);
                    }
                }.execute();
            } else {
                completion.call(cachedData);
            }
        }
    }

    private void persistFingerprint(String fingerprint) {
        // An empty or null fingerprint is never written, so storedFingerprint keeps returning the
        // previous value.
        if (fingerprint == null || fingerprint.isEmpty()) {
            return;
        }
        File currentUserPath = getFileManager().currentUserPath(kUseExternalStorage);
        if (currentUserPath == null) {
            return;
        }
        File filePath = new File(currentUserPath.getPath(), kFingerprintFileName);
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(filePath);
            // Uses the platform default charset, the same one storedFingerprint uses to turn the
            // bytes back into a String.
            fileOutputStream.write(fingerprint.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void recheckFingerprintAndKey(String fingerprint, String key) {
        // Incomplete notifications leave the key, the caches and the inventory untouched.
        if (fingerprint == null || fingerprint.isEmpty()
                || key == null || key.isEmpty()) {
            return;
        }
        //Checking if the fingerprint has changed. In this case we need to clean the memory cache layer.
        if (!fingerprint.equals(cryptor.getKeychain().getEncryptFingerprint())) {
            cleanMemoryCache();
        }

        //Checking if the stored fingerprint has changed. In this case we need to clean the disk cache layer.
        String storedFingerprint = storedFingerprint();
        // With no saved fingerprint, as on a first run or after a read error, the disk cache is
        // treated as stale and wiped.
        boolean shouldCleanCache = true;
        if (storedFingerprint != null) {
            // For example, with "A" saved and "B" incoming, shouldCleanCache is true: the disk
            // cache is deleted, "B" is saved and the memory cache is cleared. With "B" saved and
            // "B" incoming, the disk is kept.
            shouldCleanCache = !storedFingerprint.equals(fingerprint);
        }
        if (shouldCleanCache) {
            getFileManager().deleteCurrentUserDiskCache(kUseExternalStorage);
            // Runs after the deletion, so the fingerprint file holds the new value once the wipe
            // is done.
            persistFingerprint(fingerprint);
            cleanMemoryCache();
        }

        // The key is installed only after any cleanup, so data encrypted under the new key is not
        // wiped by this call.
        cryptor.getKeychain().setEncryptKey(key);
        // Next, the inventory is refilled asynchronously. Until that task finishes it may be empty
        // or stale, and reads of existing files can report DataSource.None.
        cryptor.getKeychain().setEncryptFingerprint(fingerprint);

        //rebuilding the file inventory from the current user's folder.
        updateInventory();
    }

    private String storedFingerprint() {
        File currentUserPath = getFileManager().currentUserPath(kUseExternalStorage);
        if (currentUserPath == null) {
            return null;
        }
        File filePath = new File(currentUserPath.getPath(), kFingerprintFileName);
        if (!filePath.exists()) {
            return null;
        }

        FileInputStream inputStream = null;
        String result = null;
        try {
            inputStream = new FileInputStream(filePath);

            // Reads as many bytes as available() reports, in a single read call. An IOException
            // leaves the result null, which recheckFingerprintAndKey treats as a changed
            // fingerprint.
            byte[] byteData = new byte[inputStream.available()];
            inputStream.read(byteData);
            result = new String(byteData);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    private void updateInventory() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            public Void doInBackground(Void... voids) {
                // The lock is the synchronized map itself, which is also the mutex
                // Collections.synchronizedMap uses, so other map calls wait until the
                // clear-and-refill finishes.
                synchronized (fileInventory) {
                    fileInventory.clear();
                    File currentUserPath = getFileManager().currentUserPath(AssetManager.kUseExternalStorage);
                    // Without a user folder, the inventory stays empty after the clear above, so
                    // every disk read reports a missing file.
                    if (currentUserPath == null) {
                        return null;
                    }
                    File[] listOfFiles = currentUserPath.listFiles();
                    if (listOfFiles != null) {
                        for (File file : Arrays.asList(listOfFiles)) {
                            String fileName = file.getName();
                            if (fileName != null) {
                                // Every entry in the folder is added, including subfolders and the
                                // fingerprint file, keyed by its bare name.
                                fileInventory.put(fileName, file);
                            }
                        }
                    }
                }
                return null;
            }
        }.execute();
    }

}
