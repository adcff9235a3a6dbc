/*
 * Tests the Google Fit uploader against the test backend. `steps` adds step-count points to the
 * shared fake Fit history, and a READ grant is saved in GFitPreferences before login.
 * `logInAndUpload` then fetches the GFitSampleUploader from Koin and waits for its token. `stored`
 * reads the account's health samples back from the server with the uploader's URL, key and token,
 * and `awaitStored` polls that count. The upload blocks kept in GFitPreferences show which time a
 * pass covered. `send` posts samples directly through the delegate's AsyncTaskUploader to test how
 * the server's duplicate and validation faults are handled.
 */
package com.lorvirix.axon.managers.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Device;
import com.google.android.gms.fitness.data.Field;
import com.google.gson.JsonParser;
import com.lorvirix.axon.AxonTestBase;
import com.lorvirix.axon.managers.uploader.gfituploader.GFitPreferences;
import com.lorvirix.axon.managers.uploader.gfituploader.GFitSampleUploader;
import com.lorvirix.axon.managers.uploader.gfituploader.GFitUploadBlock;
import com.lorvirix.axon.managers.uploader.gfituploader.GFitUploadDelegate;
import com.lorvirix.cortex.model.Fault;
import com.lorvirix.testsupport.Outcome;
import com.lorvirix.testsupport.TestBackend;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.junit.After;
import org.junit.Test;
import org.koin.java.KoinJavaComponent;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The Fit history read after login and posted as health samples to the server, in batches. */
public class FitUploadTest extends AxonTestBase {

    /**
     * Milliseconds in a day: 24 × 3,600,000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600_000L;
    /**
     * Set by logInAndUpload; stored and send read its fields, so they only work after it has run.
     */
    private GFitSampleUploader uploader;

    @After
    public void clearHistory() {
        // HISTORY is static, so points would carry over into the next test without this.
        Fitness.HISTORY.clear();
    }

    /**
     * Adds one point covering one minute from start, with count as its step value; every point has
     * the same source and device.
     */
    private static void steps(long start, int count) {
        DataPoint point = DataPoint.create(new DataSource(DataType.TYPE_STEP_COUNT_DELTA, "steps", "com.example.band",
                new Device("Acme", "Band", "band-1"))).setTimeInterval(start, start + 60_000, TimeUnit.MILLISECONDS);
        point.getValue(Field.FIELD_STEPS).setInt(count);
        Fitness.HISTORY.add(point);
    }

    /** Starts the SDK; gives the seeded participant's account id, under which grants are kept. */
    private String initializeAccount() throws Exception {
        initialize();
        return backend.seeded("accounts").get("_id").getAsString();
    }

    /** Logs in; the SDK then configures the uploader and starts the upload loop. */
    private void logInAndUpload() {
        logIn();
        uploader = (GFitSampleUploader) KoinJavaComponent.get(SampleUploader.class);
        // authToken is null until the SDK has configured the uploader, and stored and send need
        // it.
        TestBackend.waitUntil(() -> uploader.authToken != null);
    }

    /** The health samples the server holds for the account (read with the upload token). */
    private int stored() throws IOException {
        String body = new OkHttpClient().newCall(new Request.Builder().url(uploader.apiUrl + "/c_health_data")
                .header("Lorvirix-Client-Key", uploader.apiKey).header("Authorization", "Bearer " + uploader.authToken)
                .build()).execute().body().string();
        // The count is the size of the response's data array.
        return new JsonParser().parse(body).getAsJsonObject().getAsJsonArray("data").size();
    }

    private void awaitStored(int count) {
        TestBackend.waitUntil(() -> {
            try {
                return stored() == count;
            } catch (IOException e) {
                // The lambda cannot throw a checked exception, so an IO failure is rethrown as an
                // AssertionError.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void historyIsUploadedAfterLoginAndNoLongerAfterLogout() throws Exception {
        // Granted on the permission step at an earlier login.
        String account = initializeAccount();
        // Saved with historical data allowed, so the pass may read back before the grant.
        GFitPreferences.saveHealthTypePermissionGranted(RuntimeEnvironment.getApplication(), account, HealthFitDataType.STEP_COUNT_DELTA, PermissionAccessType.READ, true);
        long now = System.currentTimeMillis();
        // Adds 300 points one minute apart starting six days ago, with counts 0 to 299; the last
        // starts at now − 6 days + 299 minutes.
        for (int i = 0; i < 300; i++) {
            steps(now - 6 * DAY + i * 60_000L, i);
        }
        logInAndUpload();
        awaitStored(300);
        // The pass pages back to Fit's release, leaving one block of covered time.
        TestBackend.waitUntil(() -> GFitPreferences.getStoredUploadBlocksOrdered(RuntimeEnvironment.getApplication(), account, HealthFitDataType.STEP_COUNT_DELTA).get(0).getFromMillis()
                <= GFitUploadDelegate.GOOGLE_FIT_RELEASE_DATE_MILLIS + 7 * DAY);
        List<GFitUploadBlock> blocks = GFitPreferences.getStoredUploadBlocksOrdered(RuntimeEnvironment.getApplication(), account, HealthFitDataType.STEP_COUNT_DELTA);
        // One block stretching up to now shows that the pages merged into a single covered span.
        assertEquals(1, blocks.size());
        assertTrue(blocks.get(0).getToMillis() >= now);

        // The next run, rescheduled after the pass, picks up what is new.
        steps(System.currentTimeMillis(), 1);
        // Moving the looper on by 31 seconds lets the rescheduled run fire, which adds the new
        // point: 300 + 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        awaitStored(301);

        Outcome<Void> logout = new Outcome<>();
        axon.getCortex().logout(logout);
        logout.ok();
        // Added after logout; nothing uploads it, so the count must stay 301.
        steps(System.currentTimeMillis(), 2);
        // Four 31-second advances, each followed by a short real sleep, give any rescheduled run
        // time to act on its worker thread.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            Thread.sleep(50);
        }
        assertEquals(301, stored());
    }

    @Test
    public void withoutHistoricalConsentNothingBeforeTheGrantIsRead() throws Exception {
        String account = initializeAccount();
        steps(System.currentTimeMillis() - 2 * DAY, 10);
        // Granted without historical data, so the grant date bounds the window.
        GFitPreferences.saveHealthTypePermissionGranted(RuntimeEnvironment.getApplication(), account, HealthFitDataType.STEP_COUNT_DELTA, PermissionAccessType.READ, false);
        Date granted = GFitPreferences.healthTypeGrantedDate(RuntimeEnvironment.getApplication(), account, HealthFitDataType.STEP_COUNT_DELTA);
        // One point starts just after the grant, while the ten-step one from two days ago lies
        // before it.
        steps(granted.getTime() + 1, 20);
        // Lets the clock pass the new point's start before the upload begins.
        Thread.sleep(5);
        logInAndUpload();
        // The window starts at the grant: one block from there, one sample uploaded.
        TestBackend.waitUntil(() -> !GFitPreferences.getStoredUploadBlocksOrdered(RuntimeEnvironment.getApplication(), account, HealthFitDataType.STEP_COUNT_DELTA).isEmpty());
        List<GFitUploadBlock> blocks = GFitPreferences.getStoredUploadBlocksOrdered(RuntimeEnvironment.getApplication(), account, HealthFitDataType.STEP_COUNT_DELTA);
        assertEquals(1, blocks.size());
        // The window starts exactly at the grant, so only the 20-step point is uploaded.
        assertEquals(granted.getTime(), blocks.get(0).getFromMillis());
        assertEquals(1, stored());
    }

    private Fault send(HealthSample... samples) {
        // Single-element arrays let the anonymous callback set values the method reads. done is
        // set on success and on a fault, and null is returned when no fault came.
        Fault[] fault = {null};
        boolean[] done = {false};
        new GFitUploadDelegate.AsyncTaskUploader(uploader.account, uploader.apiUrl, uploader.apiKey, uploader.authToken,
                new GFitUploadDelegate.AsyncTaskUploaderCallback() {
                    @Override
                    public void onDataProcessed() {
                        done[0] = true;
                    }

                    @Override
                    public void onResponseFault(Fault f) {
                        fault[0] = f;
                        done[0] = true;
                    }
                }).execute(new java.util.ArrayList<>(Arrays.asList(samples)));
        TestBackend.waitUntil(() -> done[0]);
        return fault[0];
    }

    /**
     * Heart-rate sample whose end is the time of the call; a null start makes it invalid in the
     * last test.
     */
    private static HealthSample sample(long uuid, Date start) {
        return new HealthSample.HealthSampleBuilder().setHealthType(HealthFitDataType.HEART_RATE_BPM).setUUID(uuid)
                .setStartDate(start).setEndDate(new Date()).setData("72.0").build();
    }

    @Test
    public void aDuplicateSampleCountsAsStoredAndAnInvalidOneIsLeftOut() throws Exception {
        initialize();
        logInAndUpload();
        Date now = new Date();
        assertNull(send(sample(1, now)));
        // kDuplicateKey: the new sample of the batch is stored, the batch counts as done.
        assertNull(send(sample(1, now), sample(2, now)));
        assertEquals(2, stored());
        // kValidationError (a sample without a start): the batch is retried sample by sample.
        assertNull(send(sample(3, now), sample(4, null), sample(5, now)));
        assertEquals(4, stored());
    }
}
