/*
 * Draws a circular progress ring. It draws a full background circle and, over it, an arc whose
 * sweep follows a 0–100 progress value, in a solid color or a vertical linear gradient. The
 * constructor sets up the paints and the optional gradient colors from styled attributes.
 * onMeasure then computes the square drawing bounds and builds the gradient shader, and onDraw
 * draws only once those bounds exist. The two-argument setProgress either updates at once or runs
 * a ValueAnimator whose values pass through updateProgress to the listener and a redraw. Only one
 * animator is kept, and it is cancelled on detach.
 */
package com.jalrovik.common.progress

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.view.animation.OvershootInterpolator
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.jalrovik.common.R
import kotlin.math.max

class ProgressCircularView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val mBackPaint: Paint = Paint().apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        isAntiAlias = true
        isDither = true
    }
    private val mProgPaint: Paint = Paint().apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        isAntiAlias = true
        isDither = true
    }
    /**
     * Null until the first measure pass, so onDraw draws nothing before layout.
     */
    private var mRectF: RectF? = null
    /**
     * Gradient colors; a shader is built only when at least two are present.
     */
    private var mColorArray: IntArray? = null
    private var mProgress = 0
    private var afferentProgress = 0

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.CircularProgressView)
        mBackPaint.apply {
            strokeWidth = array.getDimension(R.styleable.CircularProgressView_backWidth, 5f)
            color = array.getColor(R.styleable.CircularProgressView_backColor, Color.LTGRAY)
        }
        mProgPaint.apply {
            strokeWidth = array.getDimension(R.styleable.CircularProgressView_progWidth, 10f)
            color = array.getColor(R.styleable.CircularProgressView_progColor, Color.BLUE)
            // Both colors must differ from the -1 default for a gradient to be set up.
            val startColor = array.getColor(R.styleable.CircularProgressView_progStartColor, -1)
            val firstColor = array.getColor(R.styleable.CircularProgressView_progFirstColor, -1)
            mColorArray = if (startColor != -1 && firstColor != -1) {
                intArrayOf(startColor, firstColor)
            } else null
        }
        mProgress = array.getInteger(R.styleable.CircularProgressView_progress, 0)
        afferentProgress = mProgress
        array.recycle()
    }

    @SuppressLint("DrawAllocation")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val viewWide = measuredWidth - paddingLeft - paddingRight
        val viewHigh = measuredHeight - paddingTop - paddingBottom
        // Subtracting the wider stroke keeps the centered stroke inside the view; e.g. 200x150
        // with no padding and strokes 5 and 10 gives side 140, left 30, top 5.
        val mRectLength = (Math.min(viewWide, viewHigh) - max(
            mBackPaint.strokeWidth, mProgPaint.strokeWidth
        )).toInt()
        val mRectL = paddingLeft + (viewWide - mRectLength) / 2
        val mRectT = paddingTop + (viewHigh - mRectLength) / 2
        mRectF = RectF(
            mRectL.toFloat(),
            mRectT.toFloat(),
            (mRectL + mRectLength).toFloat(),
            (mRectT + mRectLength).toFloat()
        )
        mColorArray?.let {
            if (it.size > 1) {
                // The gradient runs from y=0 to y=measuredWidth and mirrors beyond, and it is
                // rebuilt on every measure.
                mProgPaint.shader = LinearGradient(
                    0f, 0f, 0f, measuredWidth.toFloat(), it, null, Shader.TileMode.MIRROR
                )
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        mRectF?.let {
            canvas.drawArc(it, 0f, 360f, false, mBackPaint)
            // Integer math truncates the sweep: progress 33 gives 360*33/100 = 118 degrees,
            // starting at 275 degrees.
            canvas.drawArc(it, 275f, (360 * mProgress / 100).toFloat(), false, mProgPaint)
        }
    }

    private var currentAnimator: ValueAnimator? = null

    var progressChanged: ((Int) -> Unit)? = null

    /**
     * The target is clamped, so setProgress(150, 300) animates toward 100.
     */
    fun setProgress(targetProgress: Int, animTime: Long) {
        val validTarget = targetProgress.coerceIn(0, 100)
        // Only a target already reached with no animation running needs nothing.
        if (validTarget == mProgress && currentAnimator?.isRunning != true) return
        // Cancelling makes the old animator's end listener snap progress to its own target, so the
        // new animation starts from there.
        currentAnimator?.cancel()
        afferentProgress = validTarget
        if (animTime <= 0) {
            updateProgress(validTarget)
        } else {
            val animator = ValueAnimator.ofInt(mProgress, validTarget).apply {
                duration = animTime
                // With overshoot, intermediate values briefly pass the target before settling.
                interpolator = OvershootInterpolator()
                addUpdateListener { animation ->
                    val currentValue = animation.animatedValue as Int
                    updateProgress(currentValue)
                }
                addListener(object : AnimatorListenerAdapter() {
                    // This also runs on cancel, so progress always lands on this animator's
                    // target.
                    override fun onAnimationEnd(animation: Animator) {
                        if (mProgress != validTarget) {
                            updateProgress(validTarget)
                        }
                    }
                })
                start()
            }
            currentAnimator = animator
        }
    }

    private fun updateProgress(newProgress: Int) {
        // The listener and the redraw fire only on an actual change.
        if (newProgress != mProgress) {
            mProgress = newProgress
            progressChanged?.invoke(mProgress)
            invalidate()
        }
    }

    fun stopAnimation() {
        currentAnimator?.cancel()
        currentAnimator = null
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAnimation()
    }

    fun getProgress(): Int = mProgress

    /**
     * Sets the value directly, with no clamping, no listener call and no effect on a running
     * animation.
     */
    fun setProgress(afferentProgress: Int) {
        mProgress = afferentProgress
        invalidate()
    }

    fun setBackWidth(width: Int) {
        mBackPaint.strokeWidth = width.toFloat()
        invalidate()
    }

    fun setBackColor(@ColorRes color: Int) {
        mBackPaint.color = ContextCompat.getColor(context, color)
        invalidate()
    }

    fun setProgWidth(width: Int) {
        mProgPaint.strokeWidth = width.toFloat()
        invalidate()
    }

    fun setProgColor(@ColorRes color: Int) {
        // The shader is cleared because a shader overrides the paint color.
        mProgPaint.shader = null
        mProgPaint.color = ContextCompat.getColor(context, color)
        invalidate()
    }

    fun setProgColor(@ColorRes startColor: Int, @ColorRes firstColor: Int) {
        mColorArray = intArrayOf(
            ContextCompat.getColor(context, startColor), ContextCompat.getColor(context, firstColor)
        )
        // Uses the current measuredWidth; the next onMeasure rebuilds the shader from mColorArray.
        mProgPaint.shader = LinearGradient(
            0f, 0f, 0f, measuredWidth.toFloat(), mColorArray!!, null, Shader.TileMode.MIRROR
        )
        invalidate()
    }

    /**
     * Arrays with fewer than two colors are ignored; each resource id is resolved to a color.
     */
    fun setProgColor(@ColorRes colorArray: IntArray?) {
        if (colorArray == null || colorArray.size < 2) {
            return
        } else {
            mColorArray = IntArray(colorArray.size)
            for (i in colorArray.indices) {
                mColorArray!![i] = ContextCompat.getColor(context, colorArray[i])
            }
        }
        mProgPaint.shader = LinearGradient(
            0f, 0f, 0f, measuredWidth.toFloat(), mColorArray!!, null, Shader.TileMode.MIRROR
        )
        invalidate()
    }
}
