/*
 * Holds the fixed type, file property and target file name of one download, plus a mutable success
 * flag. The flag starts false, so a new item reports isNotSuccess until setSuccess(true) is
 * called.
 */
package com.lorvirix.axon.flask.resourcesmanager;

import com.lorvirix.cortex.model.contextobjects.FilePropertyInstance;

/**
 * One file the resources manager downloads, and whether its download succeeded.
 */
public class DownloadItem {

    private final DownloadItemType type;
    private final FilePropertyInstance assetFilePropertyInstance;
    private final String fileName;
    private boolean success;

    public DownloadItem(DownloadItemType type, FilePropertyInstance assetFilePropertyInstance, String fileName) {
        this.type = type;
        this.assetFilePropertyInstance = assetFilePropertyInstance;
        this.fileName = fileName;
    }

    public DownloadItemType getType() {
        return type;
    }

    public FilePropertyInstance getAssetFilePropertyInstance() {
        return assetFilePropertyInstance;
    }

    public String getFileName() {
        return fileName;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Inverted getter: true both for failed downloads and for items not yet marked.
     */
    public boolean isNotSuccess() {
        return !success;
    }
}
