/*
 * Converts tasks from the test backend, runs them in ViewTaskActivity and checks the answers in
 * the returned TaskResult. `converted` serializes the task from the intent and reads it back, as
 * passing it through an intent would. `run` handles each shown step in turn: it skips optional
 * steps, takes a photo through `takePhoto`, answers web-view steps through their JavaScript
 * interface, or fills the view with `fill` and taps Next. When the Fit permission activity starts,
 * it also sends the grant broadcast. ShadowYuvImage stands in for the native JPEG encoder so that
 * capture yields a file.
 */
package com.lorvirix.axon.model.researchstack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.journeyapps.barcodescanner.camera.CameraManager;
import com.lorvirix.axon.AxonTestBase;
import com.lorvirix.axon.managers.assets.AssetDownloader;
import com.lorvirix.axon.managers.uploader.HealthFitDataType;
import com.lorvirix.axon.managers.uploader.PermissionAccessType;
import com.lorvirix.axon.managers.uploader.gfituploader.GFitPermissionActivity;
import com.lorvirix.axon.managers.uploader.gfituploader.GFitPreferences;
import com.lorvirix.axon.managers.uploader.gfituploader.GFitSampleUploader;
import com.lorvirix.axon.model.researchstack.steps.capture.image.RSImageCaptureLayout;
import com.lorvirix.axon.model.researchstack.steps.scale.continuous.RSContinuousScaleBody;
import com.lorvirix.axon.model.researchstack.steps.scale.text.RSTextScaleVerticalBody;
import com.lorvirix.axon.model.researchstack.steps.webview.RSWebViewLayout;
import com.lorvirix.testsupport.TestBackend;

import org.junit.Test;
import org.researchstack.backbone.R;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.task.OrderedTask;
import org.researchstack.backbone.task.Task;
import org.researchstack.backbone.ui.ViewTaskActivity;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Tasks from the server converted and run in the task activity, every step answered through its
 * view the way a participant would (required ones answered, optional ones skipped).
 */
@Config(shadows = TaskRunTest.ShadowYuvImage.class)
public class TaskRunTest extends AxonTestBase {

    private static final String DAILY = "6000000000000000000d0003", PHOTOS = "6000000000000000000d0004";

    /** The task as the activity gets it: serialized into the intent and read back. */
    private Task converted(String taskId) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writing and reading back the object fails if any part of the converted task is not
        // serializable.
        new ObjectOutputStream(bytes).writeObject(axon.getTaskActivityIntent(backend.app, task(taskId)).getSerializableExtra(ViewTaskActivity.EXTRA_TASK));
        return (Task) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    private Object answer(TaskResult result, String stepId) {
        StepResult<?> stepResult = result.getStepResult(stepId);
        // A skipped step has no step result, so null is returned.
        return stepResult == null ? null : stepResult.getResult();
    }

    @Test
    public void theDailyCheckInRunsThroughEveryQuestionType() throws Exception {
        initialize();
        logIn();
        Task daily = converted(DAILY);
        assertEquals(RSTextScaleVerticalBody.class, ((QuestionStep) daily.getStepWithIdentifier("6000000000000000000e002f")).getStepBodyClass());
        TaskResult result = run(daily);
        assertEquals(Boolean.TRUE, answer(result, "6000000000000000000e000d"));
        assertEquals("hello", answer(result, "6000000000000000000e000e"));
        assertEquals("70", answer(result, "6000000000000000000e000f"));
        assertEquals("true", answer(result, "6000000000000000000e0010"));
        // The date answer has minute precision, with seconds fixed at 00 and a +0000 offset.
        assertTrue(String.valueOf(answer(result, "6000000000000000000e0012")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:00 \\+0000"));
        // A multiple-choice answer comes back as a String[], unlike the single choices below.
        assertArrayEquals(new String[]{"headache"}, (String[]) answer(result, "6000000000000000000e0014"));
        assertEquals("medium", answer(result, "6000000000000000000e0015"));
        assertEquals("1", answer(result, "6000000000000000000e0016"));
        assertEquals("0", answer(result, "6000000000000000000e0017"));
        assertEquals("2", answer(result, "6000000000000000000e0018"));
        assertEquals("22:30", answer(result, "6000000000000000000e0019"));
        assertEquals("28800", answer(result, "6000000000000000000e001a"));
        assertEquals("well", answer(result, "6000000000000000000e002e"));
        assertEquals("none", answer(result, "6000000000000000000e002f"));
        assertEquals(Boolean.TRUE, answer(result, "6000000000000000000e001c"));

        // Shown again with no answer, as after going back, the vertical scale keeps its order.
        Step tiredness = daily.getStepWithIdentifier("6000000000000000000e002f");
        // The body is built twice with no saved answer, and each time getStepResult gives "none".
        for (int shown = 0; shown < 2; shown++) {
            RSTextScaleVerticalBody body = new RSTextScaleVerticalBody(tiredness, null);
            body.getBodyView(0, LayoutInflater.from(backend.app), new FrameLayout(backend.app));
            assertEquals("none", body.getStepResult(false).getResult());
        }
        // A saved answer written with a decimal comma is shown again on a device that uses a dot.
        Step energy = daily.getStepWithIdentifier("6000000000000000000e0018");
        StepResult<String> saved = new StepResult<>(energy);
        saved.setResult("2,5");
        View scale = new RSContinuousScaleBody(energy, saved).getBodyView(0, LayoutInflater.from(backend.app), new FrameLayout(backend.app));
        // The seekbar runs in tenths here: the saved "2,5" is read as 2.5, which gives progress
        // 25.
        assertEquals(25, ((SeekBar) scale.findViewById(com.lorvirix.axon.R.id.continuous_scale_seekbar)).getProgress());
    }

    @Test
    public void thePhotosTaskRunsItsViewsFormAndFitPermissions() throws Exception {
        initialize();
        logIn();
        List<String> assetEvents = new ArrayList<>();
        // Registered before start, so the end-of-download notification cannot be missed.
        axon.getAssetDownloader().addObserverToAllNotifications(assetEvents, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                assetEvents.add(intent.getAction());
            }
        });
        axon.getAssetDownloader().start();
        // The step views built next need the downloaded step images.
        TestBackend.waitUntil(() -> assetEvents.contains(AssetDownloader.NotificationDidEndDownloadingStepsImages));

        // No camera yet: the photo step says so.
        Task photos = converted(PHOTOS);
        // No camera info, feature or permission is set yet, so the step shows its error text.
        View noCamera = showOnly(photos.getStepWithIdentifier("6000000000000000000e001e"));
        assertEquals(View.VISIBLE, noCamera.findViewById(com.lorvirix.axon.R.id.camera_error_text).getVisibility());

        // A phone's back camera, mounted at 90°: the photo is taken from its frame.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Registers a back camera at index 0, then declares the camera feature and grants the
        // permission, so the capture step can open it.
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(backend.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(backend.app).grantPermissions(Manifest.permission.CAMERA);
        TaskResult result = run(photos);
        // The answer is a file path, and the file holds the JPEG that ShadowYuvImage wrote.
        assertTrue(new File((String) answer(result, "6000000000000000000e001e")).length() > 0);
        assertEquals("calm", answer(result, "6000000000000000000e001d"));
        assertEquals("hello", answer(result, "6000000000000000000e0020"));
        assertEquals("4", answer(result, "6000000000000000000e0021"));
        StepResult<?> form = result.getStepResult("6000000000000000000e0023");
        // The form's answers are nested in its step result, keyed by question id.
        assertEquals("70", ((StepResult<?>) form.getResultForIdentifier("6000000000000000000e0025")).getResult());
        assertEquals(Arrays.asList(HealthFitDataType.STEP_COUNT_DELTA, HealthFitDataType.HEART_RATE_BPM),
                sorted(GFitPreferences.getHealthTypeGrantedPermissions(backend.app, account(), PermissionAccessType.READ)));
        assertTrue(GFitPreferences.healthTypeIncludesHistorical(backend.app, account(), HealthFitDataType.STEP_COUNT_DELTA));
        assertEquals(Boolean.TRUE, answer(result, "6000000000000000000e0027"));
    }

    private String account() {
        return backend.seeded("accounts").get("_id").getAsString();
    }

    private static List<HealthFitDataType> sorted(List<HealthFitDataType> types) {
        // A null comparator sorts in natural order, which for an enum is declaration order; the
        // list is sorted in place and returned.
        types.sort(null);
        return types;
    }

    private View showOnly(Step step) {
        ViewTaskActivity activity = Robolectric.buildActivity(ViewTaskActivity.class,
                ViewTaskActivity.newIntent(backend.app, new OrderedTask("one", List.of(step)))).setup().get();
        return content(activity);
    }

    private static View content(Activity activity) {
        // The first child of the content view is the layout of the step being shown, and run
        // compares its identity to see the step change.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Answers each step shown until the activity ends, and gives the TaskResult it returns. */
    private TaskResult run(Task task) {
        ViewTaskActivity activity = Robolectric.buildActivity(ViewTaskActivity.class, ViewTaskActivity.newIntent(backend.app, task)).setup().get();
        // Stops after 30 screens so that a step that never advances cannot loop forever; the
        // result-code check then fails instead.
        for (int shown = 0; shown < 30 && !activity.isFinishing(); shown++) {
            View screen = content(activity);
            View skip = screen.findViewById(R.id.rsb_submit_bar_negative);
            // A visible negative button must read Skip, which marks an optional step.
            if (skip != null && skip.isShown()) {
                assertEquals("Skip", ((TextView) skip).getText().toString());
                skip.performClick();
            } else if (screen instanceof RSImageCaptureLayout) {
                takePhoto((RSImageCaptureLayout) screen);
            } else if (screen instanceof RSWebViewLayout) {
                // The page's script would report its answer; here the test does. A first answer
                // that is no number is refused, and the corrected one moves on.
                WebView webView = screen.findViewById(com.lorvirix.axon.R.id.webview);
                RSWebViewLayout.WebAppInterface page = (RSWebViewLayout.WebAppInterface) shadowOf(webView).getJavascriptInterface(
                        activity.getString(com.lorvirix.axon.R.string.md_webview_javascript_prefix));
                page.goForward("four");
                // "four" is refused, and the corrected "4" is the answer the test expects.
                page.goForward("4");
            } else {
                fill(screen);
                screen.findViewById(R.id.rsb_submit_bar_positive).performClick();
                // Takes the next intent the activity started, if any, to see whether Fit
                // permission was requested.
                Intent started = shadowOf(activity).getNextStartedActivity();
                if (started != null && GFitPermissionActivity.class.getName().equals(started.getComponent().getClassName())) {
                    // What the permission activity broadcasts once Fit grants access.
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(GFitSampleUploader.BROADCAST_PERMISSION)
                            .putExtra(GFitSampleUploader.BROADCAST_PERMISSION_RESPONSE, true));
                }
            }
            // Waits until another step's view replaces this one or the activity ends.
            TestBackend.waitUntil(() -> activity.isFinishing() || content(activity) != screen);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        TaskResult result = (TaskResult) shadowOf(activity).getResultIntent().getSerializableExtra(ViewTaskActivity.EXTRA_TASK_RESULT);
        assertNotNull(result);
        return result;
    }

    /** As on a phone: the preview's surface comes up, Capture is tapped and the camera hands over one NV21 frame. */
    private static void takePhoto(RSImageCaptureLayout layout) {
        // The camera preview's first child is the TextureView the camera draws into.
        TextureView texture = (TextureView) layout.preview.getChildAt(0);
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        // Calls the listener with the fake surface, as the system would once the view is ready.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
        // The camera manager is reached through reflection.
        CameraManager manager = ReflectionHelpers.callInstanceMethod(layout.preview.getCameraInstance(), "getCameraManager");
        // Capture is only tapped once the camera is open and previewing.
        TestBackend.waitUntil(() -> manager.getCamera() != null && shadowOf(manager.getCamera()).isPreviewing());
        layout.findViewById(R.id.rsb_submit_bar_positive).performClick();
        ShadowCamera camera = shadowOf(manager.getCamera());
        // The frame is only fed after the capture has registered a preview callback.
        TestBackend.waitUntil(() -> ReflectionHelpers.getField(camera, "previewCallback") != null);
        Camera.Size size = manager.getCamera().getParameters().getPreviewSize();
        // An NV21 frame is width × height × 3/2 bytes, so a 640 × 480 preview gives 460,800 bytes,
        // all zero.
        camera.invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
    }

    /** The JPEG encoder behind YuvImage, whose native code Robolectric lacks: a grey picture of the given size. */
    @Implements(YuvImage.class)
    public static class ShadowYuvImage {
        @Implementation
        protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height, int[] offsets, int[] strides,
                                                      int quality, OutputStream stream, byte[] tempStorage) throws IOException {
            // Ignores the input bytes and encodes a grey image of the given width and height as
            // JPEG; it returns ImageIO's result.
            return ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY), "jpg", stream);
        }
    }

    /** Types into empty fields, picks the first choice of an unanswered group, taps the first image. */
    private static void fill(View view) {
        // A hidden view is skipped together with everything inside it.
        if (!view.isShown()) {
            return;
        }
        // Only empty fields are touched, so answers already there are kept.
        if (view instanceof EditText && ((EditText) view).getText().length() == 0) {
            EditText field = (EditText) view;
            // A date field opens its pickers on a click; each is confirmed as it comes.
            field.performClick();
            for (Dialog dialog; (dialog = ShadowDialog.getLatestDialog()) != null && dialog.isShowing(); ) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (field.getText().length() == 0) {
                // Number fields get "70" and all others get "hello", which are the answers the
                // tests look for.
                field.setText((field.getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER ? "70" : "hello");
            }
        } else if (view instanceof RadioGroup) {
            // An answered group is left alone, and an unanswered one gets its first child clicked.
            if (((RadioGroup) view).getCheckedRadioButtonId() == View.NO_ID) {
                ((RadioGroup) view).getChildAt(0).performClick();
            }
        } else if (view instanceof LinearLayout && ((LinearLayout) view).getChildCount() > 1
                && ((LinearLayout) view).getChildAt(1) instanceof CompoundButton && !((CompoundButton) ((LinearLayout) view).getChildAt(1)).isChecked()) {
            ((LinearLayout) view).getChildAt(1).performClick();
        } else if (view instanceof ImageView && view.hasOnClickListeners()) {
            view.performClick();
            // A clickable image is tapped and its subtree is not searched further.
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                fill(group.getChildAt(i));
                // Stops after the first clickable image among the children, so only that one is
                // tapped.
                if (group.getChildAt(i) instanceof ImageView && group.getChildAt(i).hasOnClickListeners()) {
                    return;
                }
            }
        }
    }
}
