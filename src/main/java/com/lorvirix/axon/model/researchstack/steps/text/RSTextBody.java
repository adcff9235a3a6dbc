/*
 * Builds and validates a single text-entry step. getBodyView inflates the layout and sets up the
 * main field from the RSTextStep settings, plus a confirmation field for password-mapped steps. It
 * wires text watchers and focus listeners that recolor underlines and show or hide the
 * valid/invalid icons and reason texts. For secure password-mapped steps, edits are debounced
 * before the text goes to the shared Axon instance's strength check. PasswordStrengthHandler then
 * sets passwordStrong and updates the views on the main thread. getBodyAnswerState decides whether
 * the answer can be accepted and getStepResult stores the text; both rely on views and services
 * that getBodyView must assign first.
 */
package com.lorvirix.axon.model.researchstack.steps.text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;

import com.lorvirix.axon.Axon;
import com.lorvirix.axon.MDAxonInternal;
import com.lorvirix.axon.R;
import com.lorvirix.axon.callbacks.PasswordStrengthCallback;
import com.lorvirix.axon.model.researchstack.view.MDEditText;
import com.lorvirix.axon.utils.AxonUtils;
import com.lorvirix.cortex.model.Fault;

import java.util.List;
import java.util.regex.Pattern;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;
import org.researchstack.backbone.utils.LocaleUtils;

public class RSTextBody implements StepBody {

    public RSTextStep step;
    /**
     * Reused when the caller passes one, so getStepResult writes into that same object; otherwise
     * a new result for this step is created.
     */
    public StepResult<String> result;

    public InputMethodManager inputMethodManager;

    /**
     * Compared only with 1 in getBodyAnswerState, where 1 turns on error styling and a message
     * resource for rejected answers.
     */
    public int viewType;
    public ViewGroup parent;
    public Context context;
    public TextView question;
    public MDEditText textEntry;
    public MDEditText textEntryVerify;
    public ImageView invalidIcon;
    public ImageView validIcon;
    public TextView invalidReasonTitle;
    public TextView invalidReasonDescription;
    /**
     * Built only for secure steps mapped to "password" and null otherwise; it is posted and
     * removed on the handler made in getBodyView, so each edit cancels the pending check.
     */
    public Runnable passwordStrengthValidator;
    /**
     * Set by PasswordStrengthHandler callbacks and cleared on every edit of the main field;
     * getBodyAnswerState accepts a password only while this is true.
     */
    public boolean passwordStrong = false;

    /**
     * Milliseconds to wait after the last edit or loss of focus before the strength check runs;
     * typing three characters 100 ms apart sends only the final text, 250 ms after the third
     * keystroke.
     */
    public static final long PASSWORD_STRENGTH_VALIDATION_DELAY = 250L;

    /**
     * The cast throws ClassCastException for any step that is not an RSTextStep; posting true
     * marks the step empty before any text watcher has fired.
     */
    public RSTextBody(Step step, StepResult result) {
        this.step = (RSTextStep) step;
        this.result = (result != null) ? result : new StepResult<>(step);
        StepBody.isStepEmpty.postValue(true);
    }

    /**
     * Uses matches(), so the whole text must fit the regex: with \d+ the text 12a fails. The
     * pattern is compiled on each call, a malformed regex makes compile throw
     * PatternSyntaxException, and with no regex every text, empty included, is valid.
     */
    private boolean isTextValid(String text) {
        String verificationRegex = step.getValidationRegex();
        if (verificationRegex != null) {
            Pattern pattern = Pattern.compile(verificationRegex);
            return pattern.matcher(text).matches();
        }
        return true;
    }

    /**
     * A null invalid message becomes an empty title, which setFieldAsInvalid hides, so only the
     * red underline and the invalid icon show.
     */
    private void validateRegexField(MDEditText textEntry) {
        if (isTextValid(textEntry.getText().toString())) {
            textEntry.setUnderlineColor(Color.GREEN);
            setFieldAsValid();
        } else {
            textEntry.setUnderlineColor(Color.RED);
            String invalidMessage = step.getInvalidMessage();
            setFieldAsInvalid(invalidMessage != null ? invalidMessage : "", null);
        }
    }

    /**
     * Refreshes the confirmation underline first. The main underline is then green when valid, red
     * when the check failed on non-empty text, and the secondary color when the field is empty.
     * Only the valid branch touches the icon state; the other callers set it themselves before
     * calling.
     */
    private void updatePasswordFieldColor(boolean isValid) {
        String password = textEntry.getText().toString();
        updateSecondaryPasswordFieldUnderlineColor();
        if (isValid) {
            textEntry.setUnderlineColor(Color.GREEN);
            setFieldAsValid();
        } else if (!org.researchstack.backbone.utils.TextUtils.isEmpty(password)) {
            textEntry.setUnderlineColor(Color.RED);
        } else {
            textEntry.setUnderlineColor(step.getColorSecondary());
        }
    }

    /**
     * Both empty gives the secondary color, equal texts give green, and a non-empty confirmation
     * that differs gives red. A non-empty main field with an empty confirmation falls back to the
     * secondary color: main abc with confirmation ab is red, with empty confirmation it is
     * secondary.
     */
    private void updateSecondaryPasswordFieldUnderlineColor() {
        String password = textEntry.getText().toString();
        String passwordVerify = textEntryVerify.getText().toString();
        if (org.researchstack.backbone.utils.TextUtils.isEmpty(password)
                && org.researchstack.backbone.utils.TextUtils.isEmpty(passwordVerify)) {
            textEntryVerify.setUnderlineColor(step.getColorSecondary());
        } else if (password.equals(passwordVerify)) {
            textEntryVerify.setUnderlineColor(Color.GREEN);
        } else if (!org.researchstack.backbone.utils.TextUtils.isEmpty(passwordVerify)) {
            textEntryVerify.setUnderlineColor(Color.RED);
        } else {
            textEntryVerify.setUnderlineColor(step.getColorSecondary());
        }
    }

    /**
     * Clearing both texts means a later setFieldAsInvalid with a null description leaves no old
     * description behind.
     */
    private void setFieldAsValid() {
        invalidReasonTitle.setText("");
        invalidReasonDescription.setText("");

        // Do not show the invalid state
        hideFieldInvalidState();

        showFieldValidState();
    }

    /**
     * An empty title is hidden. The description is joined one item per line and shown only when a
     * list is given, so ["Too short", "Needs a digit"] shows as two lines; with null, the
     * description's text and visibility are left as they were.
     */
    private void setFieldAsInvalid(@NonNull String reasonTitle, List<String> reasonDescription) {
        hideFieldValidState();

        invalidReasonTitle.setText(reasonTitle);
        invalidReasonTitle.setVisibility(reasonTitle.isEmpty() ? View.GONE : View.VISIBLE);

        if (reasonDescription != null) {
            invalidReasonDescription.setText(TextUtils.join("\n", reasonDescription));
            invalidReasonDescription.setVisibility(View.VISIBLE);
        }

        invalidIcon.setVisibility(View.VISIBLE);
    }

    private void showFieldValidState() {
        validIcon.setVisibility(View.VISIBLE);
    }

    private void hideFieldValidState() {
        validIcon.setVisibility(View.GONE);
    }

    private void hideFieldInvalidState() {
        invalidIcon.setVisibility(View.GONE);
        invalidReasonTitle.setVisibility(View.GONE);
        invalidReasonDescription.setVisibility(View.GONE);
    }

    /**
     * Leaves neither state shown; used when the strength check faults.
     */
    private void clearFieldValidations() {
        hideFieldInvalidState();
        hideFieldValidState();
    }

    /**
     * Input type bits are gathered in inputType and applied once, after every option is read, and
     * then copied to the confirmation field. The keyboard service, parent and views stored here
     * are later used by getStepResult and getBodyAnswerState.
     */
    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        View bodyView = inflater.inflate(R.layout.md_body_text_step, parent,
                false /*attachToParent*/);

        this.parent = parent;
        context = parent.getContext();
        this.viewType = viewType;

        inputMethodManager = (InputMethodManager) parent.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);


        textEntry = bodyView.findViewById(R.id.step_edittext);
        textEntryVerify = bodyView.findViewById(R.id.step_edittext_verify);
        invalidIcon = bodyView.findViewById(R.id.invalid_icon);
        validIcon = bodyView.findViewById(R.id.valid_icon);
        invalidReasonTitle = bodyView.findViewById(R.id.invalid_reason_title);
        invalidReasonDescription = bodyView.findViewById(R.id.invalid_reason_description);

        // Tint the loading indicator
        ProgressBar progressBar = bodyView.findViewById(R.id.md_loader);
        // Tints the indeterminate spinner with the step's primary color.
        progressBar.getIndeterminateDrawable()
                .setColorFilter(step.getPrimaryColor(), PorterDuff.Mode.SRC_IN);

        textEntry.styleView(step.getColorSecondary());
        textEntry.setUnderlineColor(step.getColorSecondary());
        textEntryVerify.styleView(step.getColorSecondary());

        if (step.getPlaceholder() != null) {
            textEntry.setHint(step.getPlaceholder());
        }

        question = bodyView.findViewById(R.id.question);
        question.setText(step.getQuestion());
        question.setTextColor(step.getPrincipalTextColor());

        // A placeholder wins over the localized default hint; for secure steps the hint is
        // replaced again further down.
        if (step.getPlaceholder() != null) {
            textEntry.setHint(step.getPlaceholder());
        } else {
            String text = LocaleUtils.getLocalizedString(context, R.string.md_hint_step_body_text);
            textEntry.setHint(text);
        }

        // Zero or a negative value means no limit; setFilters replaces any filters the field
        // already had.
        if (step.getMaxTextLength() > 0) {
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(step.getMaxTextLength());
            textEntry.setFilters(FilterArray);
        }

        // Starts as plain text. The "mobile" mapping switches the class to phone, and the secure
        // and multi-line options OR in their variation and flag bits.
        int inputType = InputType.TYPE_CLASS_TEXT;

        if (step.getAccountMapping() != null &&
                step.getAccountMapping().equals("mobile")) {
            inputType = InputType.TYPE_CLASS_PHONE;
        }

        // Keeps the shared empty flag in step with the main field on every change; the
        // confirmation field never changes it.
        textEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                StepBody.isStepEmpty.postValue(s.length() == 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Live regex checks run only while text is non-empty, so clearing the field keeps the last
        // state on screen. Losing focus validates again, an empty field included.
        if (step.getValidationRegex() != null) {
            textEntry.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() > 0) {
                        validateRegexField(textEntry);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // A view holds one OnFocusChangeListener, so for secure password-mapped steps this one
            // is replaced by the listener set below.
            textEntry.setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus) {
                    validateRegexField(textEntry);
                }
            });
        }

        // Secure steps mask the text and show the secure hint, overriding any placeholder hint set
        // above.
        if (step.getIsSecure()) {
            inputType = inputType | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            textEntry.setTransformationMethod(PasswordTransformationMethod.getInstance());
            textEntry.setHint(LocaleUtils.getLocalizedString(context,
                    R.string.md_hint_step_body_text_secure));

            if (step.getAccountMapping() != null &&
                    step.getAccountMapping().equals("password")) {

                // The no-argument Handler binds to the looper of the thread calling getBodyView,
                // so the delayed validator runs on that thread.
                Handler delayHandler = new Handler();

                // Password strength validation
                passwordStrengthValidator = () -> {
                    // Reads the main field when it runs, not when it was posted, so only the
                    // latest text is checked. Nothing is sent when the shared instance is null;
                    // the cast expects an MDAxonInternal.
                    MDAxonInternal axon = (MDAxonInternal) Axon.sharedInstance();
                    if (axon != null) {
                        axon.validatePasswordStrength(
                                textEntry.getText().toString(),
                                new PasswordStrengthHandler());
                    }
                };

                // Each edit cancels the pending check, drops passwordStrong until a new result
                // arrives, and recolors the confirmation underline. It then schedules a fresh
                // check, so fast typing leads to a single call.
                textEntry.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        delayHandler.removeCallbacks(passwordStrengthValidator);
                        passwordStrong = false;

                        String password = textEntry.getText().toString();
                        String passwordVerify = textEntryVerify.getText().toString();

                        // With an empty main field, or a mismatch against an empty confirmation,
                        // the confirmation underline is left unchanged.
                        if (s.length() > 0) {
                            if (password.equals(passwordVerify)) {
                                textEntryVerify.setUnderlineColor(Color.GREEN);
                            } else if (!org.researchstack.backbone.utils.TextUtils.isEmpty(passwordVerify)) {
                                textEntryVerify.setUnderlineColor(Color.RED);
                            }
                        }

                        // The check is scheduled even for empty text.
                        delayHandler.postDelayed(passwordStrengthValidator, PASSWORD_STRENGTH_VALIDATION_DELAY);
                    }

                    @Override
                    public void afterTextChanged(Editable s) { }
                });

                // Removing first keeps at most one check queued when focus leaves.
                textEntry.setOnFocusChangeListener((v, hasFocus) -> {
                    if (!hasFocus) {
                        delayHandler.removeCallbacks(passwordStrengthValidator);
                        delayHandler.postDelayed(passwordStrengthValidator, PASSWORD_STRENGTH_VALIDATION_DELAY);
                    }
                });
            }
        }

        // Multi-line allows up to 8 lines; otherwise the field is forced to one line.
        if (step.getAllowMultipleLines()) {
            inputType = inputType | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            textEntry.setMaxLines(8);
        } else {
            textEntry.setSingleLine();
            textEntry.setMaxLines(1);
        }

        textEntry.setInputType(inputType);

        // The confirmation field is set up and its container made visible only for "password"
        // mappings; the restore step below still writes into it in every case.
        if (step.getAccountMapping() != null &&
                step.getAccountMapping().equals("password")) {
            // The hint is the localized confirm prefix followed directly by the placeholder text.
            if (step.getPlaceholder() != null) {
                textEntryVerify.setHint(
                        LocaleUtils.getLocalizedString(
                                context,
                                R.string.md_hint_step_body_text_secure_confirm_prefix)
                                + step.getPlaceholder());
            } else {
                textEntryVerify.setHint(
                        LocaleUtils.getLocalizedString(context,
                                R.string.md_hint_step_body_text_secure_confirm));
            }

            if (step.getMaxTextLength() > 0) {
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(step.getMaxTextLength());
                textEntryVerify.setFilters(FilterArray);
            }

            // Live match coloring and the mismatch toast apply only when the step is also secure.
            if (step.getIsSecure()) {
                textEntryVerify.setTransformationMethod(PasswordTransformationMethod.getInstance());

                textEntryVerify.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        updateSecondaryPasswordFieldUnderlineColor();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                // Both fields empty counts as a match, but an empty confirmation against a
                // non-empty password counts as a mismatch and shows the toast.
                textEntryVerify.setOnFocusChangeListener((v, hasFocus) -> {
                    if (!hasFocus) {
                        String passwordText = textEntry.getText().toString();
                        String passwordVerifyText = textEntryVerify.getText().toString();
                        if (!passwordVerifyText.equals(passwordText)) {
                            Toast.makeText(
                                    v.getContext(),
                                    LocaleUtils.getLocalizedString(context, R.string.md_step_body_text_no_match),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                });
            }

            if (step.getAllowMultipleLines()) {
                textEntryVerify.setMaxLines(8);
            } else {
                textEntryVerify.setSingleLine();
                textEntryVerify.setMaxLines(1);
            }

            // Shares the main field's flags, so both fields mask and accept the same kind of
            // input.
            textEntryVerify.setInputType(inputType);

            View textEntryVerifyContainer = bodyView.findViewById(R.id.step_edittext_verify_container);
            textEntryVerifyContainer.setVisibility(View.VISIBLE);
        }

        // A saved answer is restored into both fields only for non-secure steps, so secure entries
        // are always typed again.
        String existingResult = result.getResult();
        if (!org.researchstack.backbone.utils.TextUtils.isEmpty(existingResult) && !step.getIsSecure()) {
            textEntry.setText(existingResult);
            textEntryVerify.setText(existingResult);
        }

        // Gives the body full width with the step's left and right margins.
        Resources resources = parent.getResources();
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = resources.getDimensionPixelSize(R.dimen.md_step_margin_left);
        layoutParams.rightMargin = resources.getDimensionPixelSize(R.dimen.md_step_margin_right);

        bodyView.setLayoutParams(layoutParams);

        return bodyView;
    }

    /**
     * Skipping stores null, and an optional step with empty text also stores null rather than "".
     * A required step stores its text as is. The soft keyboard is hidden from the parent's window
     * in every case.
     */
    @Override
    public StepResult getStepResult(boolean skipped) {
        if (skipped) {
            result.setResult(null);
        } else {
            String text = textEntry.getText().toString();
            if (step.isOptional() && text.isEmpty()) {
                text = null;
            }
            result.setResult(text);
        }

        inputMethodManager.hideSoftInputFromWindow(parent.getWindowToken(), 0);

        return result;
    }

    /**
     * Resets error styling first, then checks non-empty text, the regex, and then the mobile or
     * password rules. When viewType is 1, rejections also apply error styling and carry a message.
     * Otherwise most rejections return INVALID without one. A regex failure with a configured
     * invalid message carries that message whatever the viewType.
     */
    @Override
    public BodyAnswer getBodyAnswerState() {
        badAnswer(false);

        String text = textEntry.getText().toString();

        if (!org.researchstack.backbone.utils.TextUtils.isEmpty(text)) {

            String textToCheck = textEntry.getText().toString();
            if (isTextValid(textToCheck)) {

                if (step.getAccountMapping() != null &&
                        step.getAccountMapping().equals("mobile")) {
                    // A valid number is rewritten in place with AxonUtils.mobileToE164 before
                    // acceptance, so getStepResult later stores the converted text; setText also
                    // fires the watchers.
                    if (AxonUtils.validateMobile(textEntry.getText().toString())) {
                        textEntry.setText(AxonUtils.mobileToE164(textEntry.getText().toString()));
                        return BodyAnswer.VALID;
                    } else if (viewType == 1) {
                        badAnswer(true);

                        return new BodyAnswer(false, R.string.md_text_step_invalid_mobile);
                    } else {
                        return BodyAnswer.INVALID;
                    }
                } else if (step.getAccountMapping() != null &&
                        step.getAccountMapping().equals("password")) {

                    // The weak-password message is the default; it becomes the no-match message
                    // only when the strength check has passed but the confirmation differs. Before
                    // the asynchronous check reports success, any password reports as weak.
                    int verifyMessage = R.string.md_step_body_text_weak_password;

                    if (passwordStrong) {
                        String text2 = textEntryVerify.getText().toString();

                        if (text.equals(text2)) {
                            return BodyAnswer.VALID;
                        } else {
                            verifyMessage = R.string.md_step_body_text_no_match;
                        }
                    }

                    if (viewType == 1) {
                        badAnswer(true);

                        return new BodyAnswer(false, verifyMessage);
                    } else {
                        return BodyAnswer.INVALID;
                    }
                }

                // Any other mapping, or none, is accepted once the regex passes.
                return BodyAnswer.VALID;
            } else {

                String message = step.getInvalidMessage();

                if (viewType == 1) {
                    badAnswer(true);

                    if (message != null && !message.isEmpty()) {
                        return new BodyAnswer(false, message);
                    } else {
                        return new BodyAnswer(false, R.string.md_step_body_text_not_valid);
                    }
                } else {
                    if (message != null && !message.isEmpty()) {
                        return new BodyAnswer(false, message);
                    } else {
                        return BodyAnswer.INVALID;
                    }
                }
            }
        } else if (step.isOptional()) {
            // Empty text is accepted for optional steps. For a required step it is rejected,
            // carrying the hint string as its message when viewType is 1.
            return BodyAnswer.VALID;
        } else if (viewType == 1) {
            badAnswer(true);

            return new BodyAnswer(false, R.string.md_hint_step_body_text);
        }

        return BodyAnswer.INVALID;

    }

    /**
     * Applies the failure color to the question and both fields' background tints, or restores the
     * principal text color and a black tint. Both fields are tinted even when the confirmation
     * field is hidden.
     */
    private void badAnswer(boolean showError) {
        if (showError) {
            question.setTextColor(step.getActionFailedColor());
            ViewCompat.setBackgroundTintList(
                    textEntry,
                    ColorStateList.valueOf(step.getActionFailedColor()));
            ViewCompat.setBackgroundTintList(
                    textEntryVerify,
                    ColorStateList.valueOf(step.getActionFailedColor()));
        } else {
            question.setTextColor(step.getPrincipalTextColor());
            ViewCompat.setBackgroundTintList(
                    textEntry,
                    ColorStateList.valueOf(Color.BLACK));
            ViewCompat.setBackgroundTintList(
                    textEntryVerify,
                    ColorStateList.valueOf(Color.BLACK));
        }
    }

    /**
     * Receives validatePasswordStrength results. Each callback sets passwordStrong at once on the
     * calling thread and posts its view updates to the main looper, so views are touched only on
     * the main thread.
     */
    public class PasswordStrengthHandler implements PasswordStrengthCallback {

        public Handler handler;

        PasswordStrengthHandler() {
            handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void isValid() {
            // Shows the valid icon and green underlines; getBodyAnswerState will then require only
            // a matching confirmation.
            passwordStrong = true;
            handler.post(() -> {
                setFieldAsValid();
                updatePasswordFieldColor(true);
            });
        }

        @Override
        public void isNotValid(@NonNull String errorTitle, @NonNull List<String> errorDescription) {
            // Shows the given title, with the description lines beneath it, and a red underline
            // when the field has text.
            passwordStrong = false;
            handler.post(() -> {
                setFieldAsInvalid(errorTitle, errorDescription);
                updatePasswordFieldColor(false);
            });
        }

        @Override
        public void onFault(@NonNull Fault fault) {
            // A failed check hides both icons and reasons rather than marking the password
            // invalid, yet passwordStrong stays false, so the answer is still rejected as weak.
            passwordStrong = false;
            handler.post(() -> {
                clearFieldValidations();
                updatePasswordFieldColor(false);
            });
        }
    }
}
