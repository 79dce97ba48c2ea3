package sk.calderen.chabad.ui.customview

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * The library's video player page. Its VideoEnabledWebChromeClient moves a full-screen video out
 * of the page into the fragment's video layout.
 */
class VideoEnabledWebView : WebView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
