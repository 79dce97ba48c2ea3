package sk.calderen.chabad.ui.customview

import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient

/**
 * Shows a page's full-screen video: onShowCustomView hides nonVideoLayout and puts the video view
 * into videoLayout; onHideCustomView undoes that. loadingView is what the WebView shows while a
 * video loads. webView is the page this client is set on.
 */
class VideoEnabledWebChromeClient(
    private val nonVideoLayout: View,
    private val videoLayout: ViewGroup,
    private val loadingView: View,
    webView: VideoEnabledWebView
) : WebChromeClient() {

    /**
     * Told true on entering full screen and false on leaving it.
     */
    interface ToggledFullscreenCallback {
        fun toggledFullscreen(fullscreen: Boolean)
    }

    private var toggledFullscreenCallback: ToggledFullscreenCallback? = null

    /**
     * The video view while in full screen, else null.
     */
    private var videoView: View? = null

    fun setOnToggledFullscreen(callback: ToggledFullscreenCallback) {
        toggledFullscreenCallback = callback
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        if (view == null || videoView != null) {
            // Nothing to show, or a video is already full screen: the WebView is told to drop it.
            callback?.onCustomViewHidden()
            return
        }
        videoView = view
        nonVideoLayout.visibility = View.INVISIBLE
        videoLayout.addView(
            view,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        videoLayout.visibility = View.VISIBLE
        toggledFullscreenCallback?.toggledFullscreen(true)
    }

    override fun onHideCustomView() {
        val view = videoView ?: return
        videoView = null
        videoLayout.visibility = View.INVISIBLE
        videoLayout.removeView(view)
        loadingView.visibility = View.GONE
        nonVideoLayout.visibility = View.VISIBLE
        toggledFullscreenCallback?.toggledFullscreen(false)
    }

    /**
     * The WebView shows this view until the video can play.
     */
    override fun getVideoLoadingProgressView(): View? {
        loadingView.visibility = View.VISIBLE
        return loadingView
    }
}
