package com.lorvirix.axon.flask.start;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import stubserver.StubServer;

/**
 * The start (not a test): runs the server stand-in on the port the manifest's lorvirix.BaseUrl
 * names, then the app under Robolectric from its launcher ({@link FirstScreen}), which saves the
 * first screen the app reaches as a PNG (argument 1, default target/first-screen.png).
 */
public final class StartApp {
    public static void main(String[] args) throws Exception {
        String manifest = Files.readString(Path.of("src/main/AndroidManifest.xml"));
        Matcher baseUrl = Pattern.compile("lorvirix\\.BaseUrl\"\\s+android:value=\"([^\"]+)\"").matcher(manifest);
        if (!baseUrl.find()) throw new IllegalStateException("No lorvirix.BaseUrl meta-data in the manifest");
        StubServer server = StubServer.start(URI.create(baseUrl.group(1)).getPort(), Path.of("stubs/server/seed.json"));
        System.setProperty("start.png", args.length > 0 ? args[0] : "target/first-screen.png");
        Result result = new JUnitCore().run(FirstScreen.class);
        server.stop();
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.out.println(result.wasSuccessful() ? "Saved " + System.getProperty("start.png") : "The app did not reach a screen");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
