/*
 * Shows an autocomplete question as a ResearchStack step view: typing filters the step's
 * completion list, and tapping a suggestion fills the text field. initialize stores the step and
 * result, then initializeStep inflates the layout and shows only the non-empty title, question and
 * description. It also wires the text watcher, the suggestion adapter and the submit bar. The
 * watcher, the tap handler and the submit check share searchResults and the updatedViaTouch flag.
 * Submit and skip report through callbacks, so setCallbacks must run before the user acts.
 */
package com.lorvirix.axon.model.researchstack.steps.autocomplete;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvirix.axon.R;
import com.lorvirix.axon.model.researchstack.adapter.AutocompleteAdapter;
import com.lorvirix.axon.model.researchstack.view.MDEditText;

import java.util.ArrayList;
import java.util.List;

import org.researchstack.backbone.ResourcePathManager;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.ViewWebDocumentActivity;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.step.layout.StepLayout;
import org.researchstack.backbone.ui.step.layout.TextViewLinkHandler;
import org.researchstack.backbone.ui.views.SubmitBar;
import org.researchstack.backbone.utils.LocaleUtils;

public class RSAutocompleteLayout extends RelativeLayout implements StepLayout {

    /**
     * Suggestions that match the current text. The watcher refills it, and the restricted-answer
     * check on submit reads it.
     */
    @NonNull
    public List<String>           searchResults = new ArrayList<>();
    public List<String>           autocompleteChoices;
    public RSAutocompleteStep     step;
    public MDEditText             textEntry;
    public InputMethodManager     inputMethodManager;
    public AutocompleteAdapter    autocompleteAdapter;
    public StepResult<String>     result;
    public StepCallbacks          callbacks;
    public SubmitBar              submitBar;
    /**
     * Set by a suggestion tap so that the text change the tap causes does not refilter the list.
     */
    public boolean                updatedViaTouch;
    public Context context;

    public RSAutocompleteLayout(Context context) {
        super(context);
        this.context = context;
    }

    public RSAutocompleteLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public RSAutocompleteLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    private void initializeStep() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.md_layout_autocomplete_step, this, true);

        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        autocompleteChoices = step.getCompletionList();
        // Holds every choice until the first typed change refilters it.
        searchResults.clear();
        searchResults.addAll(autocompleteChoices);

        //Submit Bar
        submitBar = findViewById(R.id.submit_bar);

        //Title
        TextView titleTextView = findViewById(R.id.title);
        if (step.getText() != null && !step.getText().isEmpty()) {
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(step.getText());
            titleTextView.setTextColor(step.getPrincipalTextColor());
        } else {
            titleTextView.setVisibility(View.GONE);
        }

        //Question
        TextView questionTextView = findViewById(R.id.question);
        if (step.getQuestion() != null && !step.getQuestion().isEmpty()) {
            questionTextView.setVisibility(View.VISIBLE);
            questionTextView.setText(step.getQuestion());
            questionTextView.setTextColor(step.getPrincipalTextColor());
        } else {
            questionTextView.setVisibility(View.GONE);
        }

        //Description
        TextView descTextView = findViewById(R.id.description);
        if (step.getDescription() != null && !step.getDescription().isEmpty()) {
            descTextView.setVisibility(View.VISIBLE);
            descTextView.setText(Html.fromHtml(step.getDescription()));
            descTextView.setTextColor(step.getSecondaryTextColor());

            // Links in the HTML description are resolved through ResourcePathManager and opened in
            // ViewWebDocumentActivity under the step's title.
            descTextView.setMovementMethod(new TextViewLinkHandler() {
                @Override
                public void onLinkClick(String url) {
                    String pdfPath = ResourcePathManager
                            .getInstance()
                            .generateAbsolutePath(0,
                                    url);
                    Intent intent = ViewWebDocumentActivity
                            .newIntentForContent(getContext(), step.getTitle(), pdfPath);
                    getContext().startActivity(intent);
                }
            });
        } else {
            descTextView.setVisibility(View.GONE);
        }

        //EditText
        textEntry = findViewById(R.id.step_edittext);
        textEntry.styleView(step.getColorSecondary());
        textEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The Next button follows the field state on every change, including changes made
                // by a tap, because this runs before the early return below.
                if (s.length() > 0) {
                    submitBar.setPositiveActionEnabled(step.getColorSecondary());
                }
                else {
                    submitBar.setPositiveActionDisabled();
                }

                // A tap fills the field with a suggestion already in the list. Returning here
                // leaves searchResults unchanged and resets the flag for the next change.
                if (updatedViaTouch) {
                    updatedViaTouch = false;
                    return;
                }

                searchResults.clear();

                if (autocompleteChoices == null) {
                    updatedViaTouch = false;
                    return;
                }

                // Both tests are case-sensitive. With choices Apple and Pineapple and typed text
                // app, prefix mode keeps nothing, while match-anywhere mode keeps Pineapple.
                for (String choice : autocompleteChoices) {
                    if (step.isMatchAnywhere()) {
                        if (choice.contains(s)) {
                            searchResults.add(choice);
                        }
                    }
                    else {
                        if (choice.startsWith(s.toString())) {
                            searchResults.add(choice);
                        }
                    }
                }

                autocompleteAdapter.updateList(searchResults);

                updatedViaTouch = false;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //List
        RecyclerView completionListView = findViewById(R.id.completion_text_list);
        // The adapter starts on the full choice list. It must exist before the setText below,
        // because the watcher passes each refiltered list to it.
        autocompleteAdapter = new AutocompleteAdapter(context, autocompleteChoices, step.getPrincipalTextColor(), (view, position) -> {
            updatedViaTouch = true;
            textEntry.setText(((TextView)view).getText());

            ViewParent parent = textEntry.getParent();
            parent.requestChildFocus(textEntry, textEntry);
        });
        completionListView.setAdapter(autocompleteAdapter);

        //Set previous result
        if (result.getResults().size() > 0) {
            textEntry.setText(result.getResult());
            autocompleteAdapter.updateList(step.getCompletionList());
        }

        //Setup actions
        submitBar.setPositiveTitle(LocaleUtils.getLocalizedString(context, R.string.rsb_next));
        if (TextUtils.isEmpty(textEntry.getText())) {
            submitBar.setPositiveActionDisabled();
        }
        if (step.isOptional()) {
            submitBar.getNegativeActionView().setVisibility(View.VISIBLE);
            submitBar.setNegativeTitleColor(step.getPrimaryColor());
        }
        else {
            submitBar.getNegativeActionView().setVisibility(View.GONE);
        }

        // Skip is shown only for optional steps. It hides the keyboard and saves a null result
        // while moving forward.
        submitBar.setNegativeAction(view -> {
            inputMethodManager.hideSoftInputFromWindow(getLayout().getRootView().getWindowToken(), 0);

            // If skipped, then result is null
            result.setResult(null);
            callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, result);
        });

        // If valid content, return the result of this step
        submitBar.setPositiveAction(view -> {
            Editable text = textEntry.getText();
            if (TextUtils.isEmpty(text)) {
                Toast.makeText(getContext(), LocaleUtils.getLocalizedString(context, R.string.md_autocomplete_step_empty), Toast.LENGTH_SHORT).show();
                return;
            }

            // A restricted step accepts only text exactly equal to an entry of searchResults, the
            // list from the last filtering pass, not the whole choice list.
            if (step.isRestricted() && (searchResults.isEmpty() || !searchResults.contains(text.toString()))) {
                Toast.makeText(getContext(), LocaleUtils.getLocalizedString(context, R.string.md_autocomplete_step_restricted), Toast.LENGTH_SHORT).show();
                return;
            }

            inputMethodManager.hideSoftInputFromWindow(getLayout().getRootView().getWindowToken(), 0);

            // Save result to result
            result.setResult(text.toString());
            callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, result);
            // Actions are cleared only after a successful save; the early returns above leave them
            // in place.
            submitBar.clearActions();
        });
    }

    @Override
    public void initialize(Step step, StepResult result) {
        this.step = (RSAutocompleteStep)step;
        // A missing result is replaced by an empty one for this step, so later code can use result
        // without a null check.
        this.result = (result != null) ? result : new StepResult<>(step);

        initializeStep();
    }

    @Override
    public View getLayout() {
        return this;
    }

    @Override
    public boolean isBackEventConsumed() {
        // Going back saves with ACTION_PREV and no result, then returns false.
        callbacks.onSaveStep(StepCallbacks.ACTION_PREV, step, null);
        return false;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resets the suggestions to the full choice list, which relies on initialize having
        // already set autocompleteChoices.
        searchResults.clear();
        searchResults.addAll(autocompleteChoices);
    }

    @Override
    public void setCallbacks(StepCallbacks callbacks) {
        this.callbacks = callbacks;
    }
}
