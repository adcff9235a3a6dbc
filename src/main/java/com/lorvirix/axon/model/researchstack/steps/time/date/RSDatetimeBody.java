/*
 * Shows a date or date-and-time question as a tappable text field that opens a DatePickerDialog
 * and, unless the step is date-only, a TimePickerDialog after it. Each pick writes the answer into
 * the StepResult and shows it in the field in locale format. The defaultYear to defaultMinute
 * fields carry the last saved or picked values, so reopening the dialog starts from them. The
 * shared StepBody.isStepEmpty flag is set to true on construction and to false once an answer is
 * restored or a date is picked. getBodyAnswerState accepts the step when it is optional or has an
 * answer, and getStepResult clears the answer when the step is skipped.
 */
package com.lorvirix.axon.model.researchstack.steps.time.date;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.lorvirix.axon.R;
import com.lorvirix.axon.model.researchstack.view.MDEditText;
import com.lorvirix.axon.utils.AxonUtils;
import java.text.ParseException;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;
import org.researchstack.backbone.utils.LocaleUtils;
import org.researchstack.backbone.utils.TextUtils;

public class RSDatetimeBody implements StepBody {

    public RSDateTimeStep step;
    public StepResult<String> result;

    public Context context;

    public Resources resources;

    /**
     * These are the seeds for the picker dialogs. Zero means "not set yet", which the click
     * handler tests through defaultYear. defaultMonth is zero-based, as Calendar.MONTH is.
     */
    public int defaultDay, defaultMonth, defaultYear, defaultHour, defaultMinute;

    /**
     * Kept so that getBodyAnswerState can return an answer with a message and a highlighted
     * question when this equals 1.
     */
    public int viewType;

    public MDEditText textEntry;
    public TextView question;
    public TextView invalidTime;

    public RSDatetimeBody(Step step, StepResult result) {
        this.step = (RSDateTimeStep) step;
        // Reusing a saved result lets a revisited step keep its answer; otherwise the result
        // starts empty.
        this.result = (result != null) ? result :
                new StepResult<>(step);

        // Marks the step as empty until getBodyView restores an answer or the user picks a date.
        StepBody.isStepEmpty.postValue(true);
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.md_body_datetime_step, parent, false);
        // The context is stored for the dialogs and for updateTextColorCompat, which does nothing
        // until this has run.
        context = parent.getContext();
        resources = parent.getResources();
        this.viewType = viewType;

        textEntry = view.findViewById(R.id.step_edittext);
        textEntry.styleView(step.getColorSecondary());
        if (TextUtils.isEmpty(step.getPlaceholder())) {
            textEntry.setHint(LocaleUtils.getLocalizedString(context, R.string.rsb_hint_step_body_text));
        } else {
            textEntry.setHint(AxonUtils.reformatDateForLocale(context, step.getPlaceholder()));
        }

        question = view.findViewById(R.id.question);
        question.setText(step.getQuestion());
        question.setTextColor(step.getPrincipalTextColor());

        invalidTime = view.findViewById(R.id.invalid_time);
        invalidTime.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(result.getResult())) {
            StepBody.isStepEmpty.postValue(false);
            // This is the raw stored answer under the "answer" key, not the localized text shown
            // in the field.
            String result = this.result.getResults().get("answer");
            String date = step.getDateOnly() ? AxonUtils.reformatDateForLocale(context, result) : AxonUtils.reformatDateTimeForLocale(context, result);
            textEntry.setText(date);
            // The dialog opens on the saved answer.
            try {
                Calendar savedCal = Calendar.getInstance();
                // If parsing fails, the seed fields stay at zero, so the click handler falls back
                // to the default date or the current date through its defaultYear == 0 test.
                savedCal.setTime(AxonUtils.dateFromString(result, step.getDateOnly()));
                defaultYear = savedCal.get(Calendar.YEAR);
                defaultMonth = savedCal.get(Calendar.MONTH);
                defaultDay = savedCal.get(Calendar.DAY_OF_MONTH);
                defaultHour = savedCal.get(Calendar.HOUR_OF_DAY);
                defaultMinute = savedCal.get(Calendar.MINUTE);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        textEntry.setOnClickListener(v -> {
            // A default date is read in UTC, while the fallback below uses the device's local
            // calendar.
            Calendar currentCal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));

            if (step.getDefaultDate() != null) {
                currentCal.setTime(step.getDefaultDate());

                // The time is taken from the default date only in date-time mode and only while
                // the field is empty, so a restored or picked time is not overwritten.
                if (!step.getDateOnly() && textEntry.getText().toString().isEmpty()) {
                    defaultHour = currentCal.get(Calendar.HOUR_OF_DAY);
                    defaultMinute = currentCal.get(Calendar.MINUTE);
                }
            } else {
                currentCal = Calendar.getInstance();
            }

            // When the field already has text and a date was picked in this view, the dialog
            // reopens on the last values picked instead of the default.
            if (textEntry.getText().toString().isEmpty() || defaultYear == 0) {
                defaultYear = currentCal.get(Calendar.YEAR);
                defaultMonth = currentCal.get(Calendar.MONTH);
                defaultDay = currentCal.get(Calendar.DAY_OF_MONTH);
            }

            DatePickerDialog dateDialog = new DatePickerDialog(context, R.style.Axon_Step_DatePicker, (view1, year, month, dayOfMonth) -> {
                defaultDay = dayOfMonth;
                defaultMonth = month;
                defaultYear = year;

                String date = AxonUtils.normalizeDate(year, month, dayOfMonth);

                if (step.getDateOnly()) {
                    textEntry.setText(AxonUtils.reformatDateForLocale(context, date));
                    // In date-only mode the answer has no time part, and the range is enforced
                    // only by the picker's own min and max limits.
                    result.setResult(AxonUtils.generateDatetime(date, null));
                } else {
                    TimePickerDialog timeDialog = new TimePickerDialog(context, R.style.Axon_Step_DatePicker, (timePicker, hour, min) -> {
                        defaultHour = hour;
                        defaultMinute = min;

                        Date currentDate = AxonUtils.generateDate(year, month, dayOfMonth, hour, min);

                        // The bounds are checked only after a time is chosen. A result outside
                        // [minDate, maxDate] shows the message and clears the answer, so
                        // getBodyAnswerState fails unless the step is optional.
                        if ((step.getMinDate() != null && currentDate.before(step.getMinDate())) ||
                                (step.getMaxDate() != null && currentDate.after(step.getMaxDate()))) {
                            invalidTime.setText(LocaleUtils.getLocalizedString(context, R.string.md_datetime_step_time_invalid,
                                    AxonUtils.reformatDateTimeForLocale(context, step.getMinDate()),
                                    AxonUtils.reformatDateTimeForLocale(context, step.getMaxDate())));
                            invalidTime.setVisibility(View.VISIBLE);
                            result.setResult(null);
                        } else {
                            invalidTime.setVisibility(View.GONE);
                            result.setResult(AxonUtils.generateDatetimeStringResponse(year, month, dayOfMonth, hour, min));
                        }
                        // The field shows the chosen date and time even when they were rejected as
                        // out of range.
                        textEntry.setText(String.format("%s %s", AxonUtils.reformatDateForLocale(context, date), AxonUtils.formatTimeForUI(hour, min)));
                    }, defaultHour, defaultMinute, false);

                    timeDialog.setTitle(LocaleUtils.getLocalizedString(context, R.string.md_datetime_step_select_time));
                    timeDialog.show();
                }

                // This is posted once the date is picked, before any time is chosen in the second
                // dialog.
                StepBody.isStepEmpty.postValue(false);
            }, defaultYear, defaultMonth, defaultDay);

            dateDialog.setTitle(LocaleUtils.getLocalizedString(context, R.string.md_datetime_step_select_date));

            if (step.getMinDate() != null) dateDialog.getDatePicker().setMinDate(step.getMinDate().getTime());

            // When there is a default date, the picker is moved to the seed values after the
            // minimum has been applied.
            if (step.getDefaultDate() != null) {
                dateDialog.getDatePicker().updateDate(defaultYear, defaultMonth, defaultDay);
            }

            if (step.getMaxDate() != null) {
                dateDialog.getDatePicker().setMaxDate(step.getMaxDate().getTime());
            } else {
                //if it is date of birth set a max date to current date. This prevents user to choose dates with year greater than current year
                if ("Date of Birth".equalsIgnoreCase((String)question.getText())) {
                    dateDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                }
            }

            dateDialog.show();
        });

        // Set horizontal margins
        Resources resources = parent.getResources();
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.leftMargin = resources.getDimensionPixelSize(R.dimen.md_step_margin_left);
        p.rightMargin = resources.getDimensionPixelSize(R.dimen.md_step_margin_right);
        view.setLayoutParams(p);
        return view;
    }

    @Override
    public BodyAnswer getBodyAnswerState() {
        // The question color is reset on each check, so the emphasis from an earlier failed check
        // goes away once the answer is valid.
        updateTextColorCompat(question, R.color.md_step_text_entry_color);
        if (isFieldConsideredValid()) {
            return BodyAnswer.VALID;
        } else if (viewType == 1){
            updateTextColorCompat(question, R.color.emphasis);
            return new BodyAnswer(false, R.string.md_datetime_step_invalid);
        } else {
            return BodyAnswer.INVALID;
        }
    }

    @Override
    public StepResult getStepResult(boolean skipped) {
        if (skipped) {
            result.setResult(null);
        }

        return result;
    }

    private boolean isFieldConsideredValid() {
        boolean hasResult = result != null && result.getResult() != null;
        // An optional step is always valid, even with no answer.
        return step.isOptional() || hasResult;
    }

    private void updateTextColorCompat(@Nullable TextView textView, @ColorRes int color) {
        // This can be called before getBodyView, when the context is still null, so it returns
        // without doing anything.
        if ((textView == null) || (context == null)) return;
        textView.setTextColor(ContextCompat.getColor(context, color));
    }
}
