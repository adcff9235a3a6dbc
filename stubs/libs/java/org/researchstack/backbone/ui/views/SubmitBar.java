// Stand-in for ResearchStack (not served by any registry here): only the members this app calls.
package org.researchstack.backbone.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.researchstack.backbone.R;

/** A bar with a negative action (left) and a positive action (right). */
public class SubmitBar extends LinearLayout {
    private final TextView positive;
    private final TextView negative;

    public SubmitBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.rsb_layout_submit_bar, this, true);
        positive = findViewById(R.id.rsb_submit_bar_positive);
        negative = findViewById(R.id.rsb_submit_bar_negative);
    }

    public void setPositiveTitle(String title) {
        positive.setText(title);
    }

    public void setPositiveTitleColor(int color) {
        positive.setTextColor(color);
    }

    public void setPositiveAction(View.OnClickListener action) {
        positive.setOnClickListener(action);
    }

    public View getPositiveActionView() {
        return positive;
    }

    public void setPositiveActionEnabled(int color) {
        positive.setEnabled(true);
        positive.setTextColor(color);
    }

    public void setPositiveActionDisabled() {
        positive.setEnabled(false);
        positive.setTextColor(Color.LTGRAY);
    }

    public void setNegativeTitle(String title) {
        negative.setText(title);
    }

    public void setNegativeTitleColor(int color) {
        negative.setTextColor(color);
    }

    public void setNegativeAction(View.OnClickListener action) {
        negative.setOnClickListener(action);
    }

    public View getNegativeActionView() {
        return negative;
    }

    /** Removes both actions, so that a second tap does nothing. */
    public void clearActions() {
        positive.setOnClickListener(null);
        negative.setOnClickListener(null);
    }
}
