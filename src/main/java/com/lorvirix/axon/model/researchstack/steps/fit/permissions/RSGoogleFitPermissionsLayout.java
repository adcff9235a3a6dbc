/*
 * Shows a Google Fit permission screen as a step and moves on once the permissions the step lists
 * are granted. initialize asks SampleUploader whether the read and write types derived from the
 * step's MDPermission entries are already granted. initializeStep then inflates the views and sets
 * the positive button to Next or Grant. Grant calls requestAuthorization with permissionCallback.
 * On success the callback starts sample upload when a user is signed in and advances the step; on
 * rejection it shows a message and re-arms the Grant button. setCallbacks must run before a back
 * press or the skip button, since those use callbacks directly.
 */
package com.lorvirix.axon.model.researchstack.steps.fit.permissions;

import static org.koin.java.KoinJavaComponent.get;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvirix.axon.R;
import com.lorvirix.axon.managers.uploader.HealthFitDataType;
import com.lorvirix.axon.managers.uploader.SampleUploader;
import com.lorvirix.axon.model.GoogleFit.MDPermission;
import com.lorvirix.axon.utils.AxonUtils;
import com.lorvirix.cortex.api.APIClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.researchstack.backbone.ResourcePathManager;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.ViewWebDocumentActivity;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.step.layout.StepLayout;
import org.researchstack.backbone.ui.step.layout.TextViewLinkHandler;
import org.researchstack.backbone.ui.views.SubmitBar;
import org.researchstack.backbone.utils.LocaleUtils;

public class RSGoogleFitPermissionsLayout extends RelativeLayout implements StepLayout {

    public RSGoogleFitPermissionsStep step;

    public SubmitBar submitBar;
    public TextView permissionStatus;
    public Context context;
    public StepCallbacks callbacks;
    /**
     * Codes compared with MDPermission.getReadWrite: 1 read, 2 write, 3 both. A code of 3 puts the
     * type in both the read list and the write list.
     */
    public int PERMISSION_READ = 1;
    public int PERMISSION_WRITE = 2;
    public int PERMISSION_READ_WRITE = 3;

    /**
     * Shared by the Next and Grant paths, and passed to SampleUploader.requestAuthorization as the
     * result handler.
     */
    public SampleUploader.RequestPermissionCallback permissionCallback = new SampleUploader.RequestPermissionCallback() {
        @Override
        public void onPermissionGranted(@Nullable List<HealthFitDataType> grantedPermissionsRead, @Nullable List<HealthFitDataType> grantedPermissionsWrite) {
            /*
             * Start uploading samples only if a user is already signed in
             */
            if (get(APIClient.class).getCurrentUser() != null) {
                get(SampleUploader.class).startSamplesUpload(getContext(), true);
            }

            // Advances with ACTION_NEXT; when no callbacks are set, the upload still starts but
            // the step does not move.
            if (callbacks != null)
                callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, null);
        }

        @Override
        public void onPermissionRejected() {
            Toast.makeText(context, LocaleUtils
                    .getLocalizedString(getContext(),
                            R.string.md_gfit_permission_not_granted), Toast.LENGTH_SHORT).show();
            // Required steps also show a lasting message in the status view; optional ones only
            // get the toast, since their skip button is visible.
            if (!step.isOptional()) {
                permissionStatus.setText(LocaleUtils.getLocalizedString(context,
                        R.string.md_gfit_permission_are_required));
                permissionStatus.setVisibility(VISIBLE);
            }
            // Re-arms the Grant button, because each click clears the submit bar's actions.
            setPositiveAction(submitBar, false);
        }
    };

    public RSGoogleFitPermissionsLayout(Context context) {
        super(context);
        this.context = context;
    }

    public RSGoogleFitPermissionsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public RSGoogleFitPermissionsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Maps each readable type to its includeHistorical flag. When several entries resolve to the
     * same type, the first wins: entries (type A, read, true) then (type A, read-write, false)
     * give A to true. Write-only entries and sub-types that fromString cannot resolve are left
     * out.
     */
    @NonNull
    private Map<HealthFitDataType, Boolean> getIncludeHistoricalPerType(RSGoogleFitPermissionsStep psStep) {
        Map<HealthFitDataType, Boolean> map = new HashMap<>();
        // The step's permissions list must be set; a null list throws NullPointerException when
        // iterated.
        List<MDPermission> stepPermissions = psStep.getPermissions();
        for (MDPermission p : stepPermissions) {
            String subTypeStr = p.getSubType();
            if (subTypeStr != null) {
                HealthFitDataType dataType = HealthFitDataType.fromString(subTypeStr);
                if (dataType != null && (p.getReadWrite() == PERMISSION_READ || p.getReadWrite() == PERMISSION_READ_WRITE) &&
                        !map.containsKey(dataType)) {
                    map.put(dataType, p.includeHistorical());
                }
            }
        }
        return map;
    }

    /**
     * Collects the distinct types whose code is read or read-write, in first-seen order; the
     * contains check keeps out duplicates.
     */
    private List<HealthFitDataType> getRequiredReadPermissions(RSGoogleFitPermissionsStep s) {
        List<HealthFitDataType> list = new ArrayList<>();
        List<MDPermission> stepPermissions = s.getPermissions();
        for (MDPermission p : stepPermissions) {
            String subTypeStr = p.getSubType();
            if (subTypeStr != null) {
                HealthFitDataType healthFitDataType = HealthFitDataType.fromString(subTypeStr);
                if (healthFitDataType != null && (p.getReadWrite() == PERMISSION_READ || p.getReadWrite() == PERMISSION_READ_WRITE) &&
                        !list.contains(healthFitDataType)) {
                    list.add(healthFitDataType);
                }
            }
        }

        return list;
    }

    /**
     * Same as the read list, but keeps entries whose code is write or read-write.
     */
    private List<HealthFitDataType> getRequiredWritePermissions(RSGoogleFitPermissionsStep s) {
        List<HealthFitDataType> list = new ArrayList<>();
        List<MDPermission> stepPermissions = s.getPermissions();
        for (MDPermission p : stepPermissions) {
            String subTypeStr = p.getSubType();
            if (subTypeStr != null) {
                HealthFitDataType healthFitDataType = HealthFitDataType.fromString(subTypeStr);
                if (healthFitDataType != null && (p.getReadWrite() == PERMISSION_WRITE || p.getReadWrite() == PERMISSION_READ_WRITE) &&
                        !list.contains(healthFitDataType)) {
                    list.add(healthFitDataType);
                }
            }
        }

        return list;
    }

    /**
     * The click listener captures accessGranted, so one call fixes the button's behavior until
     * this runs again. With true, the click passes the already granted lists straight to
     * permissionCallback; with false, it starts authorization from the activity behind context.
     */
    private void setPositiveAction(SubmitBar submitBar, boolean accessGranted) {
        int positiveButtonTitle = accessGranted ? R.string.md_next : R.string.md_grant;
        submitBar.setPositiveTitle(LocaleUtils.getLocalizedString(getContext(), positiveButtonTitle));

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (accessGranted)
                    permissionCallback.onPermissionGranted(getRequiredReadPermissions(step), getRequiredWritePermissions(step));
                else {
                    SampleUploader mSampleUploader = get(SampleUploader.class);
                    mSampleUploader.requestAuthorization(AxonUtils.getActivity(context), getRequiredReadPermissions(step), getRequiredWritePermissions(step), getIncludeHistoricalPerType(step), permissionCallback);
                }
                // After any click the bar has no actions, so further taps do nothing until the
                // rejection path re-arms the button.
                submitBar.clearActions();
            }
        };
        submitBar.setPositiveAction(listener);
    }

    /**
     * Saves with ACTION_PREV to go back, and returns false so the event is not reported as
     * consumed.
     */
    @Override
    public boolean isBackEventConsumed() {
        callbacks.onSaveStep(StepCallbacks.ACTION_PREV, step, null);
        return false;
    }

    @Override
    public void setCallbacks(StepCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void initialize(Step step, StepResult result) {
        // The step must be an RSGoogleFitPermissionsStep or the cast throws ClassCastException.
        this.step = (RSGoogleFitPermissionsStep) step;
        SampleUploader sampleUploader = get(SampleUploader.class);
        boolean accessGranted = sampleUploader.arePermissionsAlreadyGranted(getContext(),
                getRequiredReadPermissions(this.step),
                getRequiredWritePermissions(this.step), getIncludeHistoricalPerType(this.step));
        initializeStep(accessGranted);
    }

    public void initializeStep(boolean accessGranted) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.md_layout_google_fit_permissions_step, this, true);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(step.getTitle());

        TextView question = (TextView) findViewById(R.id.question);
        question.setText(step.getQuestion());
        question.setTextColor(step.getPrincipalTextColor());

        TextView mTextView = findViewById(R.id.title);
        String stepText = step.getText();
        if (stepText != null && !step.getText().isEmpty()) {
            mTextView.setText(step.getText());
            mTextView.setTextColor(step.getPrincipalTextColor());
        } else {
            mTextView.setVisibility(GONE);
        }

        TextView stepDescription = findViewById(R.id.description);
        if (step.getDescription() != null && !step.getDescription().isEmpty()) {
            stepDescription.setVisibility(VISIBLE);
            // The description is parsed as HTML, so its links become clickable through the handler
            // below.
            stepDescription.setText(Html.fromHtml(step.getDescription()));
            stepDescription.setTextColor(step.getSecondaryTextColor());
            stepDescription.setMovementMethod(new TextViewLinkHandler() {
                @Override
                public void onLinkClick(String url) {
                    // Link targets are resolved as HTML resource paths by ResourcePathManager and
                    // opened in ViewWebDocumentActivity under the step title.
                    String filePath = ResourcePathManager.getInstance()
                            .generateAbsolutePath(ResourcePathManager.Resource.TYPE_HTML, url);
                    Intent intent = ViewWebDocumentActivity.newIntentForContent(getContext(),
                            step.getTitle(), filePath);
                    getContext().startActivity(intent);
                }
            });
        } else {
            stepDescription.setVisibility(GONE);
        }

        permissionStatus = findViewById(R.id.permission_status);
        // The status view starts with the granted message and is shown only when access was
        // already granted; the rejection path later reuses it for the required message.
        permissionStatus.setVisibility(accessGranted ? VISIBLE : GONE);
        permissionStatus.setText(LocaleUtils.getLocalizedString(context,
                R.string.md_gfit_permission_granted));

        submitBar = (SubmitBar) findViewById(R.id.submit_bar);
        View positiveAction = submitBar.getPositiveActionView();
        positiveAction.setVisibility(VISIBLE);
        submitBar.setPositiveTitleColor(step.getColorSecondary());
        setPositiveAction(submitBar, accessGranted);

        View negativeAction = submitBar.getNegativeActionView();
        // The skip button appears only for optional steps, and it advances without requesting any
        // permission.
        negativeAction.setVisibility(step.isOptional() ? View.VISIBLE : View.GONE);
        submitBar.setNegativeTitleColor(step.getPrimaryColor());
        submitBar.setNegativeAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, null);
                submitBar.clearActions();
            }
        });
    }

    @Override
    public View getLayout() {
        return this;
    }
}
