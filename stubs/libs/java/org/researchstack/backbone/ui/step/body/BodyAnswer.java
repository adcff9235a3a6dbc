// Stand-in for ResearchStack (not served by any registry here): only the members this app calls.
package org.researchstack.backbone.ui.step.body;

import android.content.Context;

import org.researchstack.backbone.R;
import org.researchstack.backbone.utils.LocaleUtils;

/** Whether an answer is valid, and if not, why: a string resource with its arguments, or a message. */
public class BodyAnswer {
    public static final BodyAnswer VALID = new BodyAnswer(true, 0);
    public static final BodyAnswer INVALID = new BodyAnswer(false, R.string.rsb_invalid_answer_default);

    private final boolean valid;
    private final int reason;
    private final String[] params;
    private final String message;

    public BodyAnswer(boolean valid, int reason, String... params) {
        this.valid = valid;
        this.reason = reason;
        this.params = params;
        this.message = null;
    }

    public BodyAnswer(boolean valid, String message) {
        this.valid = valid;
        this.reason = 0;
        this.params = new String[0];
        this.message = message;
    }

    public boolean isValid() {
        return valid;
    }

    public String getString(Context context) {
        return message != null ? message : LocaleUtils.getLocalizedString(context, reason, (Object[]) params);
    }
}
