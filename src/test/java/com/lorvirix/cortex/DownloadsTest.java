/*
 * Downloads the org logo both as raw bytes and as a bitmap, and fetches the org's localized
 * bundle. The logo's bytes are compared with the base64 seed data, and the bitmap download must
 * also leave a copy in the AssetManager file cache.
 */
package com.lorvirix.cortex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

import com.google.gson.JsonObject;
import com.lorvirix.testsupport.Outcome;
import com.lorvirix.testsupport.TestBackend;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import org.junit.Test;
import org.koin.java.KoinJavaComponent;

public class DownloadsTest extends CortexTestBase {

    @Test
    public void downloadFileImageAndContent() throws IOException {
        login();
        String logo = api.getCurrentOrg().getLogo().getFacet("content").getPath();
        // The expected bytes are the seeded logo file, decoded from its base64 text.
        byte[] seeded = Base64.getDecoder().decode(backend.seed.getAsJsonObject("files").getAsJsonObject("org_logo.png").get("base64").getAsString());

        Outcome<InputStream> file = new Outcome<>();
        api.downloadFileAtPath(logo, file);
        assertArrayEquals(seeded, file.ok().readAllBytes());

        Outcome<Bitmap> image = new Outcome<>();
        api.downloadImage(logo, null, image);
        assertNotNull(image.ok());
        // The image is also kept in the file cache, encrypted with the key the login handed out.
        AssetManager cache = KoinJavaComponent.get(AssetManager.class);
        // The cache name is the path without its leading slash, with slashes turned into
        // underscores: a path "/a/b" is cached as "a_b". waitUntil is needed because the cache may
        // fill after the callback.
        TestBackend.waitUntil(() -> cache.isFileCachedWithFileName(logo.substring(1).replace("/", "_")));

        Outcome<JsonObject> bundle = new Outcome<>();
        api.getBundle(api.getCurrentOrg().getBundleVersion(), bundle);
        // The bundle fetched for the org's bundle version carries the seeded en_US bundle under
        // "data".
        assertEquals(backend.seed.getAsJsonObject("bundles").get("en_US"), bundle.ok().get("data"));
    }
}
