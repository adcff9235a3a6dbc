/*
 * Checks the asset downloader end to end. After initializing and logging in, it records every
 * downloader notification and the file named by each download notification, then starts the
 * downloader and waits for the end of the step images. It then checks the order of events, that no
 * fault arrived, the exact set of files, and that each file decodes as an image in the SDK's
 * general output directory.
 */
package com.lorvirix.axon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.lorvirix.axon.managers.assets.AssetDownloader;
import com.lorvirix.testsupport.TestBackend;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/** The images of the study's steps are downloaded where the step views read them. */
public class AssetsTest extends AxonTestBase {

    @Test
    public void theStepImagesAreSavedInTheGeneralOutputDirectory() throws Exception {
        initialize();
        logIn();
        List<String> events = new ArrayList<>();
        // A sorted set, so the string comparison of file names does not depend on download order.
        TreeSet<String> files = new TreeSet<>();
        AssetDownloader downloader = axon.getAssetDownloader();
        downloader.addObserverToAllNotifications(events, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction());
                if (AssetDownloader.NotificationDidDownloadedFileNotification.equals(intent.getAction())) {
                    // The "object" extra is a map whose "file" entry names the saved file.
                    files.add((String) ((Map<?, ?>) intent.getSerializableExtra("object")).get("file"));
                }
            }
        });
        downloader.start();
        TestBackend.waitUntil(() -> events.contains(AssetDownloader.NotificationDidEndDownloadingStepsImages));

        // The start notification must come before any other.
        assertEquals(AssetDownloader.NotificationStartedDownloadingStepImages, events.get(0));
        assertTrue(events.toString(), !events.contains(AssetDownloader.NotificationDidReceiveFault));
        assertEquals("[choice_a.png, choice_b.png, step.png]", files.toString());
        String directory = ((MDAxonInternal) axon).getGeneralOutputDirectory();
        for (String file : files) {
            // decodeFile returns null for a missing or undecodable file, so a bad file fails here
            // with an exception instead of a width.
            assertTrue(file, BitmapFactory.decodeFile(new File(directory, file).getPath()).getWidth() > 0);
        }
    }
}
