package com.lorvirix.testsupport;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Looks views up by what they show. */
public final class Views {
    private Views() {
    }

    /** Whether a TextView under root shows exactly this text. */
    public static boolean showsText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return true;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsText(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
