package sk.calderen.chabad

import android.os.Looper
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import sk.calderen.chabad.ui.MainActivity
import sk.calderen.chabad.ui.SplashActivity
import sk.calderen.chabad.utils.GlobalObjects
import stubs.server.StubServer

/**
 * Starts the stand-in server once per test JVM and points every server address of the app at it.
 */
object StandIns {
    init {
        // On Android, Retrofit delivers Call.enqueue callbacks on the main thread; it tells Android by
        // the VM's name, "Dalvik" there, when it first looks up its platform. The name is the JVM's again after.
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        try {
            Class.forName("retrofit2.Platform")
        } finally {
            System.setProperty("java.vm.name", vm)
        }
    }

    val port: Int by lazy {
        System.getProperty("chabad.stub.port")?.toInt() ?: StubServer.start(0).address.port.also { pointAt(it) }
    }

    /**
     * Also pauses Robolectric's choreographer: frames then come only as the clock moves on, so the
     * menu's endless progress animation can't keep the looper busy forever.
     */
    fun start(): Int {
        ShadowChoreographer.setPaused(true)
        return port
    }

    private fun pointAt(port: Int) {
        val base = "http://127.0.0.1:$port"
        System.setProperty("chabad.stub.port", port.toString())
        System.setProperty("chabad.url.hebcal", "$base/")
        System.setProperty("chabad.url.news", "$base/")
        System.setProperty("chabad.url.graphql.menu", "$base/graphql")
        System.setProperty("chabad.url.graphql.news", "$base/graphql")
        System.setProperty("chabad.url.graphql.library", "$base/graphql")
        System.setProperty("chabad.url.library.content", base)
    }

    /**
     * The app from the manifest's launcher activity on: its splash, then the MainActivity it opens.
     * Starts from an empty news cache and page 0, as a new process does: Robolectric keeps
     * GlobalObjects from one test to the next.
     */
    fun launch(): MainActivity {
        start()
        GlobalObjects.newsListApollo.clear()
        GlobalObjects.page = 0
        val app = RuntimeEnvironment.getApplication()
        val splash = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        Robolectric.buildActivity(SplashActivity::class.java, splash).setup()
        check(idleUntil { shadowOf(app).peekNextStartedActivity() != null }) { "the splash opened nothing" }
        val main = shadowOf(app).nextStartedActivity
        check(main.component!!.className == MainActivity::class.java.name)
        return Robolectric.buildActivity(MainActivity::class.java, main).setup().get()
    }

    /** Runs the main looper until the condition holds: the app's requests answer on other threads. */
    fun idleUntil(timeoutMs: Long = 10000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
        }
    }
}
