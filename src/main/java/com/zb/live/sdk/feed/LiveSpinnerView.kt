/*
 * Draws a fixed-size loading ring: a faint full circle plus a 90-degree arc whose start angle an
 * animator sweeps once around every 800 ms. refreshAnimation keeps the animator running only while
 * the view is visible and attached, and it runs again on show, attach and visibility changes;
 * detaching always stops it.
 */
package com.zb.live.sdk.feed

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.min

/**
 * Loading spinner that draws a translucent ring track plus a rotating arc.
 */
internal class LiveSpinnerView(
    context: Context,
    attrs: AttributeSet?
) : View(context, attrs) {

    private val density = resources.displayMetrics.density
    /**
     * The stroke is 2dp, for example 6px at density 3.
     */
    private val strokeWidth = 2f * density
    private val arcBounds = RectF()

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@LiveSpinnerView.strokeWidth
        color = Color.argb(56, 255, 255, 255)
    }

    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@LiveSpinnerView.strokeWidth
        strokeCap = Paint.Cap.ROUND
        color = Color.parseColor("#00FEEB")
    }

    private var animator: ValueAnimator? = null
    private var angle: Float = 0f

    /**
     * Makes the spinner visible and refreshes the animation. Calling it again is harmless.
     */
    fun show() {
        if (visibility != VISIBLE) {
            visibility = VISIBLE
        }
        refreshAnimation()
    }

    /**
     * Starts animating the arc unless an animation is already running.
     */
    fun startAnimation() {
        val current = animator
        // Returning early keeps repeated show calls and visibility changes from stacking
        // animators.
        if (current?.isRunning == true) return
        animator = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 800L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                // Each frame stores the angle and redraws; the loop restarts at 0 after 360, so
                // the rotation looks continuous.
                angle = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    /**
     * Stops the animator and drops the reference to it.
     */
    fun stopAnimation() {
        animator?.cancel()
        animator = null
    }

    private fun refreshAnimation() {
        // Checks only this view's own visibility flag together with its attachment.
        if (visibility == VISIBLE && isAttachedToWindow) {
            startAnimation()
        } else {
            stopAnimation()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        refreshAnimation()
    }

    override fun onDetachedFromWindow() {
        stopAnimation()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        refreshAnimation()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The measure specs are ignored: the view is always 22dp square, which is 66px at density
        // 3.
        val size = (22f * density).toInt()
        setMeasuredDimension(size, size)
    }

    override fun onDraw(canvas: Canvas) {
        val halfStroke = strokeWidth / 2f
        val diameter = min(width, height).toFloat()
        // Insetting the bounds by half the stroke keeps the stroke inside the view: a diameter of
        // 66 and a stroke of 6 give a rect from 3 to 63.
        arcBounds.set(halfStroke, halfStroke, diameter - halfStroke, diameter - halfStroke)
        canvas.drawOval(arcBounds, trackPaint)
        // Subtracting 90 starts the arc at twelve o'clock when the angle is 0, since drawArc
        // measures angles from three o'clock.
        canvas.drawArc(arcBounds, angle - 90f, 90f, false, progressPaint)
    }
}
