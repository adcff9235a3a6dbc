// Stand-in for ResearchStack (not served by any registry here): only the members this app calls.
package org.researchstack.backbone.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.FormStep;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.task.Task;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.permissions.PermissionListener;
import org.researchstack.backbone.ui.permissions.PermissionMediator;
import org.researchstack.backbone.ui.permissions.PermissionResult;
import org.researchstack.backbone.ui.step.layout.StepLayout;

/**
 * Runs a Task one step at a time and returns its TaskResult with RESULT_OK under
 * EXTRA_TASK_RESULT. A TaskResult given under that extra is taken up again (resume).
 */
public class ViewTaskActivity extends AppCompatActivity implements StepCallbacks, PermissionMediator {
    public static final String EXTRA_TASK = "ViewTaskActivity.ExtraTask";
    public static final String EXTRA_TASK_RESULT = "ViewTaskActivity.ExtraTaskResult";
    private static final String EXTRA_COLORS = "ViewTaskActivity.ExtraColors";
    private static final String STATE_STEP = "ViewTaskActivity.Step";

    protected Task task;
    protected TaskResult taskResult;
    private int[] colors;
    private Step currentStep;
    private StepLayout currentStepLayout;

    public static Intent newIntent(Context context, Task task) {
        return new Intent(context, ViewTaskActivity.class).putExtra(EXTRA_TASK, task);
    }

    /** The colours every step is shown in; colorPrimaryDark colours the status bar. */
    public static void themeIntent(Intent intent, int colorPrimary, int colorPrimaryDark, int colorSecondary,
                                   int principalTextColor, int secondaryTextColor, int actionFailedColor) {
        intent.putExtra(EXTRA_COLORS, new int[]{colorPrimary, colorPrimaryDark, colorSecondary,
                principalTextColor, secondaryTextColor, actionFailedColor});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle state = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        task = (Task) getIntent().getSerializableExtra(EXTRA_TASK);
        taskResult = (TaskResult) state.getSerializable(EXTRA_TASK_RESULT);
        if (taskResult == null) {
            taskResult = new TaskResult();
        }
        colors = getIntent().getIntArrayExtra(EXTRA_COLORS);
        if (colors != null) {
            getWindow().setStatusBarColor(colors[1]);
        }
        task.validateParameters();
        String stepId = state.getString(STATE_STEP);
        showStep(stepId != null ? task.getStepWithIdentifier(stepId) : task.getStepAfterStep(null, taskResult));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_TASK_RESULT, taskResult);
        outState.putString(STATE_STEP, currentStep.getIdentifier());
    }

    private void showStep(Step step) {
        applyColors(step);
        StepLayout layout;
        try {
            layout = (StepLayout) step.getStepLayoutClass().getConstructor(Context.class).newInstance(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build the layout of step " + step.getIdentifier(), e);
        }
        layout.initialize(step, taskResult.getStepResult(step.getIdentifier()));
        setActionbarVisible(true);
        layout.setCallbacks(this);
        currentStep = step;
        currentStepLayout = layout;
        setContentView(layout.getLayout());
    }

    private void applyColors(Step step) {
        if (colors == null || step == null) {
            return;
        }
        step.setStepTheme(colors[0], colors[2], colors[3], colors[4], colors[5]);
        if (step instanceof FormStep) {
            for (QuestionStep child : ((FormStep) step).getFormSteps()) {
                applyColors(child);
            }
        }
    }

    /** Ends the task with RESULT_OK and the TaskResult. */
    protected void finishTask() {
        // This stub only sets RESULT_OK with the result and finishes; ResearchStack's activity
        // also stamps the TaskResult's end date before handing it back.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_TASK_RESULT, taskResult));
        finish();
    }

    @Override
    public void onSaveStep(int action, Step step, StepResult result) {
        if (result != null) {
            taskResult.getResults().put(step.getIdentifier(), result);
        }
        // Any action other than ACTION_NEXT or ACTION_PREV is silently ignored in this stub, while
        // ResearchStack also handles its end and no-op actions and throws IllegalArgumentException
        // for an unknown value.
        if (action == ACTION_NEXT) {
            Step next = task.getStepAfterStep(step, taskResult);
            if (next == null) {
                finishTask();
            } else {
                showStep(next);
            }
        } else if (action == ACTION_PREV) {
            Step previous = task.getStepBeforeStep(step, taskResult);
            if (previous == null) {
                onCancelStep();
            } else {
                showStep(previous);
            }
        }
    }

    @Override
    public void setActionbarVisible(boolean visible) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(visible);
        }
    }

    @Override
    public void onCancelStep() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        currentStepLayout.isBackEventConsumed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        currentStepLayout.isBackEventConsumed();
        return true;
    }

    @Override
    public boolean checkIfShouldShowRequestPermissionRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
    }

    @Override
    public void requestPermissions(String... permissions) {
        ActivityCompat.requestPermissions(this, permissions, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && currentStepLayout instanceof PermissionListener) {
            ((PermissionListener) currentStepLayout).onPermissionGranted(new PermissionResult());
        }
    }
}
