/*
 * Uploads to an account's image slot twice, once a bitmap through the static uploadImage and once
 * raw bytes through uploadData, and reads the results back. Each upload needs a fresh slot, which
 * imageSlot gets by updating the account's image content with a filename.
 */
package com.lorvirix.cortex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.gson.JsonObject;
import com.lorvirix.cortex.api.APIClient;
import com.lorvirix.cortex.api.helpers.Body;
import com.lorvirix.cortex.api.helpers.FastBodyProperty;
import com.lorvirix.cortex.model.contextobjects.Account;
import com.lorvirix.cortex.model.contextobjects.FileUpload;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.testsupport.Outcome;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class UploadTest extends CortexTestBase {

    /** Asks the server for a slot to upload the account image's content, named filename. */
    private FileUpload imageSlot(Account account, String filename) {
        JsonObject facets = new JsonObject(), json = new JsonObject();
        // Setting the content facet to a filename is what makes the server hand back an upload
        // slot for it.
        facets.addProperty("content", filename);
        json.add("image", facets);
        Body body = new Body();
        body.addProperty(new FastBodyProperty(json));
        Outcome<ObjectInstance> updated = new Outcome<>();
        api.updateObject("accounts", account.getId(), body, updated);
        // The cast holds because updating an object in accounts returns an Account here.
        return ((Account) updated.ok()).getImage().getUploadForFacet("content");
    }

    @Test
    public void uploadImageAndData() throws Exception {
        Account me = login();
        Outcome<Boolean> image = new Outcome<>();
        // A 4 by 4 ARGB bitmap is enough; after upload the server records the content as
        // image/png.
        APIClient.uploadImage(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), imageSlot(me, "avatar.png"), null, image);
        assertTrue(image.ok());
        Outcome<Account> current = new Outcome<>();
        api.currentAccount(current);
        assertEquals("image/png", current.ok().getImage().getFacet("content").getMime());

        byte[] data = "what the participant wrote".getBytes(StandardCharsets.UTF_8);
        Outcome<Boolean> uploaded = new Outcome<>();
        // A second slot named notes.txt takes the raw bytes in place of the image.
        api.uploadData(data, imageSlot(me, "notes.txt"), uploaded);
        assertTrue(uploaded.ok());
        Outcome<InputStream> file = new Outcome<>();
        api.downloadFileAtPath("accounts/" + me.getId() + "/image/content", file);
        // The image content path now returns exactly the uploaded bytes, showing the data upload
        // replaced the earlier image.
        assertArrayEquals(data, file.ok().readAllBytes());
    }
}
