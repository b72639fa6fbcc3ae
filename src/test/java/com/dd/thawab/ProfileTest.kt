/*
 * Checks the profile, contact-us, partners and static-page screens of MainActivity and the actions
 * they launch, using Robolectric and the store and helpers inherited from AppTest. Screens are
 * reached through drawer(), which selects a navigation item, idles the main looper so the fragment
 * transaction runs, and returns the fragment now in main_activity_container. Sign-in, logout and a
 * language change each end by starting MainActivity again, and the test then builds a new
 * MainActivity from that captured intent, since Robolectric does not start it by itself. Results
 * are read from views, the default shared preferences, AppConstants and the store's records.
 */
package com.dd.thawab

import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.ui.appConfig.ui.appconfig.AppConfigFragment
import com.dd.thawab.ui.main.MainActivity
import com.dd.thawab.ui.main.StaticPageFragment
import com.dd.thawab.ui.members.MembersActivity
import com.dd.thawab.ui.profile.ContactUsFragment
import com.dd.thawab.ui.profile.ProfileFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ProfileTest : AppTest() {
    private val phone = "500000001"
    /**
     * The default preferences, where the login, language and store country are saved.
     */
    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    /**
     * A null intent builds a plain launch; passing a captured restart intent builds MainActivity
     * as that restart would.
     */
    private fun main(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    private fun MainActivity.screen(): Fragment? = supportFragmentManager.findFragmentById(R.id.main_activity_container)
    private fun MainActivity.drawer(item: Int): Fragment? {
        onNavigationItemSelected(navView.menu.findItem(item))
        shadowOf(Looper.getMainLooper()).idle()
        return screen()
    }
    private fun MainActivity.button(id: Int) = findViewById<Button>(id)
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun guestSignsInFromTheProfileAndTheReloadedMainShowsTheName() {
        val main = main()
        main.drawer(R.id.nav_profile)
        assertEquals(View.VISIBLE, main.button(R.id.sign_in).visibility)
        assertEquals(View.INVISIBLE, main.button(R.id.logout).visibility)
        main.button(R.id.sign_in).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(MembersActivity::class.java.name, intent.component!!.className)
        // The extra marks that sign-in was started from the profile.
        assertTrue(intent.getBooleanExtra("isFromProfile", false))

        val members = Robolectric.buildActivity(MembersActivity::class.java, intent).setup().get()
        members.findViewById<EditText>(R.id.email_input).setText(phone)
        members.findViewById<Button>(R.id.btnLogin).performClick()
        waitFor("code screen") { members.findViewById<View>(R.id.confirmation_input) != null }
        members.findViewById<EditText>(R.id.confirmation_input).setText(store.lastCode(phone))
        members.findViewById<Button>(R.id.btnSendData).performClick()
        waitFor("signed in") { members.isFinishing }
        // After sign-in, MembersActivity starts MainActivity with NEW_TASK and CLEAR_TASK, so the
        // task restarts with the user loaded.
        val reload = shadowOf(members).nextStartedActivity
        assertEquals(MainActivity::class.java.name, reload.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, reload.flags)

        val again = main(reload)
        again.drawer(R.id.nav_profile)
        assertEquals("Ahmad", again.text(R.id.personName))
        assertEquals(View.VISIBLE, again.button(R.id.logout).visibility)
        assertEquals(View.INVISIBLE, again.button(R.id.sign_in).visibility)
    }

    @Test
    fun logoutEndsTheSessionAndReopensMainAsAGuest() {
        // The user is signed in before MainActivity is built, so the profile opens with the name
        // shown.
        val code = signIn()
        val main = main()
        main.drawer(R.id.nav_profile)
        assertEquals("Ahmad", main.text(R.id.personName))
        main.button(R.id.logout).performClick()
        // Logout finishes MainActivity once done.
        waitFor("logged out") { main.isFinishing }

        // After logout, the store no longer accepts the code, the saved login is gone and the
        // AppConstants login fields are reset.
        assertFalse(store.isLoggedIn(phone, code))
        assertFalse(prefs().contains(AppConstants.LOGIN_SHARED_KEY))
        assertFalse(AppConstants.isLogedIn)
        assertNull(AppConstants.userData)
        val reopened = shadowOf(main).nextStartedActivity
        assertEquals(MainActivity::class.java.name, reopened.component!!.className)
        val guest = main(reopened)
        // With no user, the drawer header name is empty.
        assertEquals("", guest.navView.getHeaderView(0).findViewById<TextView>(R.id.userName).text.toString())
        guest.drawer(R.id.nav_profile)
        assertEquals(View.VISIBLE, guest.button(R.id.sign_in).visibility)
    }

    @Test
    fun helpCenterSettingsAndShareOpenTheirScreens() {
        val main = main()
        main.drawer(R.id.nav_profile)
        main.button(R.id.helpcenter).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.screen() is ContactUsFragment)

        // Popping returns to the profile, so its next button exists again.
        main.supportFragmentManager.popBackStackImmediate()
        main.button(R.id.setting).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.screen() is AppConfigFragment)

        main.supportFragmentManager.popBackStackImmediate()
        main.button(R.id.share).performClick()
        // Share wraps an ACTION_SEND with the store listing inside a chooser.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.dd.thawab", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun languageButtonSwitchesToTheOtherLanguageAndReloadsMain() {
        // The button names the language it switches to, so with appLang "1" it shows Arabic; the
        // tap sets "2", saves "ar" and switches the locale.
        AppConstants.appLang = "1"
        val main = main()
        main.drawer(R.id.nav_profile)
        assertEquals("العربية", main.text(R.id.action_language))
        main.button(R.id.action_language).performClick()

        assertEquals("2", AppConstants.appLang)
        assertEquals("ar", prefs().getString(AppConstants.APP_LANG_Shared_KEY, null))
        assertEquals("ar", main.resources.configuration.locales[0].language)
        val reload = shadowOf(main).nextStartedActivity
        assertEquals(MainActivity::class.java.name, reload.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, reload.flags)

        // The rebuilt main keeps the Arabic locale, so the button now offers English and the
        // profile title is in Arabic.
        val again = main(reload)
        assertEquals("ar", again.resources.configuration.locales[0].language)
        again.drawer(R.id.nav_profile)
        assertEquals("English", again.text(R.id.action_language))
        assertEquals("الملف الشخصي", again.supportActionBar!!.title)
    }

    @Test
    fun pickingAnotherCountrySavesAndSendsItButTheCurrentOneDoesNothing() {
        // The country update is sent with this device id, which store.deviceCountry looks up
        // below.
        AppConstants.deviceId = "device-d"
        val main = main()
        val profile = main.drawer(R.id.nav_profile) as ProfileFragment
        // Waits until the profile has loaded both store countries.
        waitFor("store countries") { profile.countryNamesList.size == 2 }
        fun pick(i: Int) {
            main.button(R.id.action_country).performClick()
            val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            // performItemClick takes the row view, so the adapter's view for position i is passed.
            list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
        }

        // Picking the current country writes nothing and leaves countryId as it was.
        pick(0) // Saudi Arabia, the current country "2"
        assertFalse(prefs().contains(AppConstants.STORE_CONTERY_SHARED_KEY))
        assertEquals("2", AppConstants.countryId)

        // Another country is saved with its name, set in AppConstants and sent to the store
        // together with the previous id "2".
        pick(1)
        assertEquals("الإمارات", main.text(R.id.action_country))
        assertEquals("3", prefs().getString(AppConstants.STORE_CONTERY_SHARED_KEY, null))
        assertEquals("الإمارات", prefs().getString(AppConstants.STORE_CONTERY_NAME_SHARED_KEY, null))
        assertEquals("3", AppConstants.countryId)
        waitFor("country sent") { store.deviceCountry("device-d") != null }
        assertEquals("3" to "2", store.deviceCountry("device-d")!!.let { it.countryId to it.prevCountryId })
        waitFor("answer") { ShadowToast.getTextOfLatestToast() == "Your country has been saved" }
    }

    private fun MainActivity.fill(vararg fields: Pair<Int, String>) = fields.forEach { findViewById<EditText>(it.first).setText(it.second) }
    /**
     * fill sets the pairs in order, so a later pair for the same id overrides an earlier one.
     */
    private val form = arrayOf(R.id.name to "Sara", R.id.email to "sara@mail.example", R.id.mobile to "0551234567",
        R.id.title to "Delivery", R.id.comment to "When is my order delivered?")

    @Test
    fun contactUsSendsTheMessageAndClearsTheForm() {
        val main = main()
        assertTrue(main.drawer(R.id.nav_contacts) is ContactUsFragment)
        main.fill(*form)
        main.button(R.id.sendBtn).performClick()
        waitFor("message kept") { store.contactMessages.size == 1 }
        waitFor("answer") { ShadowToast.getTextOfLatestToast() == "Thank you, we received your message" }
        val m = store.contactMessages[0]
        assertEquals(listOf("Sara", "sara@mail.example", "0551234567", "Delivery", "When is my order delivered?"),
            listOf(m.name, m.email, m.phone, m.title, m.comment))
        // After success, every field is cleared.
        form.forEach { assertEquals("", main.text(it.first)) }
    }

    @Test
    fun contactUsFormTheStoreRefusesKeepsItsFields() {
        val main = main()
        main.drawer(R.id.nav_contacts)
        // The added pair empties the comment; the store refuses the message and keeps nothing, and
        // the typed fields stay.
        main.fill(*form, R.id.comment to "")
        main.button(R.id.sendBtn).performClick()
        waitFor("answer") { ShadowToast.getTextOfLatestToast() == "Please write your comment" }
        assertTrue(store.contactMessages.isEmpty())
        assertEquals("Sara", main.text(R.id.name))
        assertEquals("Delivery", main.text(R.id.title))
    }

    @Test
    fun ourPartnersShowsTheFirstPageAndAddsTheNextOnScroll() {
        val main = main()
        main.drawer(R.id.nav_partners)
        assertEquals("Our partners", main.supportActionBar!!.title)
        val grid = main.findViewById<RecyclerView>(R.id.ourPartnersList)
        // The first page holds 25 partners.
        waitFor("first page") { grid.adapter?.itemCount == 25 }
        fun layOut() {
            // A 500-pixel height shows only part of the page, so scrolling has somewhere to go.
            grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY))
            grid.layout(0, 0, 1080, 500)
        }
        layOut()
        val first = grid.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.itemName)
        assertEquals("Al-Baik Makkah", first.text.toString())
        // Scrolling far past the end loads the next page: 7 more, for 32 in all.
        grid.scrollBy(0, 100_000)
        waitFor("second page") { grid.adapter?.itemCount == 32 }
        // the grid stays where it was scrolled to
        layOut()
        // After the append, a first visible position above 0 shows the grid was not reset to the
        // top.
        assertTrue((grid.layoutManager as GridLayoutManager).findFirstVisibleItemPosition() > 0)
    }

    @Test
    fun staticPageShowsThePagesTitleAndText() {
        val main = main()
        // staticPageId is set before the commit, so it is in place when the fragment starts
        // loading.
        val page = StaticPageFragment.newInstance().apply { staticPageId = "1" }
        main.supportFragmentManager.beginTransaction().addToBackStack("StaticPageFragment")
            .replace(R.id.main_activity_container, page).commit()
        // Waits until the page's title has arrived from the store.
        waitFor("page") { main.findViewById<TextView>(R.id.titleTV)?.text?.toString() == "من نحن" }
        assertEquals("Thawab delivers water, meals and aid on behalf of donors in Makkah and Madinah.", main.text(R.id.descriptionTV))
    }
}
