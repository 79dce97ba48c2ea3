/*
 * Draws an indeterminate spinner made of two concentric stroked arcs, an outer one and an inner
 * one turned 180 degrees from it, both sharing one start angle, sweep and rotation offset. init
 * reads sizes, colours and timing from styled attributes with resource defaults, and onMeasure or
 * onSizeChanged fit both arc rectangles into a square. resetAnimation builds a chain of mSteps
 * animator sets whose listeners write mStartAngle, mIndeterminateSweep and
 * mIndeterminateRotateOffset and call invalidate, while onDraw only reads those three fields.
 * Attaching to a window or becoming visible starts the chain; detaching or being hidden cancels
 * it.
 */
package sk.calderen.chabad.ui.customview

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import sk.calderen.chabad.R

class DualProgressView : View {
    private var mInnerCircleColor = 0

    /**
     * Returns the size of the view, which is equal to the smaller
     * of the width and height values.
     *
     * @return The size.
     */
    private var mSize = 0
    /**
     * Inset inside mOuterCircleRect by mInnerPadding on every side; updateRectAngleBounds
     * recomputes both rectangles.
     */
    private var mInnerCircleRect: RectF? = null
    private var mOuterCircleRect: RectF? = null

    /**
     * Returns thickness in pixels.
     *
     * @return Thickness in pixels.
     */
    private var mThickness = 0f
    private var mAnimDuration = 0
    private var mSteps = 0
    /**
     * Base angle of the outer arc. It starts from a resource default, is overwritten during the
     * second phase of each step, and is restored by resetAnimation.
     */
    private var mStartAngle = 0f
    private var mIndeterminateSweep = 0f
    /**
     * Added to mStartAngle in onDraw. It climbs linearly by 720 / mSteps per step, so one full
     * chain turns the arcs two extra rounds.
     */
    private var mIndeterminateRotateOffset = 0f

    /**
     * Returns the amount of padding in pixels inside of the arc.
     *
     * @return Amount of padding in pixels.
     */
    private var mInnerPadding = 0f
    private var mOuterCircleColor = 0
    private var mOuterCirclePaint: Paint? = null
    private var mInnerCirclePaint: Paint? = null
    private var mIndeterminateAnimator: AnimatorSet? = null

    /**
     * The constructor for the DualProgressView
     * @param context the context of the application
     */
    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    /**
     * The constructor for the DualProgressView
     * @param context the context of the application
     * @param attrs the attribute set to use from application\res\values\attrs
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    /**
     * The constructor for the DualProgressView
     * @param context the context of the application
     * @param attrs the attribute set to use from application\res\values\attrs
     * @param defStyle adittional styling for specified views
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context, attrs, defStyle
    ) {
        init(attrs, defStyle)
    }

    /**
     * Creates the paints and rectangles first so the later non-null assertions in setPaint and
     * updateRectAngleBounds hold. Step count and start angle come only from resources, while
     * thickness, padding, both colours and duration can be overridden by attributes. The typed
     * array is recycled once every value has been copied out.
     */
    protected fun init(attrs: AttributeSet?, defStyle: Int) {
        mOuterCirclePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mInnerCirclePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mOuterCircleRect = RectF()
        mInnerCircleRect = RectF()
        val resources = resources
        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.DualProgressView, defStyle, 0
        )
        mThickness = typedArray.getDimensionPixelSize(
            R.styleable.DualProgressView_progress_thickness,
            resources.getDimensionPixelSize(R.dimen.default_thickness)
        ).toFloat()
        mInnerPadding = typedArray.getDimensionPixelSize(
            R.styleable.DualProgressView_inner_padding,
            resources.getDimensionPixelSize(R.dimen.default_inner_padding)
        )
            .toFloat()
        mOuterCircleColor = typedArray.getColor(
            R.styleable.DualProgressView_progress_outer_color,
            ContextCompat.getColor(context, R.color.progress_outer_color)
        )
        mInnerCircleColor = typedArray.getColor(
            R.styleable.DualProgressView_progress_inner_color,
            ContextCompat.getColor(context, R.color.progress_inner_color)
        )
        mAnimDuration = typedArray.getInteger(
            R.styleable.DualProgressView_anim_duration,
            resources.getInteger(R.integer.default_anim_duration)
        )
        mSteps = resources.getInteger(R.integer.default_anim_step)
        mStartAngle = resources.getInteger(R.integer.default_start_angle).toFloat()
        typedArray.recycle()
        setPaint()
    }

    /**
     * Both paints are strokes of equal width with butt caps, so the arcs end flat and differ only
     * in colour.
     */
    private fun setPaint() {
        mOuterCirclePaint!!.setColor(mOuterCircleColor)
        mOuterCirclePaint!!.setStyle(Paint.Style.STROKE)
        mOuterCirclePaint!!.strokeWidth = mThickness
        mOuterCirclePaint!!.strokeCap = Paint.Cap.BUTT
        mInnerCirclePaint!!.setColor(mInnerCircleColor)
        mInnerCirclePaint!!.setStyle(Paint.Style.STROKE)
        mInnerCirclePaint!!.strokeWidth = mThickness
        mInnerCirclePaint!!.strokeCap = Paint.Cap.BUTT
    }

    /**
     * The inner arc starts 180 degrees after the outer one: with a base of 30 and an offset of
     * 100, the outer arc starts at 130 and the inner at 310, each with the same sweep. The
     * safe-call chains skip an arc whose rect or paint is null.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        mOuterCircleRect?.let {
            mOuterCirclePaint?.let { paint ->
                canvas.drawArc(
                    it,
                    mStartAngle + mIndeterminateRotateOffset,
                    mIndeterminateSweep,
                    false, paint
                )
            }
        }
        mInnerCircleRect?.let {
            mInnerCirclePaint?.let { paint ->
                canvas.drawArc(
                    it,
                    mStartAngle + mIndeterminateRotateOffset + 180,
                    mIndeterminateSweep,
                    false, paint
                )
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Get the width measurement
        val width = measuredWidth

        // Get the height measurement
        val height = measuredHeight

        // Get the padding so we can calculate the
        // size minus the padding. We are assuming
        // there is the same amount of padding on
        // each side of the view.
        val paddingX = paddingLeft + paddingRight
        val paddingY = paddingTop + paddingBottom

        // Check which is smaller, the width or the height
        // Make the view size the smaller value minus padding.
        // We want the DualProgressView to be circular, so the
        // width and height need to be the same.
        mSize = if (width - paddingX < height - paddingY) {
            width - paddingX
        } else {
            height - paddingY
        }

        // Now the bounds are set, we can create the rectangle used
        // to draw the arcs.
        setMeasuredDimension(mSize + paddingX, mSize + paddingY)
        // The bounds take the size with its padding, as in onSizeChanged.
        mSize = Math.min(measuredWidth, measuredHeight)
        updateRectAngleBounds()
    }

    /**
     * Insets each square by the padding and the full stroke width, reusing the left and top
     * padding for the right and bottom edges. With padding 10, thickness 8 and mSize 120, the
     * outer rect spans 18 to 102; an inner padding of 6 makes the inner one span 24 to 96.
     */
    private fun updateRectAngleBounds() {
        val pLeft = paddingLeft.toFloat()
        val pTop = paddingTop.toFloat()
        mOuterCircleRect!![pLeft + mThickness, pTop + mThickness, mSize - pLeft - mThickness] =
            mSize - pTop - mThickness
        mInnerCircleRect!!.set(
            pLeft + mThickness + mInnerPadding,
            pTop + mThickness + mInnerPadding,
            mSize - pLeft - mThickness - mInnerPadding,
            mSize - pTop - mThickness - mInnerPadding
        )
    }

    /**
     * Takes the smaller side including padding, as onMeasure does, so the rectangles stay square
     * after a layout change.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        mSize = if (w < h) {
            w
        } else {
            h
        }
        updateRectAngleBounds()
    }

    /**
     * Builds one step in two phases of equal length. First the sweep grows from the minimum to
     * maxSweep while the offset rises. Then the start angle advances by the same amount the sweep
     * shrinks, so the arc's leading end holds still while its tail catches up, and the offset
     * keeps rising.
     */
    private fun createIndeterminateAnimator(step: Float): AnimatorSet {
        // With mSteps = 3, maxSweep = 120 * 2 + 15 = 255, and step 1 starts its second phase at
        // -90 + 240 = 150. Each step advances the start by maxSweep - 15, so step i ends exactly
        // where step i + 1 begins.
        val maxSweep = 360f / mSteps * (mSteps - 1) + INDETERMINANT_MIN_SWEEP
        val start = -90f + (maxSweep - INDETERMINANT_MIN_SWEEP) * step

        //Animating the arc's sweep angle
        val sweepAnimator: ValueAnimator = ValueAnimator.ofFloat(INDETERMINANT_MIN_SWEEP, maxSweep)
        // Uses integer division: a duration of 2000 with 3 steps gives 2000 / 3 = 666, then 333 ms
        // per phase, so one step lasts about mAnimDuration / mSteps.
        sweepAnimator.duration = (mAnimDuration / mSteps / 2).toLong()
        sweepAnimator.interpolator = DecelerateInterpolator(1f)
        sweepAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                mIndeterminateSweep = (valueAnimator.animatedValue as Float)
                invalidate()
            }
        })
        sweepAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)

                sweepAnimator.removeAllListeners()
                sweepAnimator.cancel()
            }
        })

        //Animating the arc's rotation offset
        val rotateAnimator1: ValueAnimator = ValueAnimator.ofFloat(
            (step * 720) / mSteps,
            ((0.5f + step) * 720) / mSteps
        )
        rotateAnimator1.duration = (mAnimDuration / mSteps / 2).toLong()
        rotateAnimator1.interpolator = LinearInterpolator()
        rotateAnimator1.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                // There is no invalidate here; the sweep animator running alongside triggers the
                // redraw that picks up this offset.
                mIndeterminateRotateOffset = (valueAnimator.animatedValue as Float)
            }
        })
        rotateAnimator1.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)

                rotateAnimator1.removeAllListeners()
                rotateAnimator1.cancel()
            }
        })

        //Animating the arc's start angle and sweep angle
        val rotateAnimator2: ValueAnimator = ValueAnimator.ofFloat(start, start + maxSweep - INDETERMINANT_MIN_SWEEP)
        rotateAnimator2.duration = (mAnimDuration / mSteps / 2).toLong()
        rotateAnimator2.interpolator = DecelerateInterpolator(1f)
        rotateAnimator2.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                mStartAngle = (valueAnimator.animatedValue as Float)
                // Keeps start plus sweep fixed at start + maxSweep: the sweep is maxSweep at the
                // first frame and falls back to the minimum at the last.
                mIndeterminateSweep = (maxSweep - mStartAngle + start)
                invalidate()
                // Restarting depends on this check, since the outer chain has no end listener.
                // With mSteps = 3, the last step moves the start from 390 to 630 and crosses 620.
                // resetAnimation then cancels the running chain from inside this callback and
                // builds a new one.
                if (mStartAngle > RESETTING_ANGLE) {
                    resetAnimation()
                }
            }
        })
        rotateAnimator2.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)

                rotateAnimator2.cancel()
                rotateAnimator2.removeAllListeners()
            }
        })

        //Animating the arc's rotation offset
        val rotateAnimator3: ValueAnimator = ValueAnimator.ofFloat(
            ((0.5f + step) * 720) / mSteps,
            ((1 + step) * 720) / mSteps
        )
        rotateAnimator3.duration = (mAnimDuration / mSteps / 2).toLong()
        rotateAnimator3.interpolator = LinearInterpolator()
        rotateAnimator3.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                // Like rotateAnimator1, this relies on rotateAnimator2's invalidate to redraw.
                mIndeterminateRotateOffset = (valueAnimator.animatedValue as Float)
            }
        })
        rotateAnimator3.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)

                rotateAnimator3.removeAllListeners()
                rotateAnimator3.cancel()
            }
        })

        val animatorSet = AnimatorSet()
        val builder = animatorSet.play(sweepAnimator)
        builder.with(rotateAnimator1)
        // Phase two starts after rotateAnimator1; the sweep animator has the same duration, so the
        // two phases do not overlap.
        animatorSet.play(rotateAnimator2).with(rotateAnimator3).after(rotateAnimator1)
        return animatorSet
    }

    /**
     * Restores the default start angle and the minimum sweep, cancels a running chain, and builds
     * a fresh AnimatorSet in which each step plays after the previous one. Calling it while
     * animating replaces the chain rather than adding a second one.
     */
    fun resetAnimation() {
        mStartAngle = resources.getInteger(R.integer.default_start_angle).toFloat()
        if (mIndeterminateAnimator != null && mIndeterminateAnimator!!.isRunning) {
            mIndeterminateAnimator!!.cancel()
        }
        mIndeterminateSweep = INDETERMINANT_MIN_SWEEP
        mIndeterminateAnimator = AnimatorSet()
        var previousAnimatorSet: AnimatorSet? = null
        // If mSteps is 0, no step is created and an empty set is started.
        for (i in 0 until mSteps) {
            val animatorSet = createIndeterminateAnimator(i.toFloat())
            val builder = mIndeterminateAnimator!!.play(animatorSet)
            if (previousAnimatorSet != null) {
                builder.after(previousAnimatorSet)
            }
            previousAnimatorSet = animatorSet
        }
        mIndeterminateAnimator!!.start()
    }

    fun startAnimation() {
        resetAnimation()
    }

    /**
     * Cancelling the set also cancels its running children, so the drawn fields freeze at their
     * last values. Nulling the field makes resetAnimation skip its cancel check.
     */
    fun stopAnimation() {
        if (mIndeterminateAnimator != null) {
            mIndeterminateAnimator!!.cancel()
            mIndeterminateAnimator!!.removeAllListeners()
            mIndeterminateAnimator = null
        }
    }

    /**
     * Paired with onDetachedFromWindow, which cancels the chain this starts.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAnimation()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAnimation()
    }

    /**
     * Reacts only to a real change: becoming VISIBLE rebuilds the chain from the start, while
     * becoming INVISIBLE or GONE cancels it. Setting the same value again leaves the animation as
     * it is.
     */
    override fun setVisibility(visibility: Int) {
        val currentVisibility = getVisibility()
        super.setVisibility(visibility)
        if (visibility != currentVisibility) {
            if (visibility == VISIBLE) {
                resetAnimation()
            } else if (visibility == INVISIBLE || visibility == GONE) {
                stopAnimation()
            }
        }
    }

    companion object {
        /**
         * Start angle, in degrees, past which the second phase of a step restarts the whole cycle.
         */
        const val RESETTING_ANGLE = 620
        /**
         * Smallest sweep in degrees; each step begins and ends its arc at this length.
         */
        private const val INDETERMINANT_MIN_SWEEP = 15f
    }
}
