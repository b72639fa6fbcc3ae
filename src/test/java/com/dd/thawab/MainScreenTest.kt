/*
 * Robolectric tests check the main activity's area tiles, drawer menu, drawer header, web pages,
 * recreation and back handling. tap calls onNavigationItemSelected directly instead of clicking
 * the drawer. It then idles the main looper so fragment transactions land before the assertions.
 * started pops the next started intent, so each check sees only what was started since the last
 * call. A null result means nothing was started. page reads the address last loaded into the
 * current web fragment's WebView, and the cast fails when another fragment is current.
 */
package com.dd.thawab

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.preference.PreferenceManager
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.ui.cart.ShoppingCartActivity
import com.dd.thawab.ui.categories.CategoriesActivity
import com.dd.thawab.ui.dashboard.AreasFragment
import com.dd.thawab.ui.main.MainActivity
import com.dd.thawab.ui.main.OurPartnersFragment
import com.dd.thawab.ui.members.MembersActivity
import com.dd.thawab.ui.orders.OrderLogFragment
import com.dd.thawab.ui.profile.ContactUsFragment
import com.dd.thawab.ui.profile.ProfileFragment
import com.dd.thawab.ui.splash.SplashActivity
import com.dd.thawab.ui.webView.WebViewFragment
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

class MainScreenTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun launchMain() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun tap(main: MainActivity, item: Int) {
        main.onNavigationItemSelected(main.navView.menu.findItem(item))
        idle()
    }

    private fun started(main: MainActivity) = shadowOf(main).nextStartedActivity

    private fun page(main: MainActivity) =
        shadowOf((main.currentFragment as WebViewFragment).requireView().findViewById<WebView>(R.id.webview)).lastLoadedUrl

    @Test
    fun homeDimsAreasThatAreSwitchedOffAndOpensTheActiveOne() {
        // The flags are saved and restored in finally, so later tests see the original values even
        // when an assertion fails.
        val switches = AppConstants.activateMakkaMap to AppConstants.activateMadinahMap
        AppConstants.activateMakkaMap = "0"; AppConstants.activateMadinahMap = "1"
        try {
            val main = launchMain()
            // The switched-off area gets a "( soon )" suffix and half alpha, and tapping it starts
            // nothing.
            assertEquals(listOf("Makkah  ( soon )", "Madinah"),
                listOf(R.id.meccaText, R.id.medinaText).map { main.findViewById<TextView>(it).text.toString() })
            assertEquals(listOf(0.5f, 1f), listOf(R.id.meccaImage, R.id.medinaImage).map { main.findViewById<ImageView>(it).alpha })
            main.findViewById<ImageView>(R.id.meccaImage).performClick()
            assertNull(started(main))
            main.findViewById<ImageView>(R.id.medinaImage).performClick()
            assertEquals(CategoriesActivity::class.java.name, started(main).component!!.className)
            // The active Madinah tile starts the categories screen and sets the selected area to
            // "2".
            assertEquals("2", AppConstants.selectedArea)
        } finally {
            AppConstants.activateMakkaMap = switches.first; AppConstants.activateMadinahMap = switches.second
        }
    }

    @Test
    fun eachDrawerDestinationOpensItsScreen() {
        val main = launchMain()
        tap(main, R.id.nav_cart)
        assertEquals(ShoppingCartActivity::class.java.name, started(main).component!!.className)
        // While signed out, the orders item starts the members screen. After signIn, the same item
        // shows the order log in place.
        tap(main, R.id.nav_order)
        assertEquals(MembersActivity::class.java.name, started(main).component!!.className)
        tap(main, R.id.nav_contacts)
        assertTrue(main.currentFragment is ContactUsFragment)
        tap(main, R.id.nav_information)
        // Each info item loads its page in the web fragment and sets the action bar title.
        assertEquals(listOf("https://charity.example/Page_Details/6", "How to use"), listOf(page(main), main.supportActionBar!!.title))
        tap(main, R.id.nav_vision)
        assertEquals(listOf("https://charity.example/Page_Details/7", "Our vision"), listOf(page(main), main.supportActionBar!!.title))
        tap(main, R.id.nav_partners)
        assertTrue(main.currentFragment is OurPartnersFragment)
        assertEquals("Our partners", main.supportActionBar!!.title)
        // The test waits for the partners reply before moving on, so the reply does not arrive
        // during later steps.
        waitFor("the partners") { main.currentFragment!!.requireView().findViewById<RecyclerView>(R.id.ourPartnersList).adapter != null }
        tap(main, R.id.nav_profile)
        assertTrue(main.currentFragment is ProfileFragment)
        tap(main, R.id.nav_home)
        assertTrue(main.currentFragment is AreasFragment)

        tap(main, R.id.nav_rate)
        val rate = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Would you like to rate the app on Google Play?", shadowOf(rate).message)
        // The positive button opens the store details page for the app's package.
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("market://details?id=com.dd.thawab", started(main).dataString)
        // Share starts a chooser wrapping a text intent that carries the app's store link.
        tap(main, R.id.nav_share)
        val chooser = started(main)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.dd.thawab",
            chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        signIn()
        tap(main, R.id.nav_order)
        assertTrue(main.currentFragment is OrderLogFragment)
        assertNull(started(main))
    }

    @Test
    fun drawerHeaderShowsTheUserAndOpensSocialPagesOrAppsWhatsAppAndTheFooterPage() {
        signIn()
        // The country id is stored before the splash loads the settings that the header's social
        // links come from.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("storeCountryId", "2").commit()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The splash finishes once the settings are loaded. The main screen is then built from the
        // intent it started.
        waitFor("the settings") { splash.isFinishing }
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        val header = main.navView.getHeaderView(0)
        assertEquals(listOf("Ahmad Saleh", "ahmad@store.example"),
            listOf(R.id.userName, R.id.userEmail).map { header.findViewById<TextView>(it).text.toString() })

        val social = listOf(
            Triple(R.id.nav_youtube, "com.google.android.youtube", "https://www.youtube.com/channel/UCthawabstore"),
            Triple(R.id.nav_twitter, "com.twitter.android", "https://twitter.com/thawabstore"),
            Triple(R.id.nav_instagram, "com.instagram.android", "https://www.instagram.com/thawabstore"),
            Triple(R.id.nav_snapchat, "com.snapchat.android", "https://www.snapchat.com/add/thawabstore"))
        // With no matching app installed, each button loads its page in the web fragment and
        // starts nothing.
        for ((button, _, url) in social) {
            header.findViewById<Button>(button).performClick()
            idle()
            assertEquals(url, page(main))
            assertNull(started(main))
        }
        // Packages are installed one by one. Once one is present, its button starts an ACTION_VIEW
        // intent for the same address.
        for ((button, pkg, url) in social) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })
            header.findViewById<Button>(button).performClick()
            val open = started(main)
            assertEquals(listOf(Intent.ACTION_VIEW, url), listOf(open.action, open.dataString))
        }
        // The WhatsApp button starts a view of a send link with the configured phone number.
        header.findViewById<Button>(R.id.nav_whatsapp).performClick()
        assertEquals("https://api.whatsapp.com/send?phone=966500000000", started(main).dataString)
        // The footer image loads its page in the web fragment, not in another app.
        main.findViewById<ImageView>(R.id.footer_item_1).performClick()
        idle()
        assertEquals("https://maroof.sa/109019", page(main))
    }

    @Test
    fun turningTheDeviceOnAWebPageLeavesNoLoadingDialogShowing() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        tap(controller.get(), R.id.nav_information)
        // After recreation on a web page, the web fragment is restored and no dialog is left
        // showing.
        controller.recreate()
        idle()
        assertTrue(controller.get().currentFragment is WebViewFragment)
        assertEquals(listOf<Dialog>(), ShadowDialog.getShownDialogs().filter { it.isShowing })
    }

    @Test
    fun backClosesTheDrawerFirstAsksOnHomeAndElsewhereGoesBack() {
        val main = launchMain()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Passing false opens the drawer without animation, so it is fully open before back is
        // pressed.
        drawer.openDrawer(GravityCompat.START, false)
        // The first back only closes the drawer: no exit dialog appears and home stays shown.
        main.onBackPressed()
        // Robolectric draws no frames, so the frames of the closing slide are played here.
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); drawer.computeScroll() }
        assertFalse(drawer.isDrawerVisible(GravityCompat.START))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(main.currentFragment is AreasFragment)

        // On home with the drawer closed, back asks whether to exit. The negative button keeps the
        // activity open.
        main.onBackPressed()
        assertEquals("Do you want to exit the app?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertFalse(main.isFinishing)

        tap(main, R.id.nav_contacts)
        // On any screen other than home, back returns to home instead of asking.
        main.onBackPressed()
        idle()
        assertTrue(main.currentFragment is AreasFragment)
    }
}
