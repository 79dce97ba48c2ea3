package sk.calderen.chabad.ui.customview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import sk.calderen.chabad.R

/**
 * One button of the menu grid: an icon (android:src) over a label (android:text), with a count
 * badge and a DualProgressView at the icon's corner. Badge and progress start hidden.
 */
class HomeMenuButton : RelativeLayout {

    private lateinit var icon: ImageView
    private lateinit var label: TextView
    private lateinit var badge: TextView
    private lateinit var progress: DualProgressView

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs, defStyle)
    }

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        LayoutInflater.from(context).inflate(R.layout.home_menu_button, this, true)
        icon = findViewById(R.id.menuButtonIcon)
        label = findViewById(R.id.menuButtonLabel)
        badge = findViewById(R.id.menuButtonBadge)
        progress = findViewById(R.id.menuButtonProgress)

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.HomeMenuButton, defStyle, 0)
        typedArray.getDrawable(R.styleable.HomeMenuButton_android_src)?.let { icon.setImageDrawable(it) }
        label.text = typedArray.getText(R.styleable.HomeMenuButton_android_text)
        typedArray.recycle()

        isClickable = true
    }

    fun setBadgeValue(value: Int) {
        badge.text = value.toString()
    }

    fun showBadge(show: Boolean) {
        badge.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * DualProgressView starts its animation when made visible and stops it when hidden.
     */
    fun showProgressBar(show: Boolean) {
        progress.visibility = if (show) View.VISIBLE else View.GONE
    }
}
