package com.dd.thawab

import android.os.Looper
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.appCore.AppCoreController
import com.google.gson.JsonParser
import com.squareup.picasso.PicassoProvider
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.store.StoreServer

/** Base of the app's tests: one store stand-in on loopback for the run, and the app's process state reset. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        val store: StoreServer by lazy {
            StoreServer.start().also { System.setProperty("thawab.siteUrl", it.baseUrl) }
        }

        /** A POST to the stand-in's API, as the app makes them. */
        fun post(path: String, vararg p: Pair<String, String>): String {
            val body = FormBody.Builder().apply { p.forEach { add(it.first, it.second) } }.build()
            return OkHttpClient().newCall(Request.Builder().url(store.baseUrl + "api/" + path).post(body).build()).execute().body()!!.string()
        }

        /** Signs the seeded user in at the stand-in with the code from its SMS outbox, saves the login as ConfirmCodeFragment
         *  does and loads it as a start would; gives the code. */
        fun signIn(deviceId: String = ""): String {
            post("login/index", "phone" to "500000001", "countryCode" to "966", "deviceId" to deviceId)
            val code = store.lastCode("500000001")!!
            val user = JsonParser.parseString(post("confirmation_code/index", "phone" to "500000001", "countryCode" to "966",
                "confirmationWay" to "1", "confirmationCode" to code, "deviceId" to deviceId)).asJsonArray[0].toString()
            with(AppCoreController(RuntimeEnvironment.getApplication())) {
                setSharedPreference(AppConstants.LOGIN_SHARED_KEY, user)
                setSharedPreference(AppConstants.CODE_SHARED_KEY, code)
                setSharedPreference(AppConstants.Mobile_SHARED_KEY, "500000001")
                setApplicationConstants()
            }
            return code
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
        // Android creates the providers the manifest declares (Picasso's gives it its context); Robolectric does not.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.dd.thawab.com.squareup.picasso")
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
