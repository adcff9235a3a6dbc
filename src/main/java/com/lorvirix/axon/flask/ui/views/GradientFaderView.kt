/*
 * Owns a GradientDrawable set as its background and animates that drawable's two colours.
 * setColors stores the pair the animation blends between. The update listener reads startColor and
 * endColor on every frame, so a later setColors call shows up at once. Until setColors is called,
 * both colours are 0.
 */
package com.lorvirix.axon.flask.ui.views

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A frame with a two-colour gradient background whose colours slowly swap back and forth while
 * the loading animation runs.
 */
class GradientFaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val gradient = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(0, 0))
    private var startColor = 0
    private var endColor = 0
    private var animator: ValueAnimator? = null

    init {
        background = gradient
    }

    fun setColors(startColor: Int, endColor: Int) {
        this.startColor = startColor
        this.endColor = endColor
        gradient.colors = intArrayOf(startColor, endColor)
    }

    fun startImageLoadingAnimation() {
        // A second start while one is running is ignored, so there is never more than one
        // animator.
        if (animator != null) return
        val evaluator = ArgbEvaluator()
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 3000
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            // At fraction 0 the colours are (start, end), at 0.5 both are the same midpoint blend,
            // and at 1 they are (end, start). REVERSE then plays that back, so one full swap and
            // return takes 6 seconds.
            addUpdateListener {
                val fraction = it.animatedFraction
                gradient.colors = intArrayOf(
                    evaluator.evaluate(fraction, startColor, endColor) as Int,
                    evaluator.evaluate(fraction, endColor, startColor) as Int
                )
            }
            start()
        }
    }

    fun stopImageLoadingAnimation() {
        animator?.cancel()
        // Clearing the field lets startImageLoadingAnimation run again; the gradient keeps
        // whatever colours the last frame set.
        animator = null
    }
}
