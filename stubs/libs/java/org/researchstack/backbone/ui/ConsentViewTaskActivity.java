// Stand-in for ResearchStack (not served by any registry here): only the members this app calls.
package org.researchstack.backbone.ui;

import android.content.Context;
import android.content.Intent;
import android.text.Html;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.task.Task;
import org.researchstack.backbone.utils.RSHTMLPDFWriter;

/**
 * A task activity that, when the task ends, also writes the consent PDF (each step's title and
 * text, then the date) where RSHTMLPDFWriter.getPDFPath says.
 */
public class ConsentViewTaskActivity extends ViewTaskActivity {

    /** outputDirectory is accepted for the callers; the PDF's place is RSHTMLPDFWriter.getPDFPath. */
    public static Intent newIntent(Context context, Task task, String outputDirectory) {
        return new Intent(context, ConsentViewTaskActivity.class).putExtra(EXTRA_TASK, task);
    }

    @Override
    protected void finishTask() {
        StringBuilder html = new StringBuilder();
        for (Step step = task.getStepAfterStep(null, taskResult); step != null; step = task.getStepAfterStep(step, taskResult)) {
            if (step.getTitle() != null) {
                html.append("<h3>").append(Html.escapeHtml(step.getTitle())).append("</h3>");
            }
            if (step.getText() != null) {
                html.append("<p>").append(step.getText()).append("</p>");
            }
        }
        html.append("<p>").append(DateFormat.getDateTimeInstance().format(new Date())).append("</p>");
        try {
            RSHTMLPDFWriter.writePDF(this, task.getIdentifier(), html.toString());
        } catch (IOException e) {
            throw new IllegalStateException("cannot write the consent PDF", e);
        }
        super.finishTask();
    }
}
