package com.lorvirix.axon.model.researchstack.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Shows its one child, a SeekBar, turned upright: the bar spans the container's height, with
 * progress 0 at the bottom.
 */
public class VerticalSeekBarContainer extends FrameLayout {

    public VerticalSeekBarContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The child is measured on its side: as wide as this view is tall, and the other way round.
        getChildAt(0).measure(MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View child = getChildAt(0);
        child.layout(0, 0, bottom - top, right - left);
        // Turned a quarter left about its top-left corner, then moved down by its length.
        child.setPivotX(0);
        child.setPivotY(0);
        child.setRotation(-90);
        child.setTranslationY(bottom - top);
    }
}
