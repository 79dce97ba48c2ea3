/*
 * Robolectric tests of starting the app through MainActivity. A launch fills GlobalObjects.centers
 * and lands on MenuFragment, whose news button gets a count badge. Back from the news screen
 * returns to the menu. When both GraphQL addresses point at a closed local port, the start still
 * reaches the menu.
 */
package sk.calderen.chabad

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sk.calderen.chabad.ui.MainActivity
import sk.calderen.chabad.ui.MenuFragment
import sk.calderen.chabad.ui.NewsFragment
import sk.calderen.chabad.utils.GlobalObjects

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /**
     * The fragment now in fragment_container, which is the screen being shown.
     */
    private fun MainActivity.screen() = supportFragmentManager.findFragmentById(R.id.fragment_container)

    @Test
    fun launcherOpensTheMenuWithCentresAndNewsBadge() {
        val main = StandIns.launch()
        // The stand-in's data holds seven locations with fourteen centres.
        assertEquals(7, GlobalObjects.centers.size)
        assertEquals(14, GlobalObjects.centers.sumOf { it.communityCenters!!.size })
        assertTrue(main.screen() is MenuFragment)
        val badge = main.findViewById<View>(R.id.newsButton).findViewById<TextView>(R.id.menuButtonBadge)
        // The badge becomes visible only later, so the test idles until it does instead of
        // checking at once.
        assertTrue(StandIns.idleUntil { badge.visibility == View.VISIBLE })
        assertEquals("10", badge.text.toString())
    }

    @Test
    fun backFromAScreenReturnsToTheMenu() {
        val main = StandIns.launch()
        main.findViewById<View>(R.id.newsButton).performClick()
        StandIns.idleUntil { main.screen() is NewsFragment }
        main.onBackPressed()
        assertTrue(StandIns.idleUntil { main.screen() is MenuFragment })
    }

    @Test
    fun startSurvivesUnreachableServers() {
        StandIns.start()
        val saved = System.getProperty("chabad.url.graphql.news")
        // Port 1 on the loopback address refuses connections, so both queries fail.
        System.setProperty("chabad.url.graphql.news", "http://127.0.0.1:1/graphql")
        System.setProperty("chabad.url.graphql.menu", "http://127.0.0.1:1/graphql")
        try {
            val main = StandIns.launch()
            // With no answer no centres are stored, yet the menu still appears.
            assertEquals(0, GlobalObjects.centers.size)
            assertTrue(main.screen() is MenuFragment)
        } finally {
            // Both properties are set back to the value saved from the news property.
            System.setProperty("chabad.url.graphql.news", saved)
            System.setProperty("chabad.url.graphql.menu", saved)
        }
    }
}
