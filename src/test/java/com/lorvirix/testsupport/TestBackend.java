package com.lorvirix.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvirix.cortex.model.CortexConfig;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kotlin.Unit;
import org.koin.android.ext.koin.KoinExtKt;
import org.koin.core.context.GlobalContextKt;
import org.koin.core.module.Module;
import org.robolectric.RuntimeEnvironment;
import stubserver.StubServer;

/**
 * For Robolectric tests: the server stand-in on a free port, seeded from stubs/server/seed.json,
 * and Koin started with the application and the given modules. Close it in @After.
 */
public final class TestBackend implements AutoCloseable {

    public static final Path SEED = Path.of("stubs/server/seed.json");

    public final StubServer server;
    /** The seed data, e.g. seed.getAsJsonObject("objects").getAsJsonArray("accounts"). */
    public final JsonObject seed;
    public final Application app = RuntimeEnvironment.getApplication();

    public TestBackend(Module... modules) throws Exception {
        seed = new JsonParser().parse(Files.readString(SEED)).getAsJsonObject();
        server = StubServer.start(0, SEED);
        showTopTask(app, "com.android.launcher");
        GlobalContextKt.startKoin(koin -> {
            KoinExtKt.androidContext(koin, app);
            koin.modules(Arrays.asList(modules));
            return Unit.INSTANCE;
        });
    }

    /** What a device's ActivityManager lists as the top task: the home screen's, or the app's own while it shows a screen. */
    public static void showTopTask(Application app, String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }

    /** The first seeded object of a plural context, e.g. seeded("accounts"). */
    public JsonObject seeded(String plural) {
        return seed.getAsJsonObject("objects").getAsJsonArray(plural).get(0).getAsJsonObject();
    }

    public String orgCode() {
        return seeded("orgs").get("code").getAsString();
    }

    public String clientKey() {
        return seeded("orgs").get("clientKey").getAsString();
    }

    /** The API client's settings for this server: base URL, org and client key. */
    public CortexConfig cortexConfig() {
        return new CortexConfig.Builder().baseUrl(server.baseUrl()).orgName(orgCode()).clientKey(clientKey()).build();
    }

    /**
     * Runs the main looper (where Retrofit and the notifications deliver) until the condition
     * holds; fails after 10 s.
     */
    public static void waitUntil(BooleanSupplier condition) {
        waitUntil("a callback", 10_000, condition);
    }

    /** Runs the main looper until the condition holds; fails after the given time. */
    public static void waitUntil(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public void close() {
        GlobalContextKt.stopKoin();
        server.stop();
        forgetLocalBroadcastManager();
    }

    /**
     * LocalBroadcastManager keeps its first instance in a static, with that test's application as
     * the context its receivers get; Robolectric makes a new application per test.
     */
    public static void forgetLocalBroadcastManager() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** FileProvider keeps each authority's roots in a static, with that test's files dir. */
    public static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
