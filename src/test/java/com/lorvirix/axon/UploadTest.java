/*
 * Sends task results through the helper send and then checks what the backend stored. This
 * includes the task response flagged completed and successful, step responses holding values or
 * files, the account registered from sign-up answers, and the signed consent listed with its PDF.
 * Every send is expected to return kCompletedResponseToTaskNotification. Public-user tests begin
 * with startAsPublicUserInTheStudy, while account tests log in and download the study first.
 */
package com.lorvirix.axon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.MimeTypeMap;

import com.lorvirix.axon.model.study.SignedConsentInfo;
import com.lorvirix.axon.model.task.Task;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.primitives.ObjectId;
import com.lorvirix.testsupport.Outcome;
import com.lorvirix.testsupport.TestBackend;

import org.junit.Test;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.utils.RSHTMLPDFWriter;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

/** A task's result uploaded: the response created, its files uploaded, then marked complete. */
public class UploadTest extends AxonTestBase {

    static final String CONSENT = "6000000000000000000d0001", SIGN_UP = "6000000000000000000d0002", PHOTOS = "6000000000000000000d0004";

    /**
     * Lists objects of the given plural type with a JSON where filter through the Cortex client.
     * It requires exactly one match, so a missing or duplicated record fails here.
     */
    ObjectInstance only(String plural, String where) {
        Outcome<ObjectInstance> list = new Outcome<>();
        axon.getCortex().listObjects(plural, com.lorvirix.cortex.api.APIParameterFactory.parametersWithCustomParameters("where", where), list);
        list.ok();
        assertEquals(1, list.list.size());
        return list.list.get(0);
    }

    /** A new public user of the study, as before sign-up or consent. */
    private void startAsPublicUserInTheStudy() throws Exception {
        // Both waits are needed because the public user and the study arrive asynchronously, and
        // each must be in place before any task is sent.
        initialize();
        axon.requiresInvite(new AxonOutcome<>());
        TestBackend.waitUntil(() -> !axon.getPublicUserToken().isEmpty());
        axon.downloadStudyInformation(new AxonOutcome<>());
        TestBackend.waitUntil(() -> axon.getUserStudy() != null);
    }

    @Test
    public void aSurveyWithAPhotoIsCreatedUploadedAndMarkedComplete() throws Exception {
        initialize();
        logIn();
        axon.downloadStudyInformation(new AxonOutcome<>());
        TestBackend.waitUntil(() -> axon.getUserStudy() != null);
        // The shadow MimeTypeMap has no mappings of its own; this entry makes the photo's .png
        // extension resolve to image/png.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        File photo = new File(backend.app.getCacheDir(), "meal.png");
        // The photo bytes come from the seed's base64 file, so the uploaded content is known.
        byte[] png = Base64.getDecoder().decode(backend.seed.getAsJsonObject("files").getAsJsonObject("step.png").get("base64").getAsString());
        Files.write(photo.toPath(), png);
        // A form step result holds its own nested answer keyed by the inner step id. The check for
        // "170" later shows that this nested answer is stored as its own step response.
        StepResult<Object> form = new StepResult<>(new Step("6000000000000000000e0023"));
        form.getResults().put("6000000000000000000e0025", answer("6000000000000000000e0025", "170"));

        Task photos = task(PHOTOS);
        // The result combines a text answer, the photo's file path, the form and a boolean answer.
        assertEquals("kCompletedResponseToTaskNotification", send(photos, result(answer("6000000000000000000e001d", "calm"),
                answer("6000000000000000000e001e", photo.getPath()), form, answer("6000000000000000000e0027", true))));

        ObjectInstance response = only("c_task_responses", "{\"c_task\":\"" + PHOTOS + "\"}");
        assertTrue(response.booleanValueWithPropertyName("c_completed"));
        assertTrue(response.booleanValueWithPropertyName("c_success"));
        ObjectInstance image = only("c_step_responses", "{\"c_step\":\"6000000000000000000e001e\"}");
        // The photo's step response holds a file value with a facet named "content".
        assertEquals("content", image.fileValueWithPropertyName("c_value").getFacet("content").name);
        assertEquals("170", only("c_step_responses", "{\"c_step\":\"6000000000000000000e0025\"}").valueForPropertyWithName("c_value").toString());
        // After the upload, the local photo file is gone and the uploader no longer reports the
        // task as uploading.
        assertFalse(photo.exists());
        assertFalse(axon.getResponseUploader().isUploading(photos));
    }

    @Test
    public void theSignUpTaskRegistersTheAccount() throws Exception {
        startAsPublicUserInTheStudy();

        // The sign-up answers register the account: afterwards the current user carries the given
        // email and first name.
        assertEquals("kCompletedResponseToTaskNotification", send(task(SIGN_UP), result(answer("6000000000000000000e0006", "Ada"),
                answer("6000000000000000000e0007", "Lovelace"), answer("6000000000000000000e0008", "ada@example.com"),
                answer("6000000000000000000e0009", "Tr1cky-Horse-42"), answer("6000000000000000000e000a", "+15555550199"),
                answer("6000000000000000000e000b", "1990-12-10"))));
        assertEquals("ada@example.com", axon.getCortex().getCurrentUser().stringValueWithPropertyName("email"));
        assertEquals("Ada", axon.getCortex().getCurrentUser().valueForPropertyAtPath("name.first"));
    }

    @Test
    public void theSignUpTaskWithoutAMobileRegistersTheAccount() throws Exception {
        startAsPublicUserInTheStudy();

        // The same registration succeeds when the mobile-number answer is left out.
        assertEquals("kCompletedResponseToTaskNotification", send(task(SIGN_UP), result(answer("6000000000000000000e0006", "Grace"),
                answer("6000000000000000000e0007", "Hopper"), answer("6000000000000000000e0008", "grace@example.com"),
                answer("6000000000000000000e0009", "Tr1cky-Horse-42"), answer("6000000000000000000e000b", "1906-12-09"))));
        assertEquals("grace@example.com", axon.getCortex().getCurrentUser().stringValueWithPropertyName("email"));
    }

    @Test
    public void theConsentIsUploadedWithItsPdfAndListedAsSigned() throws Exception {
        startAsPublicUserInTheStudy();
        // Writes the consent PDF at the path the library derives from the task id, then keeps its
        // bytes to compare with the listed document.
        RSHTMLPDFWriter.writePDF(backend.app, CONSENT, "<p>I agree to take part.</p>");
        byte[] pdf = Files.readAllBytes(new File(RSHTMLPDFWriter.getPDFPath(backend.app, CONSENT)).toPath());

        assertEquals("kCompletedResponseToTaskNotification", send(task(CONSENT), result(answer("6000000000000000000e0001", true), answer("6000000000000000000e0004", true))));

        AxonOutcome<SignedConsentInfo> signed = new AxonOutcome<>();
        axon.getConsentDocumentsForCurrentStudy(signed);
        signed.ok();
        assertEquals(1, signed.list.size());
        // The listed consent file must match the written PDF byte for byte.
        assertArrayEquals(pdf, Files.readAllBytes(new File(signed.list.get(0).getUri().getPath()).toPath()));
        AxonOutcome<SignedConsentInfo> forTask = new AxonOutcome<>();
        // Looking up by the consent task's id returns the same document as the full listing.
        axon.getConsentDocumentForTask(new ObjectId(CONSENT), forTask);
        assertEquals(signed.list.get(0).getFilename(), forTask.ok().getFilename());
    }

    @Test
    public void signedConsentsOnTheServerAreDownloaded() throws Exception {
        initialize();
        logIn();
        axon.downloadStudyInformation(new AxonOutcome<>());
        TestBackend.waitUntil(() -> axon.getUserStudy() != null);
        AxonOutcome<SignedConsentInfo> signed = new AxonOutcome<>();
        axon.getConsentDocumentsForCurrentStudy(signed);
        signed.ok();
        assertEquals(1, signed.list.size());
        // Here the consent was signed earlier on the server, and the listing fetches the seeded
        // PDF into a local file that must match it exactly.
        byte[] seeded = Base64.getDecoder().decode(backend.seed.getAsJsonObject("files").getAsJsonObject("consent.pdf").get("base64").getAsString());
        assertArrayEquals(seeded, Files.readAllBytes(new File(signed.list.get(0).getUri().getPath()).toPath()));
    }
}
