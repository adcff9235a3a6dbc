/*
 * A camera step layout that scans barcodes and saves the first decoded text as the step result.
 * initialize stores the step and result, then initializeStep inflates the layout and picks one of
 * three paths: a permission error with an app-settings button, a continuous scanner, or the
 * no-camera case. The no-camera case either skips an optional step or shows an error. A decoded
 * barcode pauses the scanner and advances through the callbacks. The window-focus and detach hooks
 * pause and resume the scanner only when one was created. Because the no-camera path of an
 * optional step calls callbacks during initialize, setCallbacks has to be called before
 * initialize.
 */
package com.lorvirix.axon.model.researchstack.steps.capture.barcode;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoderFactory;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.lorvirix.axon.R;
import com.lorvirix.axon.model.researchstack.view.MDDecoratedBarcodeView;
import com.lorvirix.axon.utils.AxonUtils;

import java.util.Arrays;
import java.util.List;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.step.layout.StepLayout;
import org.researchstack.backbone.ui.views.SubmitBar;
import org.researchstack.backbone.utils.LocaleUtils;

public class RSBarcodeScannerLayout extends RelativeLayout implements StepLayout {
    /**
     * Kept from the constructor for inflating, looking up localized strings, toasts and starting
     * the settings activity.
     */
    public Context context;
    public RSBarcodeScannerStep step;
    public StepResult<String> result;
    public StepCallbacks callbacks;
    /**
     * Set only on the camera path; stays null otherwise, which is why the lifecycle hooks check
     * it.
     */
    public MDDecoratedBarcodeView barcodeView;
    public RelativeLayout barcodeViewContainer;
    public LinearLayout cameraErrorContainer;
    public Button appSettingsButton;
    public TextView error;

    public RSBarcodeScannerLayout(Context context) {
        super(context);
        this.context = context;
    }

    public RSBarcodeScannerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public RSBarcodeScannerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Limits decoding to the seventeen formats listed here.
     */
    private DecoderFactory createDecoderFactory() {
        List<BarcodeFormat> formats = Arrays.asList(
                BarcodeFormat.AZTEC,
                BarcodeFormat.CODABAR,
                BarcodeFormat.CODE_39,
                BarcodeFormat.CODE_93,
                BarcodeFormat.CODE_128,
                BarcodeFormat.DATA_MATRIX,
                BarcodeFormat.EAN_8,
                BarcodeFormat.EAN_13,
                BarcodeFormat.ITF,
                BarcodeFormat.MAXICODE,
                BarcodeFormat.PDF_417,
                BarcodeFormat.QR_CODE,
                BarcodeFormat.RSS_14,
                BarcodeFormat.RSS_EXPANDED,
                BarcodeFormat.UPC_A,
                BarcodeFormat.UPC_E,
                BarcodeFormat.UPC_EAN_EXTENSION);

        return new DefaultDecoderFactory(formats);
    }

    /**
     * Registered with decodeContinuous. The view is paused before saving so that no second decode
     * reaches onSaveStep while the step advances.
     */
    public BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult scanData) {
            if (scanData != null) {
                barcodeView.pause();
                result.setResult(scanData.getText());
                callbacks.onSaveStep(StepCallbacks.ACTION_NEXT,
                        step, result);
            } else {
                // A null scan shows a short message and leaves the scanner running.
                Toast.makeText(context, LocaleUtils.getLocalizedString(context,
                        R.string.md_barcode_scanner_step_empty), Toast.LENGTH_SHORT)
                        .show();
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    /**
     * Hides the camera area and shows the error with the settings button, coloured in the primary
     * colour with a contrasting text colour.
     */
    private void handleMissingCameraPermission() {
        error.setText(LocaleUtils.getLocalizedString(context, R.string.md_camera_permission_not_granted));
        barcodeViewContainer.setVisibility(View.GONE);
        cameraErrorContainer.setVisibility(View.VISIBLE);
        appSettingsButton.setBackgroundColor(step.getPrimaryColor());
        appSettingsButton.setTextColor(AxonUtils.getContrastColor(step.getPrimaryColor()));
        appSettingsButton.setVisibility(View.VISIBLE);
    }

    private void handleNoCameraPresent() {
        // An optional step advances at once with a null result. A required one shows the error
        // without the settings button, since granting permission would not help.
        if (step.isOptional()) {
            callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, null);
        } else {
            error.setText(LocaleUtils.getLocalizedString(context, R.string.md_image_capture_step_no_camera_error));
            barcodeViewContainer.setVisibility(View.GONE);
            cameraErrorContainer.setVisibility(View.VISIBLE);
            appSettingsButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void initialize(Step step, StepResult result) {
        this.step = (RSBarcodeScannerStep)step;
        this.result = result != null ? result : new StepResult<>(step);

        // Cleared so the lifecycle hooks do nothing until the camera path assigns a new view.
        barcodeView = null;
        initializeStep();
    }

    @Override
    public View getLayout() {
        return this;
    }

    public void initializeStep() {
        // Attached to this layout, so the findViewById calls below search the inflated children.
        LayoutInflater.from(context)
                .inflate(R.layout.md_layout_barcode_scanner_step, this, true);

        SubmitBar submitBar = (SubmitBar)findViewById(R.id.submit_bar);

        // An optional step shows only the negative action, which clears the result and advances. A
        // required step hides the bar, so a scan is the only way forward.
        if (step.isOptional()) {
            submitBar.setNegativeAction(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    result.setResult(null);
                    callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, result);
                }
            });
            submitBar.setNegativeTitleColor(step.getPrimaryColor());
            submitBar.getPositiveActionView().setVisibility(GONE);
            submitBar.getNegativeActionView().setVisibility(VISIBLE);
        } else {
            submitBar.setVisibility(GONE);
        }

        // With no step text, the text view keeps its layout default.
        if (step.getStepText() != null) {
            TextView stepTextView = (TextView)findViewById(R.id.barcode_step_text);
            stepTextView.setText(step.getStepText());
        }

        barcodeViewContainer = (RelativeLayout)findViewById(R.id.barcode_view_container);
        cameraErrorContainer = (LinearLayout)findViewById(R.id.camera_error_container);
        appSettingsButton = (Button)findViewById(R.id.button_open_app_settings);
        error = (TextView)findViewById(R.id.camera_error_text);
        // Opens this app's system details screen and then finishes the activity found from the
        // context.
        appSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setup intent to open system's app settings.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
                context.startActivity(intent);

                // Close current activity
                AxonUtils.getActivity(context).finish();
            }
        });

        // Permission is checked before camera presence, so a device lacking both shows the
        // permission error.
        if (!AxonUtils.deviceHasCameraPermission(context)) {
            handleMissingCameraPermission();
        } else if (AxonUtils.deviceHasCamera(context)) {
            cameraErrorContainer.setVisibility(GONE);
            barcodeView = (MDDecoratedBarcodeView)findViewById(R.id.barcode_scanner);
            barcodeView.getBarcodeView().setDecoderFactory(createDecoderFactory());
            barcodeView.decodeContinuous(barcodeCallback);
            // An empty status text and a hidden viewfinder leave only the camera preview visible.
            barcodeView.setStatusText("");
            barcodeView.getViewFinder().setVisibility(View.INVISIBLE);
            // Starts the camera preview; decoding from the call above begins once frames arrive.
            barcodeView.resume();
        } else {
            handleNoCameraPresent();
        }
    }

    @Override
    public boolean isBackEventConsumed() {
        // Saves with a null result and the previous action, then returns false so the back event
        // is reported as not consumed.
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
        if (barcodeView != null) {
            // Stops the camera when the layout leaves the window.
            barcodeView.pause();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        if (barcodeView != null) {
            // Resumes on gaining focus. On loss, pauseAndWait blocks until the camera is closed.
            if (hasWindowFocus) {
                barcodeView.resume();
            } else {
                barcodeView.pauseAndWait();
            }
        }
    }
}
