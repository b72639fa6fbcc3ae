/*
 * Robolectric tests that drive the app's startup through the splash screen, into either the
 * configuration screen or the main screen. They check three things: which server settings are
 * copied into the static AppConstants fields, which saved values are restored from the default
 * SharedPreferences, and that network failures are reported without stopping the app. The tests
 * share that static state and those preferences. So a test first sets any AppConstants field it
 * checks to another value, and the check can then pass only if startup actually writes it.
 */
package com.dd.thawab

import android.app.Activity
import android.content.SharedPreferences
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.Spinner
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.appCore.AppCoreController
import com.dd.thawab.ui.appConfig.AppConfigActivity
import com.dd.thawab.ui.appConfig.ui.appconfig.AppConfigFragment
import com.dd.thawab.ui.main.MainActivity
import com.dd.thawab.ui.splash.SplashActivity
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class StartTest : AppTest() {
    /**
     * This getter looks up the preferences afresh on each access, from the current Robolectric
     * application, so it always reads the store the app itself writes to.
     */
    private val prefs: SharedPreferences get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    /** A device has an ANDROID_ID, which the app uses as its device id; Robolectric's has none. */
    @Before
    fun giveTheDeviceAnId() {
        // The app reads this id and the tests later use it to query the store, as in
        // deviceCountry("android-id-1").
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "android-id-1")
    }

    /** Starts the app as the launcher does and returns the splash once it has moved on. */
    private fun start(): SplashActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Returns only once the splash is finishing, so its next started activity has already been
        // queued.
        waitFor("the splash to move on") { splash.isFinishing }
        return splash
    }

    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so a second call gives the
     * following start, or null if there was none.
     */
    private fun next(activity: Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    /**
     * Reads every adapter entry as text, including the prompt at position 0.
     */
    private fun items(spinner: Spinner) = (0 until spinner.adapter.count).map { spinner.adapter.getItem(it).toString() }

    private fun openConfig(): AppConfigActivity {
        val config = Robolectric.buildActivity(AppConfigActivity::class.java).setup().get()
        // The country spinner has no adapter until the country list arrives, so waiting on the
        // adapter waits for that list.
        waitFor("the store countries") { config.findViewById<Spinner>(R.id.countrySpinner).adapter != null }
        return config
    }

    private fun pick(config: Activity, spinner: Int, position: Int) {
        config.findViewById<Spinner>(spinner).setSelection(position)
        // Running the posted main-looper messages delivers the selection callback, so the
        // fragment's fields are updated before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Skip is clicked before the settings reply arrives. The configuration screen must be the
     * first start, and the later reply must not queue a second one, hence the final null check.
     */
    @Test
    fun skipMovesOnToConfigurationOnAFreshDeviceAndTheSettingsReplyDoesNotOpenItAgain() {
        AppConstants.whatsappNumber = ""
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        splash.findViewById<Button>(R.id.btnSkip).performClick()
        assertEquals(AppConfigActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        waitFor("the settings") { AppConstants.whatsappNumber == "966500000000" }
        assertNull(next(splash))
    }

    @Test
    fun settingsLandInAppConstantsAndAFreshDeviceGoesOnToConfiguration() {
        // These fields are cleared, and the zoom level is set to 14, so that every value checked
        // below must have come from the settings reply.
        AppConstants.vatPercent = "0"; AppConstants.deliveryCost = "0"; AppConstants.minOrderQuantity = 0
        AppConstants.activateMakkaMap = ""; AppConstants.appTwitter = ""; AppConstants.whatsappNumber = ""
        AppConstants.googleMapZoomLevel = 14f
        val splash = start()
        assertEquals("Skip", splash.findViewById<Button>(R.id.btnSkip).text.toString())
        // Checking all eight values in one assertion shows every mismatch at once; 2L matches a
        // Long minOrderQuantity.
        assertEquals(listOf("15", "Prices include 15% VAT", "5", 2L, "1", "thawabstore", "966500000000", 15f),
            listOf(AppConstants.vatPercent, AppConstants.vatMessage, AppConstants.deliveryCost, AppConstants.minOrderQuantity,
                AppConstants.activateMakkaMap, AppConstants.appTwitter, AppConstants.whatsappNumber, AppConstants.googleMapZoomLevel))
        assertEquals(AppConfigActivity::class.java.name, next(splash))
    }

    @Test
    fun savedLoginDeviceCountryAndLanguageAreRestoredAndTheDeviceGoesToMain() {
        // The saved login, device, country and language entries stand in for a device that has
        // been set up before.
        prefs.edit().putString("loginObject", "{\"userId\":\"1\",\"userFirstName\":\"Ahmad\",\"userMobile\":\"500000001\"}")
            .putString("phone", "0500000001").putString("confirmationCode", "1234").putString("email", "ahmad@store.example")
            .putString("deviceId", "device-7").putString("storeCountryId", "3").putString("storeCountryName", "UAE")
            .putString("appLang", "ar").commit()
        val splash = start()
        // The saved language "ar" is restored as app language id "2".
        assertEquals(listOf(true, "1", "0500000001", "1234", "ahmad@store.example", "device-7", true, "3", "UAE", "2"),
            listOf(AppConstants.isLogedIn, AppConstants.userId, AppConstants.userMobil, AppConstants.confirmationCode,
                AppConstants.userEmail, AppConstants.deviceId, AppConstants.isAppSet, AppConstants.countryId,
                AppConstants.countryName, AppConstants.appLang))
        // The Arabic Skip label shows that the saved language was applied to the resources before
        // the splash inflated its views.
        assertEquals("تخطي", splash.findViewById<Button>(R.id.btnSkip).text.toString())
        assertEquals(MainActivity::class.java.name, next(splash))
    }

    /** Starts the app with the device's only route to the server through loopback [port]; it must report and move on. */
    private fun startThrough(port: Int) {
        // The current selector is kept so the finally block can put it back for later tests.
        val before = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            // Every URI, the server's included, is routed through an HTTP proxy at the given
            // loopback port.
            override fun select(uri: URI?) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port)))
            override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: java.io.IOException?) {}
        })
        try {
            val splash = start()
            assertEquals(splash.getString(R.string.noConnectionAlert), ShadowToast.getTextOfLatestToast())
            assertEquals(AppConfigActivity::class.java.name, next(splash))
        } finally {
            ProxySelector.setDefault(before)
        }
    }

    /**
     * ServerSocket(0) binds a free port and use closes it again, leaving a port on which
     * connections are refused.
     */
    @Test
    fun unreachableServerIsReportedAndTheAppStillMovesOn() {
        // The route leads nowhere: every connection is refused.
        startThrough(ServerSocket(0).use { it.localPort })
    }

    @Test
    fun aReplyCutOffMidwayIsReportedAndTheAppStillMovesOn() {
        // The server is closed when use ends, after startThrough has returned.
        ServerSocket(0).use { server ->
            thread {
                val s = server.accept()
                // The headers promise 100 body bytes but only one is sent before the output is
                // shut, so the client reaches end of stream partway through the body.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: 100\r\n\r\n{".toByteArray())
                s.shutdownOutput()
            }
            startThrough(server.localPort)
        }
    }

    @Test
    fun onlyASavedArabicLanguageMapsTo2() {
        val app = RuntimeEnvironment.getApplication()
        // Each pair gives a saved value and the id it must produce. "ar" comes again after "fr" to
        // show that a switch back gives "2" again, and the empty string falls to "1".
        for ((saved, langId) in listOf("en" to "1", "ar" to "2", "fr" to "1", "ar" to "2", "" to "1")) {
            prefs.edit().putString("appLang", saved).commit()
            AppCoreController(app).setApplicationConstants()
            assertEquals("saved \"$saved\"", langId, AppConstants.appLang)
        }
    }

    @Test
    fun configurationSavesAndSendsTheChoiceAppliesTheLanguageAndTheNextStartSkipsIt() {
        val splash = start()
        // The configuration screen is started with the same intent the splash queued.
        val config = Robolectric.buildActivity(AppConfigActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        assertEquals(listOf("Choose language", "English", "العربية"), items(config.findViewById(R.id.langSpinner)))
        waitFor("the store countries") { config.findViewById<Spinner>(R.id.countrySpinner).adapter != null }
        assertEquals(listOf("Choose country", "Saudi Arabia", "United Arab Emirates"), items(config.findViewById(R.id.countrySpinner)))
        // Position 2 of the language list is "العربية", because position 0 is the prompt.
        pick(config, R.id.langSpinner, 2)
        // Position 2 of the country list is "United Arab Emirates", which is saved with id "3".
        pick(config, R.id.countrySpinner, 2)
        config.findViewById<Button>(R.id.btnSendData).performClick()

        assertEquals(listOf("3", "United Arab Emirates", "ar"),
            listOf(prefs.getString("storeCountryId", null), prefs.getString("storeCountryName", null), prefs.getString("appLang", null)))
        // The locale of the configuration screen itself has already changed to Arabic.
        assertEquals("ar", config.resources.configuration.locales[0].language)
        assertEquals(MainActivity::class.java.name, next(config))
        waitFor("the store to record the country") { store.deviceCountry("android-id-1") != null }
        assertEquals("3", store.deviceCountry("android-id-1")!!.countryId)

        // The next start is a new process: nothing in memory, only what the device saved.
        AppConstants.isAppSet = false; AppConstants.appLang = "1"; AppConstants.countryId = "2"
        // This second start must rebuild the cleared fields from the saved preferences alone.
        val again = start()
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it.
        assertEquals(MainActivity::class.java.name, shadowOf(again).peekNextStartedActivity().component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(again).nextStartedActivity).setup().get()
        // The Arabic locale makes the drawer lay out right to left.
        assertEquals(View.LAYOUT_DIRECTION_RTL, main.findViewById<View>(R.id.drawer_layout).layoutDirection)
        assertEquals("ar", main.resources.configuration.locales[0].language)
    }

    @Test
    fun sendingWithoutLanguageOrCountryShowsTheMessageAndSendsNothing() {
        val config = openConfig()
        val send = config.findViewById<Button>(R.id.btnSendData)
        // A country is picked but no language, so language is the first missing choice reported.
        pick(config, R.id.countrySpinner, 1)
        send.performClick()
        assertEquals("Choose language", ShadowToast.getTextOfLatestToast())
        pick(config, R.id.langSpinner, 1)
        // Position 0 is the country prompt, so a language is now set but no country is.
        pick(config, R.id.countrySpinner, 0)
        send.performClick()
        assertEquals("Choose country", ShadowToast.getTextOfLatestToast())
        // A pause and a drain of the main looper leave time for anything the clicks may have
        // started, so the checks for nothing started, sent or saved below cannot pass merely by
        // running early.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(next(config))
        assertNull(store.deviceCountry("android-id-1"))
        assertTrue(!prefs.contains("storeCountryId"))
    }

    @Test
    fun countryListPositionNPicksCountryNMinus1AndThePromptPicksNone() {
        val config = openConfig()
        // The configuration fragment is looked up by its container id so its chosen country fields
        // can be read.
        val fragment = config.supportFragmentManager.findFragmentById(R.id.app_config_container) as AppConfigFragment
        val names = items(config.findViewById(R.id.countrySpinner))
        // In the country list, position 2 gives id "3" and position 1 gives id "2", each with the
        // name shown at that position.
        for ((position, id) in listOf(2 to "3", 1 to "2")) {
            pick(config, R.id.countrySpinner, position)
            assertEquals(listOf(id, names[position]), listOf(fragment.countryId, fragment.countryName))
        }
        pick(config, R.id.countrySpinner, 0)
        // Going back to the prompt clears the id to the empty string.
        assertEquals("", fragment.countryId)
    }
}
