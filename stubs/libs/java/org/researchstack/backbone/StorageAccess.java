// Stand-in for ResearchStack (not served by any registry here): only the members this app calls.
package org.researchstack.backbone;

import org.researchstack.backbone.storage.database.AppDatabase;
import org.researchstack.backbone.storage.file.PinCodeConfig;
import org.researchstack.backbone.storage.file.SimpleFileAccess;
import org.researchstack.backbone.storage.file.UnencryptedProvider;

public class StorageAccess {
    private static final StorageAccess instance = new StorageAccess();

    private PinCodeConfig pinCodeConfig;
    private UnencryptedProvider encryptionProvider;
    private SimpleFileAccess fileAccess;
    private AppDatabase appDatabase;

    public static StorageAccess getInstance() {
        return instance;
    }

    /** Any argument may be null; a later call replaces what an earlier one set. */
    public void init(PinCodeConfig pinCodeConfig, UnencryptedProvider encryptionProvider,
                     SimpleFileAccess fileAccess, AppDatabase appDatabase) {
        this.pinCodeConfig = pinCodeConfig;
        this.encryptionProvider = encryptionProvider;
        this.fileAccess = fileAccess;
        this.appDatabase = appDatabase;
    }
}
