/*
 * An EditText that drops focus when the keyboard is dismissed with the back key and can recolor
 * its underline, selection highlight, cursor and selection handles with one tint color. styleView
 * does the coloring: the underline and highlight go through public APIs. The cursor and handles
 * are reached by reflection on private fields of TextView and its internal editor object. If a
 * field is missing on the running platform, the first block gives up silently and the second
 * prints a stack trace.
 */
package com.lorvirix.axon.model.researchstack.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;

import java.lang.reflect.Field;

public class MDEditText extends androidx.appcompat.widget.AppCompatEditText {

    public Context context;

    public MDEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    //Clear focus when the back/hide button is released.
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
            this.clearFocus();
        }
        // The event is still passed on, so the normal back handling still runs after focus is
        // cleared.
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * set correct color to underline
     *
     * @param color
     */
    public void setUnderlineColor(int color) {
        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color));
    }

    /**
     * set colors to the EditText selection indicators
     *
     * @param tintColor
     */
    public void styleView(int tintColor) {
        // An alpha of 30 out of 255 gives a faint highlight; for example, a tint of 0xFF2196F3
        // becomes 0x1E2196F3.
        setHighlightColor(ColorUtils.setAlphaComponent(tintColor, 30));
        setUnderlineColor(tintColor);

        try {
            Field fCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            fCursorDrawableRes.setAccessible(true);
            // The cursor resource id is read from the TextView, loaded and tinted, then stored in
            // the editor's cursor drawable array with the same drawable in both slots.
            int mCursorDrawableRes = fCursorDrawableRes.getInt(this);
            Field fEditor = TextView.class.getDeclaredField("mEditor");
            fEditor.setAccessible(true);
            Object editor = fEditor.get(this);
            Drawable drawable = ContextCompat.getDrawable(context, mCursorDrawableRes);
            drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            Drawable[] drawables = new Drawable[]{drawable, drawable};
            Field fCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
            fCursorDrawable.setAccessible(true);
            fCursorDrawable.set(editor, drawables);
        } catch (Exception ignored) {
        }


        try {
            Field editorField = TextView.class.getDeclaredField("mEditor");
            if (!editorField.isAccessible()) {
                editorField.setAccessible(true);
            }

            Object editor = editorField.get(this);
            Class<?> editorClass = editor.getClass();

            String[] handleNames = {"mSelectHandleLeft", "mSelectHandleRight", "mSelectHandleCenter"};
            String[] resNames = {"mTextSelectHandleLeftRes", "mTextSelectHandleRightRes", "mTextSelectHandleRes"};

            // Handle names and resource names are paired by index: left, right, then center.
            for (int i = 0; i < handleNames.length; i++) {
                Field handleField = editorClass.getDeclaredField(handleNames[i]);
                if (!handleField.isAccessible()) {
                    handleField.setAccessible(true);
                }

                Drawable handleDrawable = (Drawable) handleField.get(editor);

                // A handle the editor has not created yet is loaded from the matching resource id
                // on the TextView instead.
                if (handleDrawable == null) {
                    Field resField = TextView.class.getDeclaredField(resNames[i]);
                    if (!resField.isAccessible()) {
                        resField.setAccessible(true);
                    }
                    int resId = resField.getInt(this);
                    handleDrawable = ContextCompat.getDrawable(context, resId);
                }

                if (handleDrawable != null) {
                    // mutate gives this drawable its own state, so the color filter does not
                    // spread to other users of the same resource.
                    Drawable drawable = handleDrawable.mutate();
                    drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    handleField.set(editor, drawable);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
