/*
 * Drives the news screen through Robolectric. Each test launches MainActivity, waits until the
 * menu has cached the first ten news in GlobalObjects.newsListApollo, and may trim that cache. It
 * then opens NewsFragment and taps rows, teasers, share or back, or scrolls the list. Expected
 * titles, ids and contents come from the news array in the data.json test resource, sorted so that
 * index i matches list position i. Every helper uses the lateinit main activity, so launch must
 * run first. Each wait goes through StandIns.idleUntil, whose Boolean result is asserted true for
 * what must happen and false for what must not.
 */
package sk.calderen.chabad

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.apollographql.apollo.ApolloClient
import com.google.gson.Gson
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sk.calderen.chabad.ui.MainActivity
import sk.calderen.chabad.ui.MenuFragment
import sk.calderen.chabad.ui.NewsFragment
import sk.calderen.chabad.utils.GlobalObjects

@RunWith(RobolectricTestRunner::class)
class NewsTest {

    /** The stand-in's news, newest first, as its data file holds them. */
    private val news: List<Map<String, Any>> by lazy {
        @Suppress("UNCHECKED_CAST")
        val all = Gson().fromJson(javaClass.getResource("/data.json")!!.readText(), Map::class.java)["news"]
            as List<Map<String, Any>>
        // Timestamps are compared as strings, so this orders by time only while all of them share
        // one fixed-width format.
        all.sortedByDescending { it["timestamp"] as String }
    }

    private fun title(index: Int) = news[index]["title"] as String
    /**
     * Gson parses every JSON number as Double, so the id is read as Double and truncated; for
     * example 123.0 becomes 123.
     */
    private fun id(index: Int) = (news[index]["id"] as Double).toInt()

    private lateinit var main: MainActivity

    /**
     * The fragment now shown in the container; tests check its type to tell the menu from the news
     * screen.
     */
    private fun screen() = main.supportFragmentManager.findFragmentById(R.id.fragment_container)
    private fun <T : View> find(id: Int) = main.findViewById<T>(id)
    private fun text(id: Int) = find<TextView>(id).text.toString()
    private val list get() = find<RecyclerView>(R.id.newsList)
    /**
     * Null while the position is not laid out, so callers scroll to it or wait until it is
     * non-null.
     */
    private fun row(position: Int) = list.findViewHolderForAdapterPosition(position)?.itemView

    /** The app's start; the menu has loaded the first ten news when its badge shows. */
    private fun launch(cached: Int = 10) {
        main = StandIns.launch()
        // The tests assume the first page holds exactly ten items.
        assertTrue(StandIns.idleUntil { GlobalObjects.newsListApollo.size == 10 })
        // Removes from index cached until only cached items remain; for example, cached 5 removes
        // five items at index 5 and leaves indices 0 to 4, while cached 10 removes nothing.
        while (GlobalObjects.newsListApollo.size > cached) GlobalObjects.newsListApollo.removeAt(cached)
    }

    private fun openNews() {
        find<View>(R.id.newsButton).performClick()
        // The fragment can appear before its first row is laid out, so the wait covers both.
        assertTrue(StandIns.idleUntil { screen() is NewsFragment && row(0) != null })
    }

    /** Taps the list's item at position and waits until its article has slid in. */
    private fun tap(position: Int) {
        list.scrollToPosition(position)
        assertTrue(StandIns.idleUntil { row(position) != null })
        row(position)!!.performClick()
        // The article counts as open once its title matches the tapped item and the list is
        // hidden, because the detail and the list swap visibility.
        assertTrue(StandIns.idleUntil { text(R.id.newsTitle) == title(position) && list.visibility == View.GONE })
    }

    private fun back() {
        main.onBackPressed()
        // This is satisfied either by leaving the news screen or by hiding the detail panel, so
        // one helper serves both closing an article and closing the list.
        assertTrue(StandIns.idleUntil { screen() !is NewsFragment || find<View>(R.id.newsDetail).visibility == View.GONE })
    }

    /**
     * The two neighbour teasers under an article, in the order text1, text2.
     */
    private fun teasers() = listOf(text(R.id.text1), text(R.id.text2))

    /**
     * True once the image view holds a BitmapDrawable, which means its picture was loaded and set.
     */
    private fun loaded(id: Int) = StandIns.idleUntil { find<ImageView>(id).drawable is BitmapDrawable }

    @Test
    fun listShowsTheCachedNewsWithHeaderAndThumbnails() {
        launch()
        openNews()
        assertEquals(10, list.adapter!!.itemCount)
        for (i in 0..2) {
            assertEquals(title(i), row(i)!!.findViewById<TextView>(R.id.text).text.toString())
            val image = row(i)!!.findViewById<ImageView>(R.id.image)
            assertTrue(StandIns.idleUntil { image.drawable is BitmapDrawable })
        }
        // The first item spans both columns; the next two share a row.
        assertTrue(row(0)!!.width > row(1)!!.width * 3 / 2)
        assertEquals(row(1)!!.top, row(2)!!.top)
    }

    @Test
    fun tappingAnItemOpensItsArticleWithNeighbours() {
        launch()
        openNews()
        tap(0)
        assertEquals(View.VISIBLE, find<View>(R.id.newsDetail).visibility)
        // Robolectric's shadow records the last loadDataWithBaseURL call, so the base URL and HTML
        // can be checked without rendering.
        val web = shadowOf(find<WebView>(R.id.newsContent)).lastLoadDataWithBaseURL
        assertEquals("file:///android_asset/", web.baseUrl)
        // The article HTML is the stylesheet link, then the content, then the original_article
        // string formatted with the news id.
        assertTrue(web.data.startsWith("<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\" />"))
        assertTrue(web.data.contains(news[0]["content"] as String))
        assertTrue(web.data.endsWith(main.getString(R.string.original_article, id(0))))
        assertTrue(loaded(R.id.newsImage))
        assertEquals(View.VISIBLE, find<View>(R.id.more_block).visibility)
        // For position 0 the teasers are positions 1 and 2.
        assertEquals(listOf(title(1), title(2)), teasers())
        assertTrue(loaded(R.id.image1) && loaded(R.id.image2))
    }

    @Test
    fun tappingATeaserOpensThatArticleWithItsNeighbours() {
        launch()
        openNews()
        tap(0)
        // Teaser 2 of the first article is index 2, whose neighbours are 1 and 3; its teaser 1
        // then opens index 1, whose neighbours are 0 and 2.
        find<View>(R.id.news2).performClick()
        assertTrue(StandIns.idleUntil { text(R.id.newsTitle) == title(2) })
        assertTrue(StandIns.idleUntil { teasers() == listOf(title(1), title(3)) })
        find<View>(R.id.news1).performClick()
        assertTrue(StandIns.idleUntil { text(R.id.newsTitle) == title(1) })
        assertTrue(StandIns.idleUntil { teasers() == listOf(title(0), title(2)) })
    }

    @Test
    fun shareSendsTheArticleAddress() {
        launch()
        openNews()
        // The share button is shown only while an article is open.
        assertEquals(View.GONE, find<View>(R.id.shareButton).visibility)
        tap(1)
        find<View>(R.id.shareButton).performClick()
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        // The shared text is the article address built from the news id.
        assertEquals("http://news.example/?p=" + id(1), send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun backClosesTheArticleThenTheListAndMenuButtonDoesTheSame() {
        launch()
        openNews()
        tap(0)
        back()
        // The first back only hides the article and shows the list again; the second leaves the
        // news screen with no back-stack entry left.
        assertTrue(screen() is NewsFragment)
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(View.GONE, find<View>(R.id.shareButton).visibility)
        back()
        assertTrue(StandIns.idleUntil { screen() is MenuFragment })
        assertEquals(0, main.supportFragmentManager.backStackEntryCount)
        openNews()
        // The menu button must end in the same empty back stack as the back key.
        find<View>(R.id.menuButton).performClick()
        assertTrue(StandIns.idleUntil { screen() is MenuFragment })
        assertEquals(0, main.supportFragmentManager.backStackEntryCount)
    }

    private fun scrollToEnd() {
        list.smoothScrollToPosition(list.adapter!!.itemCount - 1)
        // Waits for the smooth scroll to settle at the last position; the result is not asserted.
        StandIns.idleUntil { list.scrollState == RecyclerView.SCROLL_STATE_IDLE }
    }

    @Test
    fun scrollingToTheEndLoadsTheNextTenOnce() {
        launch()
        openNews()
        // The next page fails: the spinner goes, and the next scroll to the end asks for that page again.
        val f = screen() as NewsFragment
        val client = f.client
        // The fragment's client is swapped for one whose requests fail, and the original is put
        // back once the failure has been seen.
        f.client = ApolloClient.builder().serverUrl("http://127.0.0.1:1/graphql").build()
        scrollToEnd()
        // A condition that is never true just lets two seconds pass while the failed request ends.
        StandIns.idleUntil(2000) { false }
        assertEquals(View.GONE, find<View>(R.id.progressBar).visibility)
        f.client = client
        // Scrolling up and back down gives a new end-of-list event, which must retry the failed
        // page.
        list.smoothScrollToPosition(0)
        StandIns.idleUntil { list.scrollState == RecyclerView.SCROLL_STATE_IDLE }
        scrollToEnd()
        // The retry leaves 20 items, the ten cached plus the next ten, in the same order as the
        // data file.
        assertTrue(StandIns.idleUntil { list.adapter!!.itemCount == 20 && find<View>(R.id.progressBar).visibility == View.GONE })
        assertEquals((0 until 20).map { title(it) }, GlobalObjects.newsListApollo.map { it.title() })
        scrollToEnd()
        // The next end of list loads the rest, whatever its count, ending on the oldest news.
        assertTrue(StandIns.idleUntil { list.adapter!!.itemCount == news.size })
        assertEquals(title(news.size - 1), GlobalObjects.newsListApollo.last().title())

        // A server that never answers: while its request runs, scrolling again starts no other.
        val requests = CopyOnWriteArrayList<Socket>()
        // Port 0 lets the system pick a free port. The daemon thread accepts each connection and
        // never answers, so each accepted socket counts one request.
        val server = ServerSocket(0)
        Thread { runCatching { while (true) requests.add(server.accept()) } }.apply { isDaemon = true }.start()
        val saved = System.getProperty("chabad.url.graphql.news")
        // Set before the list is reopened, so the new fragment sends its page request to the
        // silent server.
        System.setProperty("chabad.url.graphql.news", "http://127.0.0.1:${server.localPort}/graphql")
        try {
            back()
            assertTrue(StandIns.idleUntil { screen() is MenuFragment })
            openNews()
            scrollToEnd()
            assertTrue(StandIns.idleUntil { requests.size == 1 })
            // While that request hangs, the spinner stays visible.
            assertEquals(View.VISIBLE, find<View>(R.id.progressBar).visibility)
            list.smoothScrollToPosition(0)
            StandIns.idleUntil { list.scrollState == RecyclerView.SCROLL_STATE_IDLE }
            scrollToEnd()
            // No second connection may arrive within a second: a pending page load blocks another.
            assertFalse(StandIns.idleUntil(1000) { requests.size > 1 })
        } finally {
            System.setProperty("chabad.url.graphql.news", saved)
            server.close()
            requests.forEach { it.close() }
        }
    }

    @Test
    fun stoppedServerKeepsTheCachedList() {
        launch()
        val saved = System.getProperty("chabad.url.graphql.news")
        // News and menu queries both fail from here on, so the list can only come from the ten
        // cached items.
        System.setProperty("chabad.url.graphql.news", "http://127.0.0.1:1/graphql")
        System.setProperty("chabad.url.graphql.menu", "http://127.0.0.1:1/graphql")
        try {
            openNews()
            assertEquals(title(0), row(0)!!.findViewById<TextView>(R.id.text).text.toString())
            row(0)!!.performClick()
            assertTrue(StandIns.idleUntil { find<View>(R.id.newsDetail).visibility == View.VISIBLE })
            // Lets a second and a half pass for any failing request before checking that nothing
            // changed.
            StandIns.idleUntil(1500) { false }
            assertTrue(screen() is NewsFragment)
            // The detail panel opens but its title stays empty, while the list keeps the ten
            // cached items.
            assertEquals("", text(R.id.newsTitle))
            assertEquals(10, list.adapter!!.itemCount)
        } finally {
            System.setProperty("chabad.url.graphql.news", saved)
            System.setProperty("chabad.url.graphql.menu", saved)
        }
    }

    @Test
    fun neighbourRuleAtBothEndsAndInTheMiddle() {
        // With five cached items, position 4 is the last and position 2 is the middle.
        launch(5)
        openNews()
        // First: the two after it; last: the two before it (nearest first); else both sides.
        for ((position, expected) in listOf(0 to listOf(1, 2), 4 to listOf(3, 2), 2 to listOf(1, 3))) {
            tap(position)
            assertEquals(View.VISIBLE, find<View>(R.id.more_block).visibility)
            assertEquals(expected.map { title(it) }, teasers())
            back()
        }
    }

    @Test
    fun twoOrFewerItemsHideTheTeasers() {
        // With two items the last, index 1, has a single neighbour, and with one item there is
        // none; each loop pass launches a new activity.
        for (size in listOf(2, 1)) {
            launch(size)
            openNews()
            tap(size - 1)
            assertEquals(View.GONE, find<View>(R.id.more_block).visibility)
            // The hidden teasers both still read item 0's title.
            assertEquals(listOf(title(0), title(0)), teasers())
        }
    }
}
