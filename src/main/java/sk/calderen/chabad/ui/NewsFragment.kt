/*
 * Shows news items in a two-column grid and, on a tap, slides in a detail pane for one article
 * fetched by id over GraphQL, with two neighbouring items offered as links. The shared list
 * GlobalObjects.newsListApollo feeds both the grid adapter and the neighbour lookup. Scrolling to
 * the end fetches the next page of ten and appends it to that list. A tap or neighbour pick sets
 * currentNewsId, prevPosition and nextPosition before the slide-in animation starts; the
 * animation's start callback calls getArticle, and its response fills the pane through
 * showNewsApollo. Back closes the pane first and otherwise opens the menu.
 */
package sk.calderen.chabad.ui

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.Animation.AnimationListener
import android.view.animation.AnimationUtils
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.analytics.FirebaseAnalytics

import okhttp3.OkHttpClient

import sk.calderen.chabad.R
import sk.calderen.chabad.adapter.ApolloNewsAdapter
import sk.calderen.chabad.utils.GlobalObjects

import unnamed.ArticleQuery
import unnamed.MyNewsQuery

class NewsFragment : Fragment(), OnBackPressed {

    lateinit var mFirebaseAnalytics: FirebaseAnalytics
    /**
     * Id of the article shown or about to be shown. shareNews and the original-article line in
     * showNewsApollo also read it.
     */
    var currentNewsId: Int = 0
    /**
     * prevNewsId and nextNewsId are what the two neighbour tiles open through showNewsMore.
     * prevPosition and nextPosition index the same two items in GlobalObjects.newsListApollo for
     * drawing the tiles.
     */
    var prevNewsId: Int = 0
    var nextNewsId: Int = 0
    var nextPosition: Int = 0
    var prevPosition: Int = 0
    lateinit var header: RelativeLayout
    lateinit var newsDetail: ScrollView
    lateinit var newsImage: ImageView
    lateinit var newsTitle: TextView
    lateinit var newsContent: WebView
    lateinit var backToAll: TextView
    lateinit var news1: LinearLayout
    lateinit var text1: TextView
    lateinit var image1: ImageView
    lateinit var category1: TextView
    lateinit var news2: LinearLayout
    lateinit var text2: TextView
    lateinit var image2: ImageView
    lateinit var category2: TextView
    lateinit var progressBar: LinearLayout
    lateinit var moreBlock: RelativeLayout
    lateinit var shareButton: ImageView
    lateinit var newsList: RecyclerView
    var isLoading: Boolean = false
    lateinit var adapterApollo: ApolloNewsAdapter
    lateinit var client: ApolloClient
    /**
     * anim slides the detail pane in and animBg moves the grid with it. animBack and animBackBg do
     * the reverse.
     */
    lateinit var anim: Animation
    lateinit var animBg: Animation
    lateinit var animBack: Animation
    lateinit var animBackBg: Animation

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The assignment to systemUiVisibility replaces every other flag with the light-status-bar
        // flag, so the status bar icons draw dark on the white bar.
        activity?.window?.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = Color.WHITE
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireActivity())

        client = setupApollo()

        val view = inflater.inflate(R.layout.fragment_news, container, false)

        anim = AnimationUtils.loadAnimation(context, R.anim.right_left)
        animBg = AnimationUtils.loadAnimation(context, R.anim.right_left_bg)
        // Starting the slide-in makes the pane visible and sends the article request, so loading
        // overlaps the animation. When the slide-in ends, the grid goes GONE under the pane.
        anim.setAnimationListener(object: AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                newsList.visibility = View.GONE
            }

            override fun onAnimationStart(animation: Animation?) {
                newsDetail.visibility = View.VISIBLE
                getArticle(currentNewsId)
            }
        })
        animBackBg = AnimationUtils.loadAnimation(context, R.anim.left_right_bg)
        animBack = AnimationUtils.loadAnimation(context, R.anim.left_right)
        // When the slide-out starts, the grid comes back with its own animation. When it ends, the
        // pane is scrolled to the top and hidden, so the next article opens at its start.
        animBack.setAnimationListener(object: AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                newsDetail.fullScroll(View.FOCUS_UP)
                newsDetail.visibility = View.GONE
            }

            override fun onAnimationStart(animation: Animation?) {
                newsList.visibility = View.VISIBLE
                newsList.startAnimation(animBackBg)
            }
        })

        header = view.findViewById(R.id.header)

        view.findViewById<ImageView>(R.id.menuButton).setOnClickListener {
            showMenu()
        }

        shareButton = view.findViewById(R.id.shareButton)
        shareButton.setOnClickListener {
            shareNews()
        }

        newsDetail = view.findViewById(R.id.newsDetail)

        newsImage = view.findViewById(R.id.newsImage)

        newsTitle = view.findViewById(R.id.newsTitle)
        newsContent = view.findViewById(R.id.newsContent)

        backToAll = view.findViewById(R.id.backToAll)
        backToAll.setOnClickListener {
            showNewsList()
        }

        // JavaScript runs inside the article HTML, while file access from the content stays off.
        newsContent.settings.javaScriptEnabled = true
        newsContent.settings.allowFileAccess = false
        newsContent.settings.allowFileAccessFromFileURLs = false
        newsContent.settings.allowUniversalAccessFromFileURLs = false

        news1 = view.findViewById(R.id.news1)
        text1 = view.findViewById(R.id.text1)
        image1 = view.findViewById(R.id.image1)
        category1 = view.findViewById(R.id.category1)
        // The first tile opens the prev neighbour and the second tile opens the next one.
        news1.setOnClickListener {
            showNewsMore(true)
        }
        news2 = view.findViewById(R.id.news2)
        text2 = view.findViewById(R.id.text2)
        image2 = view.findViewById(R.id.image2)
        category2 = view.findViewById(R.id.category2)
        news2.setOnClickListener {
            showNewsMore(false)
        }

        progressBar = view.findViewById(R.id.progressBar)
        moreBlock = view.findViewById(R.id.more_block)

        newsList = view.findViewById(R.id.newsList)
        val manager = GridLayoutManager(activity, 2)
        // Position 0 spans both columns and every other item takes one. For example, item 0 fills
        // row one, items 1 and 2 share row two, and items 3 and 4 share row three.
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when (position) {
                    0 -> 2
                    else -> 1
                }
            }
        }

        newsList.layoutManager = manager
        // The adapter is built over GlobalObjects.newsListApollo, which loadMoreNews appends to
        // before calling notifyDataSetChanged. The !! throws if the fragment has no context.
        adapterApollo = context?.let { ApolloNewsAdapter(GlobalObjects.newsListApollo, it) }!!
        newsList.adapter = adapterApollo

        // This only redraws what the shared list already holds; no request is made here.
        loadNews()

        // Neighbours are picked from adapter positions. With 10 items, tapping 0 gives prev 1 and
        // next 2, tapping the last item (9) gives prev 8 and next 7, and tapping 4 gives prev 3
        // and next 5. With two items or fewer, both ids point to item 0, the positions keep their
        // old values, and the neighbour block is hidden.
        newsList.addOnItemClickListener(object: NewsFragment.OnItemClickListener {
            override fun onItemClicked(position: Int, view: View) {
                currentNewsId = (newsList.adapter as ApolloNewsAdapter).getSelectedId(position)

                if (GlobalObjects.newsListApollo.size > 2) {
                    moreBlock.visibility = View.VISIBLE
                    if (position == 0) {
                        prevNewsId = (newsList.adapter as ApolloNewsAdapter).getSelectedId(1)
                        nextNewsId = (newsList.adapter as ApolloNewsAdapter).getSelectedId(2)
                        prevPosition = 1
                        nextPosition = 2
                    } else {
                        if (position == (newsList.adapter as ApolloNewsAdapter).itemCount - 1) {
                            prevNewsId = (newsList.adapter as ApolloNewsAdapter).getSelectedId(position - 1)
                            nextNewsId = (newsList.adapter as ApolloNewsAdapter).getSelectedId(position - 2)
                            prevPosition = position - 1
                            nextPosition = position - 2
                        } else {
                            prevNewsId = (newsList.adapter as ApolloNewsAdapter).getSelectedId(position - 1)
                            nextNewsId = (newsList.adapter as ApolloNewsAdapter).getSelectedId(position + 1)
                            prevPosition = position - 1
                            nextPosition = position + 1
                        }
                    }
                } else {
                    prevNewsId = (newsList.adapter as ApolloNewsAdapter).getSelectedId(0)
                    nextNewsId = (newsList.adapter as ApolloNewsAdapter).getSelectedId(0)
                    moreBlock.visibility = View.GONE
                }

                // The pane is made visible before the animation so the slide is drawn. Starting
                // anim also triggers getArticle(currentNewsId) through its listener.
                newsDetail.visibility = View.VISIBLE

                newsDetail.startAnimation(anim)
                newsList.startAnimation(animBg)
            }
        })

        // The listener stores the counts on every scroll and checks them each time scrolling
        // changes state, so a load starts only once the list has come to rest.
        newsList.setOnScrollListener(object: RecyclerView.OnScrollListener() {
            private var currentFirstVisibleItem = 0
            private var currentVisibleItemCount = 0
            private var currentTotalItemCount = 0
            private var currentScrollState = 0

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                this.currentFirstVisibleItem = manager.findFirstVisibleItemPosition()
                this.currentVisibleItemCount = recyclerView.childCount
                this.currentTotalItemCount = recyclerView.adapter!!.itemCount
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                this.currentScrollState = newState
                this.isScrollCompleted()
            }

            private fun isScrollCompleted() {
                // The load fires when the remaining items fit in the attached children and the
                // list is idle. For example, 20 items, first visible 16 and 4 children give 20 -
                // 16 = 4 ≤ 4, so the next page is requested.
                if (this.currentTotalItemCount-currentFirstVisibleItem <= currentVisibleItemCount
                    && this.currentScrollState == RecyclerView.SCROLL_STATE_IDLE

                ) {
                    // isLoading blocks a second page request while one is in flight. It is cleared
                    // on the UI thread once the response, or a failure, arrives.
                    if (!isLoading) {
                        isLoading = true
                        loadMoreNews()
                    }
                }
            }
        })

        enterAnimation()

        return view
    }

    /**
     * Sends a plain-text link ending in currentNewsId through the system chooser, with no chooser
     * title.
     */
    private fun shareNews() {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_TEXT, "http://news.example/?p=" + currentNewsId)
        shareIntent.type = "text/plain"
        startActivity(Intent.createChooser(shareIntent, null))
    }

    /**
     * The pane is scrolled to the top first because it stays visible while the next article loads
     * into it.
     */
    private fun showNewsMore(prev: Boolean) {
        newsDetail.fullScroll(View.FOCUS_UP)

        if (prev) {
            currentNewsId = prevNewsId
        } else {
            currentNewsId = nextNewsId
        }

        // This applies the same neighbour rule as the grid tap, but the index is found by matching
        // the id in the shared list rather than taken from an adapter position.
        val index = GlobalObjects.newsListApollo.indexOfFirst { it.id() == currentNewsId }

        if (GlobalObjects.newsListApollo.size > 2) {
            moreBlock.visibility = View.VISIBLE

            if (index == 0) {
                prevNewsId = GlobalObjects.newsListApollo[1].id()
                nextNewsId = GlobalObjects.newsListApollo[2].id()
                prevPosition = 1
                nextPosition = 2
            } else {
                if (index == GlobalObjects.newsListApollo.size - 1) {
                    prevNewsId = GlobalObjects.newsListApollo[index - 1].id()
                    nextNewsId = GlobalObjects.newsListApollo[index - 2].id()
                    prevPosition = index - 1
                    nextPosition = index - 2
                } else {
                    prevNewsId = GlobalObjects.newsListApollo[index - 1].id()
                    nextNewsId = GlobalObjects.newsListApollo[index + 1].id()
                    prevPosition = index - 1
                    nextPosition = index + 1
                }
            }
        } else {
            prevNewsId = GlobalObjects.newsListApollo[0].id()
            nextNewsId = GlobalObjects.newsListApollo[0].id()
            moreBlock.visibility = View.GONE
        }
        shareButton.visibility = View.VISIBLE
        newsDetail.visibility = View.VISIBLE
        newsDetail.startAnimation(anim)
    }

    /**
     * Only the share button is hidden here. animBack's listener brings the grid back and hides the
     * pane.
     */
    private fun showNewsList() {
        shareButton.visibility = View.GONE
        newsDetail.startAnimation(animBack)
    }

    /**
     * Asks for a single article by id, with its image sized 300 by 200.
     */
    private fun getArticle(selectedId: Int) {
        client.query(
            ArticleQuery.builder()
                .id(selectedId.toString())
                .aiWidth(300)
                .aiHeight(200)
                .build()
        ).enqueue(object : ApolloCall.Callback<ArticleQuery.Data>() {
            override fun onFailure(e: ApolloException) {
                //TODO: Exception handling
                e.printStackTrace()
            }

            // The UI work is posted to the main thread because it touches views. If the fragment
            // has no activity, the response is dropped. Only the first returned article is shown,
            // and an empty or null result changes nothing.
            override fun onResponse(response: Response<ArticleQuery.Data>) {
                activity?.runOnUiThread {
                    response.data()?.news()?.firstOrNull()?.let { showNewsApollo(it) }
                }
            }
        })
    }

    /**
     * Fills the pane with the article image, title and HTML body, then fills the two neighbour
     * tiles from prevPosition and nextPosition. Those positions must already be set when the
     * response arrives.
     */
    fun showNewsApollo(article: ArticleQuery.New) {
        var requestOptions = RequestOptions()
        requestOptions = requestOptions.centerCrop()
        requestOptions = requestOptions.placeholder(R.drawable.splash_logo)

        var url = ""
        // The URL comes from the first option of the first media entry. It stays empty when there
        // is no media or no option.
        if (article.fragments().articleImage().media()!!.isNotEmpty()) {
            if (article.fragments().articleImage().media()!![0]!!.options()!!.isNotEmpty()) {
                url = article.fragments().articleImage().media()!![0].options()!![0].url()!!
            }
        }

        Glide.with(requireContext())
            .asBitmap()
            .load(url)
            .dontAnimate()
            .apply(requestOptions)
            .into(newsImage)

        shareButton.visibility = View.VISIBLE

        // The stylesheet path is relative. It resolves against the asset base URL passed to
        // loadDataWithBaseURL below, so style.css comes from the app's assets.
        var text =
            "<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\" />"
        // The flagged fromHtml overload exists from API 24; older devices use the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            newsTitle.text = Html.fromHtml(
                article.title(),
                Html.FROM_HTML_MODE_COMPACT
            )
        } else {
            newsTitle.text = Html.fromHtml(article.title())
        }
        text += article.content()
        // The original_article string resource is used as a format string, with currentNewsId
        // filling its placeholder.
        text += String.format(getString(R.string.original_article), currentNewsId)
        newsContent.loadDataWithBaseURL("file:///android_asset/", text, "text/html", "utf-8", null)

        // These indices come from the last tap or neighbour pick, not from the article in the
        // response.
        val news1 = GlobalObjects.newsListApollo[prevPosition]
        val news2 = GlobalObjects.newsListApollo[nextPosition]

        var imagePath = ""
        if (news1.fragments().thumbnail().media()!!.isNotEmpty()) {
            if (news1.fragments().thumbnail().media()!![0].options()!!.isNotEmpty()) {
                imagePath = news1.fragments().thumbnail().media()!![0].options()!![0].url()!!
            }
        }

        Glide.with(requireContext())
            .asBitmap()
            .load(imagePath)
            .apply(requestOptions)
            .into(image1)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            text1.text = Html.fromHtml(
                news1.title(),
                Html.FROM_HTML_MODE_COMPACT
            )
        } else {
            text1.text = Html.fromHtml(news1.title())
        }

        imagePath = ""
        if (news2.fragments().thumbnail().media()!!.isNotEmpty()) {
            if (news2.fragments().thumbnail().media()!![0].options()!!.isNotEmpty()) {
                imagePath = news2.fragments().thumbnail().media()!![0].options()!![0].url()!!
            }
        }

        Glide.with(requireContext())
            .asBitmap()
            .load(imagePath)
            .apply(requestOptions)
            .into(image2)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            text2.text = Html.fromHtml(
                news2.title(),
                Html.FROM_HTML_MODE_COMPACT
            )
        } else {
            text2.text = Html.fromHtml(news2.title())
        }
    }

    /**
     * Each child gets a click listener when it is attached and loses it when it is detached. The
     * position is read from the view holder at click time, so it matches the item currently bound
     * to that child.
     */
    fun RecyclerView.addOnItemClickListener(onClickListener: OnItemClickListener) {
        this.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewDetachedFromWindow(view: View) {
                view.setOnClickListener(null)
            }

            override fun onChildViewAttachedToWindow(view: View) {
                view.setOnClickListener {
                    val holder = getChildViewHolder(view)
                    onClickListener.onItemClicked(holder.adapterPosition, view)
                }
            }
        })
    }

    interface OnItemClickListener {
        fun onItemClicked(position: Int, view: View)
    }

    /**
     * Clears the whole back stack, then swaps the container to MenuFragment with a fade. The
     * transaction is begun before the pop and committed after it.
     */
    private fun showMenu() {
        val menuFragment = MenuFragment()

        val fragmentManager = activity?.supportFragmentManager
        val fragmentTransaction = fragmentManager?.beginTransaction()

        fragmentManager?.popBackStack(
            null,
            FragmentManager.POP_BACK_STACK_INCLUSIVE
        )
        fragmentTransaction?.setCustomAnimations(
            R.anim.fade_in,
            R.anim.fade_out
        )
        fragmentTransaction?.replace(R.id.fragment_container, menuFragment)
        fragmentTransaction?.commit()
    }

    /**
     * With the pane open, back returns to the grid; otherwise it leaves for the menu.
     */
    override fun onBackPressed() {
        if (newsDetail.visibility == View.VISIBLE) {
            showNewsList()
        } else {
            showMenu()
        }
    }

    override fun onPause() {
        super.onPause()
        exitAnimation()
    }

    /**
     * Logs the screen view on every resume. The cast throws if the host activity is not
     * MainActivity.
     */
    override fun onResume() {
        super.onResume()
        logToFirebaseViewModule()
        (requireActivity() as MainActivity).setLanguage()
    }

    /**
     * Sends two events: the standard screen view and a custom view_module event, both naming this
     * screen "news".
     */
    private fun logToFirebaseViewModule() {
        var bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "news")
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW,bundle)
        bundle = Bundle()
        bundle.putString("name", "news")
        mFirebaseAnalytics.logEvent("view_module",bundle)
    }

    /**
     * The grid grows from 70% to full size around its bottom centre, while the header slides down
     * from one header height above its place, both over 200 ms.
     */
    private fun enterAnimation() {
        val animation = ScaleAnimation(
            0.7f, 1f, 0.7f, 1f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 1f
        )
        animation.duration = 200
        newsList.startAnimation(animation)
        val animation2 = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f
        )
        animation2.duration = 200
        header.startAnimation(animation2)
    }

    /**
     * The reverse of enterAnimation: the grid shrinks to 70% and the header slides up out of view.
     */
    private fun exitAnimation() {
        val animation = ScaleAnimation(
            1f, 0.7f, 1f, 0.7f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 1f
        )
        animation.duration = 200
        newsList.startAnimation(animation)
        val animation2 = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f
        )
        animation2.duration = 200
        header.startAnimation(animation2)
    }

    /**
     * The server URL comes from a system property and falls back to a built-in default when the
     * property is unset.
     */
    private fun setupApollo(): ApolloClient {
        val okHttpClient = OkHttpClient.Builder()
            .build()

        return ApolloClient.builder()
            .serverUrl(System.getProperty("chabad.url.graphql.news", "https://graphql.example/graphql"))
            .okHttpClient(okHttpClient)
            .build()
    }

    fun loadNews() {
        adapterApollo.notifyDataSetChanged()
    }

    /**
     * The page counter is raised before the request, and the offset is page times ten. For
     * example, page 0 becomes 1, so items 10 to 19 are requested.
     */
    fun loadMoreNews() {
        progressBar.visibility = View.VISIBLE

        GlobalObjects.page = GlobalObjects.page + 1
        client.query(
            MyNewsQuery.builder()
                .count(10)
                .offset(GlobalObjects.page * 10)
                .tWidth(300)
                .tHeight(200)
                .build()
        ).enqueue(object : ApolloCall.Callback<MyNewsQuery.Data>() {
            override fun onFailure(e: ApolloException) {
                //TODO: Exception handling
                e.printStackTrace()
                // The same page is asked for again on the next scroll to the end.
                GlobalObjects.page = GlobalObjects.page - 1
                activity?.runOnUiThread {
                    progressBar.visibility = View.GONE
                    isLoading = false
                }
            }

            override fun onResponse(response: Response<MyNewsQuery.Data>) {
                // Null data or a null news list leaves the list unchanged, but the spinner and
                // isLoading are still reset. The list changes on the UI thread, as the adapter reads it.
                activity?.runOnUiThread {
                    response.data()?.news()?.let { GlobalObjects.newsListApollo.addAll(it) }
                    adapterApollo.notifyDataSetChanged()
                    progressBar.visibility = View.GONE
                    isLoading = false
                }
            }
        })
    }
}
