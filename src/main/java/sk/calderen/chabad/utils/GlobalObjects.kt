package sk.calderen.chabad.utils

import sk.calderen.chabad.model.pojo.Center
import unnamed.MyNewsQuery

/**
 * App-wide caches that outlive the screens: the news list (MenuFragment fills it, NewsFragment
 * shows and extends it), the news page counter of NewsFragment.loadMoreNews, and the community
 * centres that SplashActivity loads for MapFragment.
 */
object GlobalObjects {

    val newsListApollo: ArrayList<MyNewsQuery.New> = ArrayList()

    /**
     * The last news page loaded; the first page (0) is the one MenuFragment loads.
     */
    var page: Int = 0

    val centers: ArrayList<Center> = ArrayList()
}
