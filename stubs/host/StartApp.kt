// Stand-in for the Android host: starts the store stand-in, launches the app's launcher activity under
// Robolectric, lets it run to the first screen and prints what that screen shows. Run: mvn -B test -Dtest=StartApp
package stubs.host

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import com.dd.thawab.ui.splash.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.store.StoreServer

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val store = StoreServer.start()
        System.setProperty("thawab.siteUrl", store.baseUrl)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Robolectric only records startActivity, so unlike a device nothing opens the next screen
        // until this test builds it from the recorded intent, and the splash is never paused here.
        val next = idleUntil { shadowOf(splash).nextStartedActivity }
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        idleUntil { screen.window.decorView.takeIf { d -> spinners(d).all { it.count > 1 } } }
        println("First screen: ${screen.javaClass.simpleName}")
        show(screen.window.decorView, "  ")
        store.stop()
    }

    private fun <T> idleUntil(get: () -> T?): T {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            check(System.currentTimeMillis() < end) { "the app did not get there in time" }
            Thread.sleep(50)
        }
    }

    private fun spinners(v: View): List<Spinner> = when (v) {
        is Spinner -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { spinners(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun show(v: View, indent: String) {
        if (v.visibility != View.VISIBLE) return
        when (v) {
            is Spinner -> println(indent + "choice: " + (0 until v.count).joinToString(" | ") { v.getItemAtPosition(it).toString() })
            is TextView -> if (v.text.isNotBlank()) println(indent + v.text)
            is ViewGroup -> (0 until v.childCount).forEach { show(v.getChildAt(it), indent) }
        }
    }
}
