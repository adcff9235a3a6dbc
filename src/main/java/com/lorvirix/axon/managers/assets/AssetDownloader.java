package com.lorvirix.axon.managers.assets;

import android.content.BroadcastReceiver;

/**
 * Implementations send a start notification, then per-file and fault notifications, then an end
 * notification. Observers must match the exact name strings, and the fault name carries no
 * asset-specific wording.
 */
public interface AssetDownloader {

    /**
     * Adds an observer to all notifications related to the AssetDownloader
     *
     * @param observer the object observing notifications.
     * @param receiver the receiver of the notifications broadcasts.
     */
    void addObserverToAllNotifications(Object observer, BroadcastReceiver receiver);

    /**
     * Start the download of all files for the different steps.
     */
    void start();

    /**
     * Sent after when the downloading of all the files needed for the steps is complete.
     */
    String NotificationDidEndDownloadingStepsImages = "kDidEndDownloadingStepImagesNotification";

    /**
     * Sent when starting the downloading of all the files needed for the steps.
     */
    String NotificationStartedDownloadingStepImages = "kDidStartDownloadingStepImagesNotification";

    /**
     * Sent when a file was downloaded.
     */
    String NotificationDidDownloadedFileNotification = "kDidDownloadAFileNotification";

    /**
     * Sent when getting a fault from the assets downloader.
     */
    String NotificationDidReceiveFault = "kDidReceiveAFaultNotification";
}
