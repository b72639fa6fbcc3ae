package com.dd.thawab

import android.os.Looper
import com.dd.thawab.appCore.AppConstants
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.store.StoreServer

/** Base of the app's tests: one store stand-in on loopback for the run, and the app's process state reset. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        val store: StoreServer by lazy {
            StoreServer.start().also { System.setProperty("thawab.siteUrl", it.baseUrl) }
        }
    }

    @Before
    fun resetProcessState() {
        store.reset()
        AppConstants.isLogedIn = false
        AppConstants.isAppSet = false
        AppConstants.userData = null
        AppConstants.userId = null
        AppConstants.userMobil = null
        AppConstants.confirmationCode = null
        AppConstants.countryId = "2"
        AppConstants.appLang = "2"
    }

    /** Runs the main looper until [done] holds, while the app's OkHttp replies arrive from the stand-in. */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }
}
