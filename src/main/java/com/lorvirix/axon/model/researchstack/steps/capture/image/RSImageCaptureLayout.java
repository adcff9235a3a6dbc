/*
 * Implements the image capture step's StepLayout. initialize fills in the texts, loads the
 * template image from the general output directory, wires the submit bar, and either starts the
 * camera preview or shows an error. The positive action runs capture, which asks the camera for a
 * preview frame and writes it as a JPEG. It then, on the main thread, pauses the preview and saves
 * the step forward with the file's path. The skip, capture and back paths all call callbacks
 * directly, so setCallbacks must run before the user can act. The preview is paused whenever the
 * view leaves the window.
 */
package com.lorvirix.axon.model.researchstack.steps.capture.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.SourceData;
import com.journeyapps.barcodescanner.camera.PreviewCallback;
import com.lorvirix.axon.Axon;
import com.lorvirix.axon.MDAxonInternal;
import com.lorvirix.axon.R;
import com.lorvirix.axon.utils.AxonUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.step.layout.StepLayout;
import org.researchstack.backbone.ui.views.SubmitBar;
import org.researchstack.backbone.utils.LocaleUtils;

/**
 * Camera preview under the step's template image. Capture saves the current frame as a JPEG in
 * the app's files and goes on with its path as the result. Without a camera or its permission an
 * error is shown; an optional step can then be skipped.
 */
public class RSImageCaptureLayout extends RelativeLayout implements StepLayout {

    public RSImageCaptureStep step;
    /**
     * Reused when initialize gets one, so an earlier answer carries over. Afterwards it holds the
     * absolute path of the saved JPEG, or null after a skip.
     */
    public StepResult<String> result;
    /**
     * Null until setCallbacks runs.
     */
    public StepCallbacks callbacks;
    public CameraPreview preview;

    public RSImageCaptureLayout(Context context) {
        super(context);
    }

    public RSImageCaptureLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RSImageCaptureLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initialize(Step step, StepResult result) {
        this.step = (RSImageCaptureStep) step;
        // A null result gets a fresh StepResult for this step, so the later setResult calls always
        // have an object to write to.
        this.result = result != null ? result : new StepResult<>(step);
        LayoutInflater.from(getContext()).inflate(R.layout.md_layout_image_capture_step, this, true);

        TextView title = findViewById(R.id.title);
        title.setText(this.step.getText());
        title.setTextColor(this.step.getPrincipalTextColor());
        TextView description = findViewById(R.id.description);
        description.setText(this.step.getDescription());
        description.setTextColor(this.step.getSecondaryTextColor());

        // A missing template file is only logged, and the step still shows without that bitmap.
        if (this.step.getTemplateImage() != null) {
            try {
                // The cast needs the shared instance to be an MDAxonInternal, otherwise a
                // ClassCastException ends initialize here.
                Bitmap template = AxonUtils.getBitmapFromFile(((MDAxonInternal) Axon.sharedInstance()).getGeneralOutputDirectory(),
                        this.step.getTemplateImage().getFilename());
                ((ImageView) findViewById(R.id.template_image)).setImageBitmap(template);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        SubmitBar submitBar = findViewById(R.id.submit_bar);
        submitBar.setPositiveTitle(LocaleUtils.getLocalizedString(getContext(), R.string.md_image_capture_step_capture));
        submitBar.setPositiveTitleColor(this.step.getColorSecondary());
        submitBar.setPositiveAction(v -> capture());
        submitBar.setNegativeTitle(LocaleUtils.getLocalizedString(getContext(), R.string.rsb_step_skip));
        submitBar.setNegativeTitleColor(this.step.getPrimaryColor());
        // Skip stores null as the answer and moves to the next step.
        submitBar.setNegativeAction(v -> {
            this.result.setResult(null);
            callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, this.step, this.result);
        });
        // Only optional steps get a skip button, so a required step can move forward only by
        // capturing.
        submitBar.getNegativeActionView().setVisibility(this.step.isOptional() ? VISIBLE : GONE);

        preview = findViewById(R.id.camera_preview);
        // Permission is checked before the camera hardware. With permission but no camera, the
        // no-camera message is shown. Without permission, the permission message is shown even if
        // a camera exists.
        boolean permitted = AxonUtils.deviceHasCameraPermission(getContext());
        if (permitted && AxonUtils.deviceHasCamera(getContext())) {
            // frontCameraId returns -1 when no camera faces front, and that value is handed to the
            // settings unchanged.
            if (this.step.useFrontCamera()) {
                preview.getCameraSettings().setRequestedCameraId(frontCameraId());
            }
            preview.resume();
        } else {
            // Hiding the capture button means capture can only run after resume was called on the
            // preview.
            preview.setVisibility(GONE);
            submitBar.getPositiveActionView().setVisibility(GONE);
            TextView error = findViewById(R.id.camera_error_text);
            error.setText(LocaleUtils.getLocalizedString(getContext(), permitted
                    ? R.string.md_image_capture_step_no_camera_error : R.string.md_camera_permission_not_granted));
            error.setVisibility(VISIBLE);
        }
    }

    /**
     * Walks camera ids from 0 up to the device's count with the legacy Camera API and returns the
     * first front-facing one. For example, with a back camera at id 0 and a front camera at id 1,
     * it returns 1.
     */
    private int frontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return id;
            }
        }
        return -1;
    }

    /**
     * The frame arrives on the camera's thread; the step is saved back on the main thread.
     */
    private void capture() {
        preview.getCameraInstance().requestPreview(new PreviewCallback() {
            @Override
            public void onPreview(SourceData sourceData) {
                // The name is the step identifier, an underscore and the current time in
                // milliseconds. For example, identifier photo at time 1000 gives photo_1000.jpg in
                // the app's files directory. Captures taken at different milliseconds therefore
                // land in separate files.
                File file = new File(getContext().getFilesDir(), step.getIdentifier() + "_" + System.currentTimeMillis() + ".jpg");
                Bitmap bitmap = sourceData.getBitmap(null, 1);
                try (OutputStream out = new FileOutputStream(file)) {
                    // JPEG at quality 90 on the 0 to 100 scale.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (IOException e) {
                    // A write failure goes to the same error toast and returns before any result
                    // is set, so the step stays on screen and capture can be tried again.
                    onPreviewError(e);
                    return;
                }
                // The preview is paused before the save, and the result is set before onSaveStep
                // reads it.
                post(() -> {
                    preview.pause();
                    result.setResult(file.getAbsolutePath());
                    callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, result);
                });
            }

            @Override
            public void onPreviewError(Exception e) {
                post(() -> Toast.makeText(getContext(), LocaleUtils.getLocalizedString(getContext(),
                        R.string.md_image_capture_step_no_camera_error), Toast.LENGTH_SHORT).show());
            }
        });
    }

    @Override
    public View getLayout() {
        return this;
    }

    @Override
    public boolean isBackEventConsumed() {
        // Back saves the step with no result under ACTION_PREV, then returns false so the event is
        // not reported as consumed.
        callbacks.onSaveStep(StepCallbacks.ACTION_PREV, step, null);
        return false;
    }

    @Override
    public void setCallbacks(StepCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the preview on every way out of the step: capture, skip, back or the view simply
        // being removed.
        preview.pause();
    }
}
