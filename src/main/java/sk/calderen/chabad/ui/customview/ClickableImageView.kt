/*
 * An image view made clickable in its init block, which runs after whichever constructor is used,
 * and dimmed while pressed.
 */
package sk.calderen.chabad.ui.customview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image button of a screen header: clickable, and dimmed while pressed.
 */
class ClickableImageView : AppCompatImageView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        isClickable = true
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        // A press and its release each change the drawable state, so this runs both times; 0.5
        // halves opacity and 1 restores it.
        alpha = if (isPressed) 0.5f else 1f
    }
}
