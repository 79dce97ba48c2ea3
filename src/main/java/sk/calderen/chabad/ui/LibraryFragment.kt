package sk.calderen.chabad.ui

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.TranslateAnimation
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.apollographql.apollo.ApolloClient
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.github.barteksc.pdfviewer.PDFView
import com.google.firebase.analytics.FirebaseAnalytics

import dagger.hilt.android.AndroidEntryPoint

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.regex.Pattern

import okhttp3.OkHttpClient
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import sk.calderen.chabad.R
import sk.calderen.chabad.adapter.LibraryBookChaptersAdapter
import sk.calderen.chabad.adapter.LibraryCategoryAdapter
import sk.calderen.chabad.adapter.LibraryCategoryBooksAdapter
import sk.calderen.chabad.adapter.VideoAdapter
import sk.calderen.chabad.rest.ZsidoApi
import sk.calderen.chabad.rest.ZsidoRepository
import sk.calderen.chabad.ui.customview.VideoEnabledWebChromeClient
import sk.calderen.chabad.ui.customview.VideoEnabledWebView

import unnamed.LibBookQuery
import unnamed.LibCatListQuery
import unnamed.LibraryCategoriesQuery
import unnamed.VideoQuery

/**
 * Needs a MainActivity host, since onResume casts to it, and showMenu swaps fragment_container in
 * that host's fragment manager.
 */
@AndroidEntryPoint
class LibraryFragment : Hilt_LibraryFragment(), OnBackPressed {

    companion object {
        fun newInstance(): LibraryFragment = LibraryFragment()
    }

    /**
     * Assigned in onCreateView; the fragment lifecycle runs onCreateView before onResume, so the
     * field is set by the time onResume logs.
     */
    lateinit var mFirebaseAnalytics : FirebaseAnalytics

    lateinit var videoTitle: TextView
    lateinit var videoDate: TextView
    lateinit var videoDescription: TextView
    lateinit var videoPlayer: VideoEnabledWebView
    lateinit var videoDetailsView: ScrollView
    lateinit var videoListView: RecyclerView
    lateinit var switchVideoBooks: SwitchCompat
    lateinit var progressBar: LinearLayout
    lateinit var header: RelativeLayout
    /**
     * Forward slide into the video detail pane: anim plays on the incoming details and animBg on
     * the video list it covers.
     */
    lateinit var anim: Animation
    lateinit var animBg: Animation
    lateinit var adapterApollo: VideoAdapter
    lateinit var client: ApolloClient
    /**
     * Set by the video list click handler before anim starts, because anim's start callback reads
     * it to fill the detail pane.
     */
    lateinit var selectedVideo: VideoQuery.Video
    lateinit var backToAll: TextView
    /**
     * Back slide out of the video detail pane: animBack plays on the leaving pane and animBackBg
     * on the video list that reappears.
     */
    lateinit var animBack: Animation
    lateinit var animBackBg: Animation

    /**
     * The groups of four below follow one pattern for each pair of panes: the plain animation
     * slides the next pane in, its Bg partner plays on the pane it covers, the Back animation is
     * started on the leaving pane and the BackBg partner on the pane shown again.
     */
    lateinit var animVideoLib: Animation
    lateinit var animVideoLibBg: Animation
    lateinit var animVideoLibBack: Animation
    lateinit var animVideoLibBackBg: Animation

    lateinit var animCatBooks: Animation
    lateinit var animCatBooksBg: Animation
    lateinit var animCatBooksBack: Animation
    lateinit var animCatBooksBackBg: Animation

    lateinit var animBooksBook: Animation
    lateinit var animBooksBookBg: Animation
    lateinit var animBooksBookBack: Animation
    lateinit var animBooksBookBackBg: Animation

    lateinit var animBookChapter: Animation
    lateinit var animBookChapterBg: Animation
    lateinit var animBookChapterBack: Animation
    lateinit var animBookChapterBackBg: Animation

    lateinit var categoryTitle: TextView
    lateinit var libraryCategoryList: RecyclerView
    lateinit var adapterLibraryCategory: LibraryCategoryAdapter
    lateinit var allCategories: TextView
    lateinit var libraryBooksListView: LinearLayout
    lateinit var booksList: RecyclerView
    lateinit var adapterLibraryBooksCategory: LibraryCategoryBooksAdapter

    lateinit var libraryBookView: NestedScrollView
    lateinit var backToAllBooks: TextView
    lateinit var bookImage: ImageView
    lateinit var bookTitle: TextView
    lateinit var bookAuthor: TextView
    lateinit var bookDescription: WebView
    lateinit var pdfChapter: TextView
    lateinit var bookChaptersListView: RecyclerView
    lateinit var adapterBookChapters: LibraryBookChaptersAdapter
    lateinit var chapterView: LinearLayout
    lateinit var backToChapters: TextView
    lateinit var chapterTitle: TextView
    lateinit var chapterText: ScrollView
    lateinit var chapterContent: WebView
    lateinit var pdfViewChapter: PDFView

    /**
     * Point to the PDF of the current book or chapter: fillBook sets both, fillChapter sets
     * fileName, showPdfChapter reads both and showBookDetails deletes the file named by fileName.
     */
    private var path: String? = ""
    private var fileName: String? = ""

    /**
     * Counts the extra video pages already requested; nextPage raises it before returning, so the
     * value sent is always one more than the pages fetched so far.
     */
    var page = 0
    /**
     * Guards the scroll listener so that only one next-page request can be in flight; while it is
     * true, no further page is requested.
     */
    var isLoading = false
    fun nextPage(): Int {
        return ++page
    }

    val zsidoService: ZsidoApi by lazy(LibraryZsidoServiceFactory)

    /**
     * These lists are passed to the adapters when they are created; code that changes a list calls
     * notifyDataSetChanged on the matching adapter afterwards.
     */
    var videoList = ArrayList<VideoQuery.Video>()
    var categoryList = ArrayList<LibraryCategoriesQuery.LibraryCategory>()
    var categoryBooksList = ArrayList<LibCatListQuery.Library>()
    /**
     * Parallel lists rebuilt by fillCategories: row n of the category list is a root when types[n]
     * is 0 and a child when it is 1, and indexes[n] is that row's position in categoryList.
     */
    var types = ArrayList<Int>()
    var indexes = ArrayList<Int>()

    var bookChaptersList = ArrayList<LibBookQuery.Chapter>()

    override fun onPause() {
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()

        // Logs the screen each time it comes back to the foreground, not only on first creation,
        // then asks the host activity to apply its language.
        logToFirebaseViewModule()

        (requireActivity() as MainActivity).setLanguage()
    }

    /**
     * Sends two events: the standard screen-view event with screen name "library", and a custom
     * "view_module" event with the same name in a "name" parameter.
     */
    private fun logToFirebaseViewModule(){
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "library")
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params)


        val params1 = Bundle()
        params1.putString("name", "library")
        mFirebaseAnalytics.logEvent("view_module", params1)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Gives the status bar a white background with dark icons while this screen is shown; the
        // window may be absent, so each step is skipped when there is no activity.
        val window: Window? = activity?.window

        window?.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                statusBarColor = Color.WHITE
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity!!)

        val view = inflater.inflate(R.layout.fragment_library, container, false)

        videoDetailsView = view.findViewById(R.id.videoDetailsView)

        videoTitle = view.findViewById(R.id.title)
        videoDate = view.findViewById(R.id.date)
        videoDescription = view.findViewById(R.id.description)

        backToAll = view.findViewById(R.id.backToAll)
        backToAll.setOnClickListener {
            showVideoList()
        }

        val menuBtn: ImageView = view.findViewById(R.id.menuButton)
        menuBtn.setOnClickListener{
            showMenu()
        }

        progressBar = view.findViewById(R.id.progressBar)
        header = view.findViewById(R.id.header)

        // The start callback shows the details and fills them from selectedVideo, and the end
        // callback hides the list only after the slide finishes, so both panes stay drawn during
        // the motion.
        anim = AnimationUtils.loadAnimation(requireContext(), R.anim.right_left)
        animBg = AnimationUtils.loadAnimation(requireContext(), R.anim.right_left_bg)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
                videoDetailsView.visibility = View.VISIBLE

                showVideoDetails()
            }

            override fun onAnimationEnd(animation: Animation?) {
                videoListView.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })

        animBackBg = AnimationUtils.loadAnimation(requireContext(), R.anim.left_right_bg)
        animBack = AnimationUtils.loadAnimation(requireContext(), R.anim.left_right)
        animBack.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
                videoListView.visibility = View.VISIBLE
                videoListView.startAnimation(animBackBg)
            }

            // Scrolls the details back to the top, so the next video opens at its title, and
            // clears and reloads the player before the pane is hidden.
            override fun onAnimationEnd(animation: Animation?) {
                videoDetailsView.fullScroll(ScrollView.FOCUS_UP)
                videoDetailsView.visibility = View.GONE

                videoPlayer.clearCache(true)
                videoPlayer.reload()
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })

        // Has no start hook, because showLibraryCategoryList makes the category list visible
        // itself before starting this animation.
        animVideoLib = AnimationUtils.loadAnimation(requireContext(), R.anim.right_left)
        animVideoLibBg = AnimationUtils.loadAnimation(requireContext(), R.anim.right_left_bg)
        animVideoLib.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                videoListView.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })

        animVideoLibBackBg = AnimationUtils.loadAnimation(requireContext(), R.anim.left_right_bg)
        animVideoLibBack = AnimationUtils.loadAnimation(requireContext(), R.anim.left_right)
        // Return from the library to the videos: the video list reappears at the start, and at the
        // end the category list is scrolled back to its first row and hidden.
        animVideoLibBack.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
                videoListView.visibility = View.VISIBLE
                videoListView.startAnimation(animVideoLibBackBg)
            }

            override fun onAnimationEnd(animation: Animation?) {
                libraryCategoryList.layoutManager?.scrollToPosition(0)
                libraryCategoryList.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })

        animCatBooks = AnimationUtils.loadAnimation(requireContext(), R.anim.right_left)
        animCatBooksBg = AnimationUtils.loadAnimation(requireContext(), R.anim.right_left_bg)
        animCatBooks.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                libraryCategoryList.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })

        animCatBooksBackBg = AnimationUtils.loadAnimation(requireContext(), R.anim.left_right_bg)
        animCatBooksBack = AnimationUtils.loadAnimation(requireContext(), R.anim.left_right)
        // Return from a category's books to the category list.
        animCatBooksBack.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
                libraryCategoryList.visibility = View.VISIBLE
                libraryCategoryList.startAnimation(animCatBooksBackBg)
            }

            override fun onAnimationEnd(animation: Animation?) {
                // Clearing categoryBooksList here means the next category opens with an empty list
                // until its own query result arrives, not with the books of the one just left.
                booksList.layoutManager?.scrollToPosition(0)
                categoryBooksList.clear()
                adapterLibraryBooksCategory.notifyDataSetChanged()
                libraryBooksListView.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })

        animBooksBook = AnimationUtils.loadAnimation(requireContext(), R.anim.right_left)
        animBooksBookBg = AnimationUtils.loadAnimation(requireContext(), R.anim.right_left_bg)
        animBooksBook.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                libraryBooksListView.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })

        animBooksBookBackBg = AnimationUtils.loadAnimation(requireContext(), R.anim.left_right_bg)
        animBooksBookBack = AnimationUtils.loadAnimation(requireContext(), R.anim.left_right)
        // Return from a book to its category's books; at the end the chapter list is emptied and
        // the book pane is hidden and scrolled to the top, ready for the next book.
        animBooksBookBack.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
                libraryBooksListView.visibility = View.VISIBLE
                libraryBooksListView.startAnimation(animBooksBookBackBg)
            }

            override fun onAnimationEnd(animation: Animation?) {
                bookChaptersList.clear()
                adapterBookChapters.notifyDataSetChanged()
                libraryBookView.visibility = View.GONE
                libraryBookView.fullScroll(ScrollView.FOCUS_UP)
                libraryBookView.scrollTo(0, 0)
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })


        animBookChapter = AnimationUtils.loadAnimation(requireContext(), R.anim.right_left)
        animBookChapterBg = AnimationUtils.loadAnimation(requireContext(), R.anim.right_left_bg)
        animBookChapter.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                libraryBookView.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })

        animBookChapterBackBg = AnimationUtils.loadAnimation(requireContext(), R.anim.left_right_bg)
        animBookChapterBack = AnimationUtils.loadAnimation(requireContext(), R.anim.left_right)
        // Return from a chapter to its book; the chapter web view is cleared and reloaded as the
        // book pane starts to reappear.
        animBookChapterBack.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
                chapterContent.clearCache(true)
                chapterContent.reload()
                libraryBookView.visibility = View.VISIBLE
                libraryBookView.startAnimation(animBooksBookBackBg)
            }

            override fun onAnimationEnd(animation: Animation?) {
                chapterView.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })

        // header is already bound above, so the header slide-in can start here.
        enterAnimation()

        // Several fields used by the listeners above, such as videoPlayer, libraryBookView and
        // chapterView, are bound only from here on; this works because those listeners run only
        // when an animation starts, after this method has returned.
        videoPlayer = view.findViewById(R.id.videoPlayer)
        // JavaScript is enabled because the detail pane loads the video as an embedded player
        // iframe.
        videoPlayer.getSettings().javaScriptEnabled = true
        videoPlayer.getSettings().allowFileAccess = true
        videoPlayer.getSettings().javaScriptCanOpenWindowsAutomatically = true


        val nonVideoLayout = view.findViewById<View>(R.id.nonVideoLayout)
        val videoLayout = view.findViewById<ViewGroup>(R.id.videoLayout)
        val loadingView = layoutInflater.inflate(R.layout.view_loading_video, null)
        val webChromeClient = VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, videoPlayer)
        webChromeClient.setOnToggledFullscreen(object : VideoEnabledWebChromeClient.ToggledFullscreenCallback {
            // Entering full screen forces landscape, hides the system bars through FLAG_FULLSCREEN
            // and keeps the screen on; leaving reverses each of these and forces portrait.
            override fun toggledFullscreen(fullscreen: Boolean) {

                if (fullscreen) {

                    activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

                    // The window attributes are read, changed and written back, because changing
                    // the flags has no effect until the attributes are set on the window again.
                    var attrs: WindowManager.LayoutParams? = activity?.window?.attributes
                    attrs!!.flags = attrs.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
                    attrs.flags = attrs.flags or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    activity?.window?.attributes = attrs


                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE
                    }
                } else {

                    activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

                    var attrs: WindowManager.LayoutParams? = activity?.window?.attributes
                    // Combining with the inverse clears only the named bit: flags and
                    // FLAG_FULLSCREEN.inv() keeps every other flag as it was.
                    attrs!!.flags = attrs.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
                    attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON.inv()
                    activity?.window?.attributes = attrs

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE

                    }

                }
            }
        })
        videoPlayer.setWebChromeClient(webChromeClient)




        switchVideoBooks = view.findViewById(R.id.switchVideoBooks)
        // Checked shows the library categories over the videos; unchecked slides the categories
        // away and shows the videos again.
        switchVideoBooks.setOnCheckedChangeListener { buttonView, isChecked ->

            if (isChecked) {
                showLibraryCategoryList()
            } else {
                showVideo()
            }
        }


        videoListView = view.findViewById(R.id.videoList)
        val layoutManager = LinearLayoutManager(activity as Context)
        videoListView.setLayoutManager(layoutManager)


        ///library
        libraryBooksListView = view.findViewById(R.id.libraryBooksListView)
        allCategories = view.findViewById(R.id.backToAllCategories)
        allCategories.setOnClickListener {
            showCategories()
        }
        categoryTitle = view.findViewById(R.id.categoryTitle)
        booksList = view.findViewById(R.id.booksList)
        val booksLayoutManager = LinearLayoutManager(activity as Context)
        booksList.setLayoutManager(booksLayoutManager)
        adapterLibraryBooksCategory = LibraryCategoryBooksAdapter(categoryBooksList, requireContext())
        booksList.adapter = adapterLibraryBooksCategory
        // A book tap starts its query and slides the book pane in at once; fillBook fills the pane
        // later, when the query result arrives.
        addOnItemClickListener(booksList, object : OnItemClickListener {
            override fun onItemClicked(position: Int, view: View) {

                val adapterBooks = booksList.adapter as LibraryCategoryBooksAdapter
                val bookId = adapterBooks.getBookId(position)

                getLibraryBook(bookId)

                libraryBookView.visibility = View.VISIBLE
                libraryBookView.startAnimation(animBooksBook)
                libraryBooksListView.startAnimation(animBooksBookBg)
            }
        })


        libraryBookView = view.findViewById(R.id.libraryBookView)
        bookImage = view.findViewById(R.id.bookImage)

        backToAllBooks = view.findViewById(R.id.backToAllBooks)
        backToAllBooks.setOnClickListener {
            showAllBooks()
        }
        bookTitle = view.findViewById(R.id.bookTitle)
        bookAuthor = view.findViewById(R.id.bookAuthor)
        bookDescription = view.findViewById(R.id.bookDescription)
        pdfChapter = view.findViewById(R.id.pdfChapter)
        pdfChapter.setOnClickListener{
            showPdfChapter()
        }
        bookChaptersListView = view.findViewById(R.id.bookChaptersList)
        val bookChaptersLayoutManager = LinearLayoutManager(activity as Context)
        bookChaptersListView.setLayoutManager(bookChaptersLayoutManager)
        adapterBookChapters = LibraryBookChaptersAdapter(bookChaptersList, requireContext())
        bookChaptersListView.adapter = adapterBookChapters
        // The progress bar shown here is hidden by fillChapter for HTML chapters or when no PDF
        // link matches, and otherwise when the PDF download completes or fails.
        addOnItemClickListener(bookChaptersListView, object : OnItemClickListener {
            override fun onItemClicked(position: Int, view: View) {

                val adapterChapter = bookChaptersListView.adapter as LibraryBookChaptersAdapter
                val chapter = adapterChapter.getChapter(position)

                progressBar.visibility = View.VISIBLE
                fillChapter(chapter)
                // Scrolls the chapter text to the top, so a new chapter does not open at the
                // scroll position of the previous one.
                chapterText.fullScroll(ScrollView.FOCUS_UP)

                chapterView.visibility = View.VISIBLE
                chapterView.startAnimation(animBookChapter)
                libraryBookView.startAnimation(animBookChapterBg)
            }
        })
        chapterView = view.findViewById(R.id.chapterView)
        backToChapters = view.findViewById(R.id.backToChapters)
        backToChapters.setOnClickListener {
            showBookDetails()
        }
        chapterTitle = view.findViewById(R.id.chapterTitle)
        chapterText = view.findViewById(R.id.chapterText)
        chapterContent = view.findViewById(R.id.chapterContent)
        pdfViewChapter = view.findViewById(R.id.pdfViewChapter)

        libraryCategoryList = view.findViewById(R.id.libraryCategoryList)
        val libraryCategoryListManager = LinearLayoutManager(activity as Context)
        libraryCategoryList.setLayoutManager(libraryCategoryListManager)
        adapterLibraryCategory = LibraryCategoryAdapter(categoryList, types, indexes, requireContext())
        libraryCategoryList.adapter = adapterLibraryCategory
        // The header title is set from the tapped row at once, while the books are filled in later
        // by the category query.
        addOnItemClickListener(libraryCategoryList, object : OnItemClickListener {
            override fun onItemClicked(position: Int, view: View) {

                val adapter = libraryCategoryList.adapter as LibraryCategoryAdapter
                categoryTitle.text = adapter.getCategoryName(position)
                val categoryId = adapter.getCategoryId(position)
                getLibraryCategory(categoryId)

                libraryBooksListView.visibility = View.VISIBLE
                libraryBooksListView.startAnimation(animCatBooks)
                libraryCategoryList.startAnimation(animCatBooksBg)
            }
        })

        adapterApollo = VideoAdapter(videoList, requireContext())
        videoListView.adapter = adapterApollo

        // The client must exist before initVideoApollo and initLibrary, because both send their
        // first queries through it.
        client = setupApollo()
        initVideoApollo()
        initLibrary()

        // Only records the tapped video and starts the slide; anim's start callback then builds
        // the detail pane from selectedVideo.
        addOnItemClickListener(videoListView, object : OnItemClickListener {
            override fun onItemClicked(position: Int, view: View) {

                val adapter = videoListView.adapter as VideoAdapter
                selectedVideo = adapter.getVideo(position)

                videoDetailsView.visibility = View.VISIBLE
                videoDetailsView.startAnimation(anim)
                videoListView.startAnimation(animBg)

            }
        })

        videoListView.setOnScrollListener(object : RecyclerView.OnScrollListener() {
            // These fields keep the values from the latest onScrolled call, so the check that runs
            // when scrolling stops can use them.
            private var currentFirstVisibleItem = 0
            private var currentVisibleItemCount = 0
            private var currentTotalItemCount = 0
            private var currentScrollState = 0

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                currentScrollState = newState
                // Reading this property runs its getter, which is where the load check lives; the
                // value read is only Unit.
                this.isScrollCompleted

            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                this.currentFirstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                this.currentVisibleItemCount = recyclerView.childCount

                // The first visible position, the number of attached children and the adapter's
                // item count are the three inputs that the end-of-list test compares.
                this.currentTotalItemCount = recyclerView.adapter!!.itemCount
            }

            // Loads the next page once scrolling has stopped near the end of the list
            private val isScrollCompleted: Unit
                // Example: with 30 rows loaded, the first visible row at position 22 and 8 rows
                // attached, 30 - 22 = 8 ≤ 8, so the next page is requested once scrolling is idle;
                // with the first visible row at 15 the difference is 15 and no request is made.
                private get() {

                    // The positions and itemCount stored in onScrolled feed this test. Loading
                    // is also skipped while isLoading is true, so only one next-page request can
                    // start at a time.
                    if (this.currentTotalItemCount - this.currentFirstVisibleItem <= this.currentVisibleItemCount && this.currentScrollState == RecyclerView.SCROLL_STATE_IDLE && !isLoading) {

                        isLoading = true
                        getNextVideo()

                    }
                }
        })

        return view
    }

    /**
     * Returns true only when the whole body has been copied to the named file in the external
     * "pdfs" directory and flushed; any IOException while reading or writing gives false.
     */
    private fun writeResponseBodyToDisk(body: ResponseBody, fileName : String): Boolean {
        return try {
            // Built the same way as in showPDF and showBookDetails, so all three refer to the same
            // file for a given fileName.
            val pdfFile = File(activity?.getExternalFilesDir("pdfs").toString() + File.separator + fileName)

            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null

            try {
                val buffer = ByteArray(4096)

                inputStream = body.byteStream()
                // FileOutputStream truncates an existing file, so a second download with the same
                // name replaces the earlier copy.
                outputStream = FileOutputStream(pdfFile)

                // Copies up to 4096 bytes per read until read returns -1 at the end of the stream.
                while (true) {
                    val read = inputStream.read(buffer)

                    if (read == -1) {
                        break
                    }

                    outputStream.write(buffer, 0, read)
                }

                outputStream.flush()

                true
            } catch (e: IOException) {
                false
            } finally {
                // A close that fails throws IOException out of this finally block; the outer catch
                // turns that into false as well.
                inputStream?.close()
                outputStream?.close()
            }
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Runs asynchronously; every outcome hides the progress bar, either directly here or through
     * showPDF when the file was written.
     */
    private fun downloadPdf(path : String, fileName: String){
        ZsidoRepository.zsidoService.downloadPDF(path).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // A failed HTTP status, a missing body and a failed write all end the same way:
                // the progress bar is hidden and no PDF is shown.
                if (response.isSuccessful) {
                    // writtenToDisk is null when a successful response has no body.
                    val writtenToDisk = response.body()?.let {
                        writeResponseBodyToDisk(it, fileName)
                    }
                    if (writtenToDisk == true) {
                        showPDF(fileName)
                    } else {
                        progressBar.visibility = View.GONE
                    }
                } else {
                    progressBar.visibility = View.GONE
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                progressBar.visibility = View.GONE
            }
        })
    }

    /**
     * Opens the file saved by writeResponseBodyToDisk in the PDF view and hides the progress bar
     * that the caller showed.
     */
    fun showPDF(fileName: String) {

        val myFile = File(activity?.getExternalFilesDir("pdfs").toString() + File.separator + fileName)

        pdfViewChapter.fromFile(myFile)
            .load()

        progressBar.visibility = View.GONE
    }

    /**
     * Reached from the book-level PDF entry, which fillBook makes visible only after it has set
     * path and fileName from the book's PDF link.
     */
    private fun showPdfChapter(){
        chapterView.visibility = View.VISIBLE
        chapterView.startAnimation(animBookChapter)
        libraryBookView.startAnimation(animBookChapterBg)

        // Swaps the chapter pane to PDF mode before the download begins, so the text view left
        // from an earlier HTML chapter stays hidden.
        chapterText.visibility = View.GONE
        pdfViewChapter.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE

        downloadPdf(path!!, fileName!!)
    }

    /**
     * Starts every chapter in text mode and switches to PDF mode only when the content names a
     * PDF, so the mode never carries over from the previous chapter.
     */
    private fun fillChapter(chapter: LibBookQuery.Chapter) {
        chapterText.visibility = View.VISIBLE
        pdfViewChapter.visibility = View.GONE

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            chapterTitle.text = Html.fromHtml(chapter.title(), Html.FROM_HTML_MODE_COMPACT)
        } else {
            chapterTitle.text = Html.fromHtml(chapter.title())
        }

        // A chapter counts as a PDF when its content contains ".pdf" in any letter case; null
        // content does not.
        val isPdf = chapter.content()
            ?.contains(".pdf", true)
        if (isPdf == true) {
            chapterText.visibility = View.GONE
            pdfViewChapter.visibility = View.VISIBLE

            // The match runs from "https:" to the last "pdf" in the same whitespace-free run of
            // text; for a match whose path is /files/a.pdf, fileName becomes a.pdf and the path is
            // /files/a.pdf.
            val pdfRegex = "https:[^\\s]+pdf".toRegex()
            val pdfPattern = Pattern.compile(pdfRegex.pattern)
            val matcher = pdfPattern.matcher(chapter.content().toString())

            if (matcher.find()) {

                val url: Uri = Uri.parse(matcher.group(0))

                // Kept in the field, and not just a local, so that showBookDetails can delete this
                // file when the chapter is left.
                fileName = url.getLastPathSegment()
                val pdfPath = url.getPath()

                // Only the path of the matched address goes to the download; its scheme and host
                // are dropped.
                downloadPdf(pdfPath!!, fileName!!)

            } else {
                progressBar.visibility = View.GONE
            }

        } else {
            // Prefixes a stylesheet link and makes each "/files/" reference point to the content
            // server, whose address comes from the system property chabad.url.library.content or a
            // built-in default; with the assets folder as base URL, style.css is loaded from the
            // app's assets.
            val localContent = "<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\" />" + chapter.content()?.replace("/files/", System.getProperty("chabad.url.library.content", "https://library-content.example") + "/files/")
            chapterContent.loadDataWithBaseURL(
                "file:///android_asset/",
                localContent,
                "text/html",
                "utf-8",
                null
            )
            progressBar.visibility = View.GONE
        }
    }

    /**
     * When a PDF chapter is open, the PDF view releases its document and the downloaded file is
     * deleted before sliding back, so each PDF stays on disk only while it is shown.
     */
    private fun showBookDetails() {
        if (pdfViewChapter.visibility == View.VISIBLE) {
            pdfViewChapter.recycle()
            File(activity?.getExternalFilesDir("pdfs").toString() + File.separator + fileName).delete()
        }
        chapterView.startAnimation(animBookChapterBack)
    }

    /**
     * Scrolls the book pane to the top before it slides away; the slide's end callback then clears
     * the chapter list.
     */
    private fun showAllBooks() {
        libraryBookView.fullScroll(ScrollView.FOCUS_UP)
        libraryBookView.scrollTo(0, 0)
        libraryBookView.startAnimation(animBooksBookBack)
    }

    private fun showCategories() {
        libraryBooksListView.startAnimation(animCatBooksBack)
    }

    /**
     * Loads the category tree once at start; with no network it shows a short message and leaves
     * the list empty, and nothing in this class asks again later.
     */
    private fun initLibrary() {

        if (!isNetworkConnected()) {
            Toast.makeText(requireContext(), getString(R.string.no_connection), Toast.LENGTH_SHORT).show()
            return
        }

        progressBar.visibility = View.VISIBLE

        var call = client.query(LibraryCategoriesQuery.builder().build())
        call.enqueue(LibraryCategoriesCallback(this))
    }

    /**
     * Asks for a single book by id, sent as a string; the progress bar stays visible until
     * fillBook hides it.
     */
    private fun getLibraryBook(id: Int) {

        if (!isNetworkConnected()) {
            Toast.makeText(requireContext(), getString(R.string.no_connection), Toast.LENGTH_SHORT).show()
            return
        }

        progressBar.visibility = View.VISIBLE

        var call = client.query(LibBookQuery.builder().id(id.toString()).build())
        call.enqueue(LibraryBookCallback(this))
    }

    fun fillBook(book: List<LibBookQuery.Library>?) {
        // Only the first entry of the result is used for author, title and description; an empty
        // result shows none.
        bookAuthor.text = book?.firstOrNull()?.author()
        // The PDF entry starts hidden and is shown below only when a PDF link is found in the book
        // content.
        pdfChapter.visibility = View.GONE

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            bookTitle.text = Html.fromHtml(book?.firstOrNull()?.title().orEmpty(), Html.FROM_HTML_MODE_COMPACT)
            pdfChapter.text = Html.fromHtml(book?.firstOrNull()?.title().orEmpty(), Html.FROM_HTML_MODE_COMPACT)
        } else {
            bookTitle.text = Html.fromHtml(book?.firstOrNull()?.title().orEmpty())
            pdfChapter.text = Html.fromHtml(book?.firstOrNull()?.title().orEmpty())
        }
        // Uses the assets base URL so that style_book.css comes from the app's assets; the
        // description is the raw HTML content of the first result.
        val localContent = "<link rel=\"stylesheet\" type=\"text/css\" href=\"style_book.css\" />" + book?.firstOrNull()?.content()
        bookDescription.loadDataWithBaseURL("file:///android_asset/", localContent, "text/html", "utf-8", null)

        val options = RequestOptions()
        options.fitCenter()
        options.placeholder(R.drawable.splash_logo)

        // Loads the first cover option's URL when the book has at least one, and otherwise loads
        // the placeholder drawable, so a reused image view never keeps the cover of the previous
        // book.
        if (!book.isNullOrEmpty()) {
            if (!book[0].cover()?.options().isNullOrEmpty()) {
                Glide.with(requireContext())
                    .asBitmap()
                    .load(book[0].cover()?.options()?.get(0)?.url())
                    .apply(options)
                    .dontAnimate()
                    .into(bookImage)
            }
            else {
                Glide.with(requireContext())
                    .asBitmap()
                    .load(R.drawable.splash_logo)
                    .apply(options)
                    .dontAnimate()
                    .into(bookImage)
            }
        }
        else {
            Glide.with(requireContext())
                .asBitmap()
                .load(R.drawable.splash_logo)
                .apply(options)
                .dontAnimate()
                .into(bookImage)
        }

        // Cleared before refilling, so a PDF book shows no chapters and a text book never adds to
        // the chapters of the book opened before it.
        bookChaptersList.clear()
        val isPdf = book
            ?.firstOrNull()
            ?.content()
            ?.contains(".pdf", true)
        if (isPdf == true) {

            val pdfRegex = "https:[^\\s]+pdf".toRegex()
            val pdfPattern = Pattern.compile(pdfRegex.pattern)
            // book is known to be non-null here, because isPdf can only be true when book and its
            // first entry both exist.
            val matcher = pdfPattern.matcher(book!![0].content().toString())

            if (matcher.find()) {

                val url: Uri = Uri.parse(matcher.group(0))

                fileName = url.getLastPathSegment()
                // Stored in the fields so that a later tap on the PDF entry can download this file
                // through showPdfChapter.
                path = url.getPath()

                pdfChapter.visibility = View.VISIBLE

            }

        }
        else{

            // A book without a chapter list leaves bookChaptersList empty, and the adapter is
            // still told to refresh.
            book?.firstOrNull()?.chapters()?.let { bookChaptersList.addAll(it) }

            // Chapters are shown in the order of their id() values; lists of zero or one entries
            // need no sort.
            if (bookChaptersList.size > 1) {
                bookChaptersList.sortBy { it.id() }
            }
            adapterBookChapters.notifyDataSetChanged()
        }


        progressBar.visibility = View.GONE
    }

    /**
     * Asks for the books of one category, with the id sent as a string; the progress bar stays
     * visible until the callback handles the result.
     */
    private fun getLibraryCategory(category: Int) {
        if (!isNetworkConnected()) {
            Toast.makeText(requireContext(), getString(R.string.no_connection), Toast.LENGTH_SHORT).show()
            return
        }

        progressBar.visibility = View.VISIBLE

        var call = client.query(LibCatListQuery.builder().category(category.toString()).build())
        call.enqueue(LibraryCategoryCallback(this))
    }

    /**
     * Builds the flat rows for the category adapter from categoryList without reordering it.
     * Example: [A root id 1, B parent 1, C root id 2, D parent 2] gives types [0, 1, 0, 1] and
     * indexes [0, 1, 2, 3].
     */
    fun fillCategories() {

        types.clear()
        indexes.clear()


        // Each root category is followed by its direct children
        for (i in 0 until categoryList.size) {
            if (categoryList[i].parent() == null){
                types.add(0)
                indexes.add(i)
                // Only later entries are scanned for children, so a child placed before its root,
                // or a child of a child, gets no row.
                for (j in i+1 until categoryList.size) {
                    if (categoryList[j].parent() != null){
                        if (categoryList[i].id() == categoryList[j].parent()!!.id()){
                            types.add(1)
                            indexes.add(j)
                        }
                    }
                }
            }
        }

        // Refreshes the category adapter, which was created with the types and indexes lists and
        // reads the rebuilt values from them.
        adapterLibraryCategory.notifyDataSetChanged()

        progressBar.visibility = View.GONE
    }

    /**
     * The category list is made visible before it slides in over the videos; animVideoLib's end
     * then hides the video list.
     */
    private fun showLibraryCategoryList(){
        libraryCategoryList.visibility = View.VISIBLE
        libraryCategoryList.startAnimation(animVideoLib)
        videoListView.startAnimation(animVideoLibBg)
    }

    private fun showVideo(){
        libraryCategoryList.startAnimation(animVideoLibBack)
    }

    /**
     * Reached from the backToAll button; it slides the detail pane away when it is shown and
     * otherwise starts animBack on the category list.
     */
    private fun showVideoList(){
        if (videoDetailsView.visibility == View.VISIBLE) {
            videoDetailsView.startAnimation(animBack)
        }
        else if(libraryCategoryList.visibility == View.VISIBLE){
            libraryCategoryList.startAnimation(animBack)
        }
    }

    /**
     * Embeds the video by its id in a full-width iframe 240px high, so the detail pane holds an
     * inline player and not a link.
     */
    private fun showVideoDetails() {
        val data = "<body style=\"margin: 0; padding: 0\">" +
                "<iframe width=\"100%\" height=\"240px\" src=\"https://www.youtube.com/embed/" + selectedVideo.id() + "\" frameborder=\"0\" allow=\"accelerometer; autoplay; encrypted-media; gyroscope; picture-in-picture\" allowfullscreen></iframe>"
        videoPlayer.loadData(data, "text/html", "utf-8")

        // Parses the timestamp in the form year-month-day, 'T', hours:minutes:seconds, using the
        // default locale and time zone; a timestamp in any other form makes parse throw. It is
        // shown again as year, short month name and day.
        val sdf = SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss")
        val date = sdf.parse(selectedVideo.timestamp().toString())
        videoDate.text = SimpleDateFormat("yyyy, MMM dd").format(date)
        videoTitle.text = selectedVideo.title()
        videoDescription.text = selectedVideo.description()

    }

    /**
     * The server URL comes from the system property chabad.url.graphql.library, or from a built-in
     * default when the property is not set, and requests go through a plain OkHttp client.
     */
    private fun setupApollo(): ApolloClient {

        val okHttpClient = OkHttpClient.Builder().build()

        return ApolloClient.builder()
            .serverUrl(System.getProperty("chabad.url.graphql.library", "https://graphql-server.example/graphql"))
            .okHttpClient(okHttpClient)
            .build()
    }

    /**
     * Loads the first video page at offset 0; later pages come from getNextVideo as the list is
     * scrolled to its end.
     */
    private fun initVideoApollo() {

        if (!isNetworkConnected()) {
            Toast.makeText(requireContext(), getString(R.string.no_connection), Toast.LENGTH_SHORT).show()
            return
        }

        var call = client.query(VideoQuery.builder().offset(0).build())
        call.enqueue(LibraryVideoCallback(this))
    }

    private fun getNextVideo() {

        progressBar.visibility = View.VISIBLE
        // nextPage() increments page before returning it, so the first call sends offset 10, the
        // second 20, and so on. The initial load in initVideoApollo uses offset 0.
        var call = client.query(VideoQuery.builder().offset(nextPage() * 10).build())
        call.enqueue(LibraryNextVideoCallback(this))
    }

    /**
     * Slides the header up, clears the whole fragment back stack and replaces this screen with the
     * menu, using a fade transition.
     */
    private fun showMenu() {

        exitAnimation()

        val menu = MenuFragment()
        val fragmentManager = activity?.supportFragmentManager
        val fragmentTransaction = fragmentManager?.beginTransaction()
        // Popping the whole stack first leaves the menu as the only entry, so back from the menu
        // does not return to this screen.
        fragmentManager?.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        fragmentTransaction?.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
        fragmentTransaction?.replace(R.id.fragment_container, menu)
        fragmentTransaction?.commit()
    }

    /**
     * Steps back one pane at a time in this order; the top-level video or category list matches no
     * branch, so back from there opens the menu.
     */
    override fun onBackPressed() {
        if(libraryBooksListView.visibility == View.VISIBLE){
            showCategories()
        }
        else if(libraryBookView.visibility == View.VISIBLE){
            showAllBooks()
        }
        else if(chapterView.visibility == View.VISIBLE){
            showBookDetails()
        }
        else if(videoDetailsView.visibility == View.VISIBLE){
            showVideoList()
        }
        else {
            showMenu()
        }
    }

    /**
     * Slides the header down from one header height above its place to its normal position over
     * 200 ms.
     */
    private fun enterAnimation() {
        val animEnter = TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF, 0F,
            TranslateAnimation.RELATIVE_TO_SELF, 0F,
            TranslateAnimation.RELATIVE_TO_SELF, -1F,
            TranslateAnimation.RELATIVE_TO_SELF, 0F)
        animEnter.duration = 200
        header.startAnimation(animEnter)
    }

    /**
     * The reverse of enterAnimation: the header slides up by its own height over 200 ms as the
     * menu replaces this screen.
     */
    private fun exitAnimation() {
        val animExit = TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF, 0F,
            TranslateAnimation.RELATIVE_TO_SELF, 0F,
            TranslateAnimation.RELATIVE_TO_SELF, 0F,
            TranslateAnimation.RELATIVE_TO_SELF, -1F)
        animExit.duration = 200
        header.startAnimation(animExit)
    }

    /**
     * Returns true whenever the system reports an active network, without checking that it
     * actually reaches the internet.
     */
    private fun isNetworkConnected(): Boolean {
        val cm = this.activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo != null
    }

    /**
     * Implemented by the click handlers for the video, category, book and chapter lists; each
     * receives the tapped position and view.
     */
    interface OnItemClickListener {
        fun onItemClicked(position: Int, view: View)
    }

    /**
     * Registers a LibraryAttachStateListener built from the list and the handler as the list's
     * child attach-state listener; each list above is registered once, in onCreateView.
     */
    fun addOnItemClickListener(recyclerView: RecyclerView, onClickListener: OnItemClickListener) {
        recyclerView.addOnChildAttachStateChangeListener(LibraryAttachStateListener(recyclerView, onClickListener))
    }
}
