/*
 * Drives the library screen under Robolectric. Each test stores English in the "initialisation"
 * preferences, launches MainActivity with StandIns.launch, taps the library button and uses
 * StandIns.idleUntil to wait until LibraryFragment has its videos and categories. The helpers
 * build on each other: openLibrary reaches the screen, openBook taps a category and then a book,
 * openChapter also switches to books and opens a chapter, and back presses Back and waits for a
 * state. The fragment changes panels by visibility rather than by swapping fragments, so most
 * waits check which views are VISIBLE or GONE. Some tests replace the fragment's Apollo client or
 * the GraphQL URL system property so requests fail or reach a local socket, and then put the old
 * value back.
 */
package sk.calderen.chabad

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.apollographql.apollo.ApolloClient
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import sk.calderen.chabad.ui.LibraryFragment
import sk.calderen.chabad.ui.MainActivity
import sk.calderen.chabad.ui.MenuFragment
import unnamed.LibBookQuery
import unnamed.LibraryCategoriesQuery

@RunWith(RobolectricTestRunner::class)
class LibraryTest {

    /**
     * Set by openLibrary, or directly by a test, before screen, back or pdfs are used; calling any
     * of them first throws an uninitialised-property error.
     */
    private lateinit var main: MainActivity

    /**
     * Null until a fragment is added, so the waits test with `is LibraryFragment` rather than
     * casting.
     */
    private fun screen() = main.supportFragmentManager.findFragmentById(R.id.fragment_container)

    /** The app in English, on the library screen with its first videos and categories loaded. */
    private fun openLibrary(): LibraryFragment {
        // commit writes the locale synchronously, so the value is stored before the activity
        // launches.
        RuntimeEnvironment.getApplication().getSharedPreferences("initialisation", Context.MODE_PRIVATE)
            .edit().putString("locale", "en").commit()
        main = StandIns.launch()
        main.findViewById<View>(R.id.libraryButton).performClick()
        assertTrue(StandIns.idleUntil { screen() is LibraryFragment })
        val f = screen() as LibraryFragment
        // The 20000 ms timeout allows for the network fetch; both the video rows and the category
        // types must be present before tests switch to books or count items.
        assertTrue(StandIns.idleUntil(20000) { f.videoListView.childCount > 0 && f.types.isNotEmpty() })
        return f
    }

    /**
     * Reads only the laid-out children, not every adapter item, so rows scrolled out of view are
     * left out; a child without a TextView of that id makes this throw.
     */
    private fun RecyclerView.texts(id: Int = R.id.text1) =
        (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }

    /** Taps the row showing the text, once it is laid out (a row rebound after a change has no position until then). */
    private fun RecyclerView.click(text: String, id: Int = R.id.text1) {
        // The row is looked up again on every call because a rebind can put a different view under
        // the same text.
        val row = { (0 until childCount).map { getChildAt(it) }.firstOrNull { it.findViewById<TextView>(id).text.toString() == text } }
        // The row's holder must report an adapter position of at least 0 before the tap, or the
        // click could be ignored or reach the wrong item.
        assertTrue(StandIns.idleUntil { row()?.let { getChildViewHolder(it).adapterPosition >= 0 } == true })
        row()!!.performClick()
    }

    /**
     * The default timeout applies; if the condition never holds, the assertion fails the test.
     */
    private fun back(until: () -> Boolean) {
        main.onBackPressed()
        assertTrue(StandIns.idleUntil(condition = until))
    }

    /**
     * This is the app's "pdfs" folder, where the tests look for downloaded chapter files.
     */
    private fun pdfs() = File(main.getExternalFilesDir("pdfs").toString())

    /** Category → book (from the categories), waiting until the book shows. */
    private fun openBook(f: LibraryFragment, category: String, book: String) {
        f.libraryCategoryList.click(category)
        f.booksList.click(book)
        // Both checks are needed because the title alone could match before the books list is
        // hidden.
        assertTrue(StandIns.idleUntil { f.bookTitle.text.toString() == book && f.libraryBooksListView.visibility == View.GONE })
    }

    /** Books → Chumash → Bereshit → the chapter, waiting until it shows. */
    private fun openChapter(chapter: String): LibraryFragment {
        val f = openLibrary()
        // The toggle hides the videos and shows the book categories in the same fragment.
        f.switchVideoBooks.performClick()
        openBook(f, "Chumash", "Bereshit")
        f.bookChaptersListView.click(chapter)
        // The book panel turns GONE once the chapter view has replaced it.
        assertTrue(StandIns.idleUntil { f.libraryBookView.visibility == View.GONE })
        return f
    }

    @Test
    fun videosListAndDetails() {
        val f = openLibrary()
        val row = f.videoListView.getChildAt(0)
        // The first row shows the title, date and duration as the list adapter formats them.
        assertEquals("A farewell to summer camp", row.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("2024, Apr 24", row.findViewById<TextView>(R.id.date).text.toString())
        assertEquals("22:39", row.findViewById<TextView>(R.id.duration).text.toString())
        // The thumbnail loads asynchronously; the ImageView holds a BitmapDrawable only after the
        // download has finished.
        assertTrue(StandIns.idleUntil { row.findViewById<ImageView>(R.id.image).drawable is BitmapDrawable })
        f.videoListView.click("Hebrew letters for children", R.id.title)
        // Opening a video hides the list instead of replacing the fragment, so the same
        // LibraryFragment is still on screen after Back.
        assertTrue(StandIns.idleUntil { f.videoListView.visibility == View.GONE })
        assertEquals(View.VISIBLE, f.videoDetailsView.visibility)
        assertEquals("Hebrew letters for children", f.videoTitle.text.toString())
        assertEquals("2024, Apr 15", f.videoDate.text.toString())
        assertTrue(f.videoDescription.text.startsWith("Hebrew letters for children. A short lesson"))
        // The player is a WebView that receives HTML embedding the video URL; the closing quote in
        // the check stops a longer id from matching.
        assertTrue(shadowOf(f.videoPlayer).lastLoadData.data.contains("https://www.youtube.com/embed/Jfm5di4PzJ5\""))
        // Back from the details restores the list inside the fragment rather than leaving the
        // screen.
        back { f.videoDetailsView.visibility == View.GONE }
        assertEquals(View.VISIBLE, f.videoListView.visibility)
        assertTrue(screen() is LibraryFragment)
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPageOnce() {
        val f = openLibrary()
        // The first page is expected to hold 10 videos.
        assertEquals(10, f.adapterApollo.itemCount)
        // The next page fails: the spinner goes, and the next scroll to the end asks for that page again.
        val client = f.client
        // Pointing the client at this address makes the next-page request fail; the original
        // client is kept so it can be restored.
        f.client = ApolloClient.builder().serverUrl("http://127.0.0.1:1/graphql").build()
        // Reaching the last item of the first page triggers the request for the next page.
        f.videoListView.smoothScrollToPosition(9)
        StandIns.idleUntil { f.videoListView.scrollState == RecyclerView.SCROLL_STATE_IDLE }
        // The condition is never true, so this only idles the looper for the full 2000 ms while
        // the failed request finishes.
        StandIns.idleUntil(2000) { false }
        // After the failure the progress bar must be hidden; a loading state left set could block
        // later pages.
        assertEquals(View.GONE, f.progressBar.visibility)
        f.client = client
        // Scrolling back to the top and then down again gives the scroll listener a new arrival at
        // the end, which must ask for the failed page again.
        f.videoListView.smoothScrollToPosition(0)
        StandIns.idleUntil { f.videoListView.scrollState == RecyclerView.SCROLL_STATE_IDLE }
        f.videoListView.smoothScrollToPosition(9)
        StandIns.idleUntil { f.videoListView.scrollState == RecyclerView.SCROLL_STATE_IDLE }
        assertTrue(StandIns.idleUntil(20000) { f.adapterApollo.itemCount > 10 })
        // The extra idle after the page arrives, together with the exact count of 20, shows that
        // one arrival at the end loaded only one page.
        StandIns.idleUntil(2000) { false }
        assertEquals(20, f.adapterApollo.itemCount)
        // Indexes 10 and 19 are the first and last items of the second page, added after the first
        // page.
        assertEquals("Tefillin: a short guide", f.videoList[10].title())
        assertEquals("Preparing for Pesach", f.videoList[19].title())
    }

    @Test
    fun categoriesBooksAndABook() {
        val f = openLibrary()
        f.switchVideoBooks.performClick()
        assertTrue(StandIns.idleUntil { f.videoListView.visibility == View.GONE })
        // Each root category comes before its children, in the order fillCategories builds.
        assertEquals(listOf("Torah", "Chumash", "Tehillim", "Chassidut", "Tanya", "Holidays", "Pesach"), f.libraryCategoryList.texts())
        f.libraryCategoryList.click("Pesach")
        assertTrue(StandIns.idleUntil { f.booksList.texts() == listOf("Haggadah shel Pesach", "Laws of Pesach") })
        assertEquals("Pesach", f.categoryTitle.text.toString())
        // Back from a category's books returns to the category list.
        back { f.libraryBooksListView.visibility == View.GONE }
        openBook(f, "Chumash", "Bereshit")
        assertEquals("Moshe Rabbeinu", f.bookAuthor.text.toString())
        // The description is loaded into a WebView with a base URL, and its HTML links
        // style_book.css.
        val description = shadowOf(f.bookDescription).lastLoadDataWithBaseURL
        assertTrue(description.data.contains("style_book.css") && description.data.contains("The first book of the Torah"))
        // The cover image and the chapter rows arrive after the book text, so the test waits for
        // both.
        assertTrue(StandIns.idleUntil { f.bookImage.drawable is BitmapDrawable && f.bookChaptersListView.childCount == 3 })
        // The stand-in sends chapters 3, 1, 2.
        assertEquals(listOf("1 Creation", "2 The seventh day", "3 The Garden"), f.bookChaptersListView.texts())
        // A book with chapters keeps the whole-book PDF button hidden.
        assertEquals(View.GONE, f.pdfChapter.visibility)
    }

    @Test
    fun htmlAndPdfChapters() {
        val f = openChapter("2 The seventh day")
        assertEquals("The seventh day", f.chapterTitle.text.toString())
        val page = shadowOf(f.chapterContent).lastLoadDataWithBaseURL
        // The chapter HTML starts with a stylesheet link, which resolves against the base URL
        // given to loadDataWithBaseURL.
        assertTrue(page.data.startsWith("<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\" />"))
        assertTrue(page.data.contains("the seventh day was blessed"))
        // These three Backs leave the chapter, the book and the books list in turn, returning to
        // the categories.
        back { f.chapterView.visibility == View.GONE }
        back { f.libraryBookView.visibility == View.GONE }
        back { f.libraryBooksListView.visibility == View.GONE }

        openBook(f, "Tanya", "Tanya: Likutei Amarim")
        f.bookChaptersListView.click("2 The G-dly soul (PDF)")
        // The content description gives the file name and page count once the PDF is rendered;
        // 20000 ms allows for the download.
        assertTrue(StandIns.idleUntil(20000) { f.pdfViewChapter.contentDescription == "chapter1.pdf: 1 page" && f.libraryBookView.visibility == View.GONE })
        assertEquals(View.VISIBLE, f.pdfViewChapter.visibility)
        assertEquals(View.GONE, f.chapterText.visibility)
        // While the chapter is shown, the downloaded PDF is kept in the pdfs folder.
        assertTrue(File(pdfs(), "chapter1.pdf").exists())
        back { f.chapterView.visibility == View.GONE }
        // Leaving the chapter deletes the downloaded file.
        assertFalse(File(pdfs(), "chapter1.pdf").exists())
        assertEquals(View.VISIBLE, f.libraryBookView.visibility)
        // Back to the categories: another category shows its own books.
        back { f.libraryBookView.visibility == View.GONE }
        back { f.libraryBooksListView.visibility == View.GONE }
        // Opening another category after going back checks that its own books are loaded rather
        // than the Tanya list left over.
        f.libraryCategoryList.click("Pesach")
        assertTrue(StandIns.idleUntil { f.booksList.texts() == listOf("Haggadah shel Pesach", "Laws of Pesach") })
    }

    @Test
    fun pdfOnlyBook() {
        val f = openLibrary()
        f.switchVideoBooks.performClick()
        openBook(f, "Pesach", "Haggadah shel Pesach")
        // A book whose content links a PDF shows the button and no chapter rows.
        assertEquals(View.VISIBLE, f.pdfChapter.visibility)
        assertEquals(0, f.bookChaptersListView.childCount)
        f.pdfChapter.performClick()
        // Tapping the button downloads the whole book as a PDF and shows it in the chapter view.
        assertTrue(StandIns.idleUntil(20000) { f.pdfViewChapter.contentDescription == "haggadah.pdf: 1 page" })
        assertTrue(File(pdfs(), "haggadah.pdf").exists())
        assertEquals(View.VISIBLE, f.chapterView.visibility)
    }

    @Test
    fun backStepsToTheMenu() {
        val f = openChapter("1 Creation")
        // Each Back goes up one level: chapter to book, book to books list, books list to
        // categories, and from the categories out to the menu fragment.
        back { f.chapterView.visibility == View.GONE && f.libraryBookView.visibility == View.VISIBLE }
        back { f.libraryBookView.visibility == View.GONE && f.libraryBooksListView.visibility == View.VISIBLE }
        back { f.libraryBooksListView.visibility == View.GONE && f.libraryCategoryList.visibility == View.VISIBLE }
        back { screen() is MenuFragment }
    }

    @Test
    fun noNetworkShowsToastAndSendsNothing() {
        StandIns.start()
        val requests = AtomicInteger()
        // Port 0 lets the system choose a free port; the thread counts every connection, so any
        // request sent without a network would raise the count.
        val socket = ServerSocket(0)
        // When finally closes the socket, accept throws and runCatching ends the loop quietly.
        thread(isDaemon = true) { runCatching { while (true) socket.accept().use { requests.incrementAndGet() } } }
        // The previous URL is kept so finally can put it back.
        val saved = System.getProperty("chabad.url.graphql.library")
        System.setProperty("chabad.url.graphql.library", "http://127.0.0.1:${socket.localPort}/graphql")
        try {
            RuntimeEnvironment.getApplication().getSharedPreferences("initialisation", Context.MODE_PRIVATE)
                .edit().putString("locale", "en").commit()
            main = StandIns.launch()
            val cm = main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // A null active network makes the app see no internet connection.
            shadowOf(cm).setActiveNetworkInfo(null)
            main.findViewById<View>(R.id.libraryButton).performClick()
            assertTrue(StandIns.idleUntil { screen() is LibraryFragment })
            assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast())
            // Idling 1500 ms gives any request that was about to be sent time to reach the socket.
            StandIns.idleUntil(1500) { false }
            assertEquals(0, requests.get())
            // Because no request is sent, the video list stays empty.
            assertEquals(0, (screen() as LibraryFragment).videoListView.childCount)
        } finally {
            System.setProperty("chabad.url.graphql.library", saved)
            socket.close()
        }
    }

    @Test
    fun fillCategoriesPutsEachRootBeforeItsChildren() {
        val f = openLibrary()
        fun cat(id: Int, name: String, parent: Int?) = LibraryCategoriesQuery.LibraryCategory("LibraryCategoryType", id, name,
            parent?.let { LibraryCategoriesQuery.Parent("LibraryCategoryType", it) })
        // The loaded categories are replaced with hand-built ones so that fillCategories works on
        // a known order.
        f.categoryList.clear()
        // Order: root A; X, a child of B, listed before B; root B; A1, a child of A; root C.
        f.categoryList.addAll(listOf(cat(1, "A", null), cat(2, "X", 3), cat(3, "B", null), cat(4, "A1", 1), cat(5, "C", null)))
        // fillCategories rebuilds types and indexes from categoryList.
        f.fillCategories()
        // X comes before its root B, so it is left out; the last root C is listed too.
        assertEquals(listOf(0, 1, 0, 0), f.types)
        // Indexes point back into categoryList: A at 0, its child A1 at 3, then B at 2 and C at 4.
        // Types mark each of these rows as root (0) or child (1).
        assertEquals(listOf(0, 3, 2, 4), f.indexes)
    }

    @Test
    fun fillBookFindsPdfLinks() {
        val f = openLibrary()
        // Builds a one-book result in which only the content and the chapters change between
        // calls.
        fun book(content: String, chapters: List<LibBookQuery.Chapter>) =
            listOf(LibBookQuery.Library("BookType", "T", "A", content, null, chapters))
        val chapter = LibBookQuery.Chapter("ChapterType", 1, "1", "C", "<p>c</p>")
        // An https link ending in .pdf shows the PDF button and drops the chapters, even though
        // one chapter is passed.
        f.fillBook(book("<p>See https://x.example/files/a.pdf here</p>", listOf(chapter)))
        assertEquals(View.VISIBLE, f.pdfChapter.visibility)
        assertEquals(0, f.bookChaptersList.size)
        // ".pdf" without an https link: a PDF book, but no button and no chapters.
        f.fillBook(book("<p>Not a .PDF link</p>", listOf(chapter)))
        assertEquals(View.GONE, f.pdfChapter.visibility)
        assertEquals(0, f.bookChaptersList.size)
        // Content without ".pdf" keeps the chapters and hides the button.
        f.fillBook(book("<p>plain</p>", listOf(chapter)))
        assertEquals(View.GONE, f.pdfChapter.visibility)
        assertEquals(1, f.bookChaptersList.size)
    }
}
