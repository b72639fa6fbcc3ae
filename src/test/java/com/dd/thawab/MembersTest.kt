/*
 * Drives MembersActivity through Robolectric the way a guest reaches it from MainActivity's
 * drawer. It checks sign-in by texted code, registration, the forgotten-password screen and their
 * input checks, using the store and waitFor inherited from AppTest. Most tests start with
 * openMembers, which builds MainActivity, takes the intent it fires and builds MembersActivity
 * from it, keeping the controller in screen. Before touching the login screen, each test waits
 * until the country key field has a click listener, which the tests treat as the countries having
 * loaded. Outcomes are read from toasts, the fragment in members_container, the default shared
 * preferences, the process-wide AppConstants fields and the store's own records.
 */
package com.dd.thawab

import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.ui.main.MainActivity
import com.dd.thawab.ui.members.MembersActivity
import com.dd.thawab.ui.members.ui.members.ConfirmCodeFragment
import com.dd.thawab.ui.members.ui.members.ForgetPasswordFragment
import com.dd.thawab.ui.members.ui.members.LoginFragment
import com.dd.thawab.ui.members.ui.members.MemberShipFormFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class MembersTest : AppTest() {
    /**
     * The seeded registered mobile; store.lastCode(phone) reads back the code the store texted to
     * it.
     */
    private val phone = "500000001"
    /**
     * Set only by openMembers, so a test that calls recreate on it must have called openMembers
     * first.
     */
    private lateinit var screen: ActivityController<MembersActivity>

    /** MembersActivity as MainActivity's drawer opens it for a guest (the order log item). */
    private fun openMembers(): MembersActivity {
        // setup() creates, starts and resumes the activity, so the drawer menu exists for the
        // selection below.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.onNavigationItemSelected(main.navView.menu.findItem(R.id.nav_order))
        // nextStartedActivity also removes the intent from the shadow's queue, so each call
        // returns a later start.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(MembersActivity::class.java.name, intent.component!!.className)
        // Building from the captured intent gives MembersActivity the same extras a real start
        // would carry.
        screen = Robolectric.buildActivity(MembersActivity::class.java, intent).setup()
        return screen.get()
    }

    /**
     * The fragment in members_container tells which step of the flow is on screen.
     */
    private fun MembersActivity.screen(): Fragment? = supportFragmentManager.findFragmentById(R.id.members_container)
    private fun MembersActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** Taps [id] and expects the toast [message] (no request is answered in between). */
    private fun MembersActivity.tapExpect(id: Int, message: String) {
        // Reset first so that a toast left from an earlier step cannot satisfy the assertion.
        ShadowToast.reset()
        findViewById<View>(id).performClick()
        // Idling runs what the click posted; the checks used with this helper fail before any
        // request, so the toast is already there and no polling is needed.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(message, ShadowToast.getTextOfLatestToast())
    }

    /**
     * Polls instead of asserting once, because these toasts follow a store reply that arrives
     * later.
     */
    private fun MembersActivity.waitToast(message: String) = waitFor("toast $message") { ShadowToast.getTextOfLatestToast() == message }

    /** Logs in with the seeded mobile up to the code screen. */
    private fun MembersActivity.requestCode(): ConfirmCodeFragment {
        // Typing before this listener is set would race the country load.
        waitFor("countries") { findViewById<TextView>(R.id.countryKey_input).hasOnClickListeners() }
        type(R.id.email_input, phone)
        findViewById<Button>(R.id.btnLogin).performClick()
        // The code screen replaces the login fragment only after the store answers the login
        // request.
        waitFor("code screen") { screen() is ConfirmCodeFragment }
        return screen() as ConfirmCodeFragment
    }

    @Test
    fun signInWithTheTextedCodeSavesTheUserAndShowsItInTheDrawer() {
        // The controller is kept so MainActivity can be paused, stopped and later restarted, which
        // is how the drawer header refresh is checked at the end.
        val mainCtl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = mainCtl.get()
        main.onNavigationItemSelected(main.navView.menu.findItem(R.id.nav_order))
        val members = Robolectric.buildActivity(MembersActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Stopping MainActivity mirrors it going to the background while MembersActivity is in
        // front.
        mainCtl.pause().stop()
        waitFor("countries") { members.findViewById<TextView>(R.id.countryKey_input).hasOnClickListeners() }

        // the country key is picked from registration_countries/index
        members.findViewById<TextView>(R.id.countryKey_input).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val list = dialog.findViewById<RecyclerView>(R.id.countryList)
        // A RecyclerView binds no holders until it is measured and laid out; 1080 × 1920 is large
        // enough for position 0 to be bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // Five countries come back, and the one at position 0 carries key 966.
        assertEquals(5, list.adapter!!.itemCount)
        val saudi = list.findViewHolderForAdapterPosition(0)!!.itemView as TextView
        assertEquals("السعودية  ( 966 ) ", saudi.text.toString())
        saudi.performClick()
        // Picking a country closes the dialog.
        assertFalse(dialog.isShowing)

        members.type(R.id.email_input, phone)
        members.findViewById<Button>(R.id.btnLogin).performClick()
        waitFor("code screen") { members.screen() is ConfirmCodeFragment }
        // The toast follows the fragment switch, so it is awaited separately.
        members.waitToast("A confirmation code was sent to your mobile")
        val confirm = members.screen() as ConfirmCodeFragment
        // A login reaches the code screen with confirmationWay 1; a new registration reaches it
        // with 3.
        assertEquals(1, confirm.confirmationWay)
        assertEquals("966", confirm.countryCode)
        // outbox grows by one for each text sent; so far only the login code has been sent.
        assertEquals(1, store.outbox.size)

        // resend: the server's message, then the button counts down in seconds until it may be used again
        members.findViewById<Button>(R.id.btnResendCode).performClick()
        members.waitToast("A new confirmation code was sent")
        val resend = members.findViewById<Button>(R.id.btnResendCode)
        assertFalse(resend.isEnabled)
        // The countdown starts at 299 and loses one for each second of idled main-looper time:
        // after 1 s it reads 298, and 299 s later the button is enabled with its plain label
        // again, a 300-second wait in total.
        assertEquals("Resend code in 299 s", resend.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Resend code in 298 s", resend.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(299))
        assertTrue(resend.isEnabled)
        assertEquals("Resend code", resend.text.toString())
        // The resend added the second text.
        assertEquals(2, store.outbox.size)

        // lastCode gives the newest code texted to the mobile, so after the resend it is the
        // resent one.
        val code = store.lastCode(phone)!!
        members.type(R.id.confirmation_input, code)
        members.findViewById<Button>(R.id.btnSendData).performClick()
        // On success MembersActivity finishes itself.
        waitFor("signed in") { members.isFinishing }

        val prefs = PreferenceManager.getDefaultSharedPreferences(members)
        // The saved login is the user's JSON, so a substring check finds the first name.
        assertTrue(prefs.getString(AppConstants.LOGIN_SHARED_KEY, null)!!.contains("\"userFirstName\":\"Ahmad\""))
        assertEquals(code, prefs.getString(AppConstants.CODE_SHARED_KEY, null))
        assertEquals(phone, prefs.getString(AppConstants.Mobile_SHARED_KEY, null))
        // Other screens read these static fields after sign-in, so they must be set along with the
        // preferences.
        assertTrue(AppConstants.isLogedIn)
        assertEquals("1", AppConstants.userId)
        assertEquals(code, AppConstants.confirmationCode)
        assertTrue(store.isLoggedIn(phone, code))

        // Restarting and resuming lets MainActivity re-read the login and fill the drawer header
        // with the user's full name and email.
        mainCtl.restart().resume()
        val header = main.navView.getHeaderView(0)
        assertEquals("Ahmad Saleh", header.findViewById<TextView>(R.id.userName).text.toString())
        assertEquals("ahmad@store.example", header.findViewById<TextView>(R.id.userEmail).text.toString())
    }

    @Test
    fun signInRefusesAnEmptyMobileAShortCodeAndAWrongCode() {
        val members = openMembers()
        waitFor("countries") { members.findViewById<TextView>(R.id.countryKey_input).hasOnClickListeners() }
        // An empty mobile is refused locally, and no request is made.
        members.tapExpect(R.id.btnLogin, "Please enter your mobile number")

        members.type(R.id.email_input, "599999999")
        members.findViewById<Button>(R.id.btnLogin).performClick()
        // An unregistered mobile does reach the store, which answers with this message, and the
        // login screen stays.
        members.waitToast("This mobile number is not registered")
        assertTrue(members.screen() is LoginFragment)

        // the key shown at first is the one sent
        assertEquals("966", members.requestCode().countryCode)
        // A three-digit code is refused before any request.
        members.type(R.id.confirmation_input, "123")
        members.tapExpect(R.id.btnSendData, "Please enter the confirmation code")

        val right = store.lastCode(phone)!!
        // Picks a wrong code whatever the real one is: "1111" only when the real code is "0000",
        // otherwise "0000".
        members.type(R.id.confirmation_input, if (right == "0000") "1111" else "0000")
        members.findViewById<Button>(R.id.btnSendData).performClick()
        members.waitToast("The confirmation code is not correct")
        // A wrong code keeps the activity open and leaves no login in AppConstants or the
        // preferences.
        assertFalse(members.isFinishing)
        assertFalse(AppConstants.isLogedIn)
        assertFalse(PreferenceManager.getDefaultSharedPreferences(members).contains(AppConstants.LOGIN_SHARED_KEY))
    }

    /**
     * Waits until the nationality spinner has an adapter, which is set only once the nationalities
     * have loaded.
     */
    private fun MembersActivity.openRegister(): MemberShipFormFragment {
        waitFor("countries") { findViewById<TextView>(R.id.countryKey_input).hasOnClickListeners() }
        findViewById<Button>(R.id.btnSignUp).performClick()
        waitFor("nationalities") { (screen() as? MemberShipFormFragment)?.view?.findViewById<Spinner>(R.id.countrySpinner)?.adapter != null }
        return screen() as MemberShipFormFragment
    }

    /**
     * setSelection posts its listener callback; idling lets it run, so the country key field is
     * filled before the next check.
     */
    private fun MembersActivity.pickNationality(position: Int) {
        val spinner = findViewById<Spinner>(R.id.countrySpinner)
        spinner.setSelection(position)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun registerCreatesTheUserAndTheTextedCodeSignsIn() {
        val members = openMembers()
        members.openRegister()

        // The terms button opens an ACTION_VIEW intent for the store's Page_Details/4 page.
        members.findViewById<Button>(R.id.btnReadCondition).performClick()
        val terms = shadowOf(members).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, terms.action)
        assertEquals(store.baseUrl + "Page_Details/4", terms.dataString)

        members.type(R.id.firstName_input, "Sara")
        members.type(R.id.lastName_input, "Omar")
        members.type(R.id.email_input, "sara@mail.example")
        // The nationality at position 1 fills the country key with 966 and is saved as nationality
        // id "191".
        members.pickNationality(1)
        assertEquals("966", members.findViewById<EditText>(R.id.countryKey_input).text.toString())
        members.type(R.id.mobileNumber_input, "512345678")
        members.findViewById<CheckBox>(R.id.terms_Conditions_checkBox).isChecked = true
        members.findViewById<Button>(R.id.btnSendData).performClick()

        waitFor("code screen") { members.screen() is ConfirmCodeFragment }
        assertEquals(3, (members.screen() as ConfirmCodeFragment).confirmationWay)
        val code = store.lastCode("512345678")!!
        members.type(R.id.confirmation_input, code)
        members.findViewById<Button>(R.id.btnSendData).performClick()
        waitFor("signed in") { members.isFinishing }

        // store.user reads the record the registration created, keyed by its mobile.
        val user = store.user("512345678")!!
        assertEquals("Sara" to "Omar", user.firstName to user.lastName)
        assertEquals("sara@mail.example", user.email)
        assertEquals("191", user.nationalityId)
        assertTrue(store.isLoggedIn("512345678", code))
        // The signed-in id is the one the store gave the new user.
        assertEquals(user.userId, AppConstants.userId)
        assertEquals("Sara", AppConstants.userData!!.userFirstName)
    }

    @Test
    fun registerFormBackFromTheCodeScreenListsEachNationalityOnce() {
        val members = openMembers()
        members.openRegister()
        members.type(R.id.firstName_input, "Sara")
        members.type(R.id.lastName_input, "Omar")
        members.pickNationality(1)
        members.type(R.id.mobileNumber_input, "512345678")
        members.findViewById<CheckBox>(R.id.terms_Conditions_checkBox).isChecked = true
        members.findViewById<Button>(R.id.btnSendData).performClick()
        waitFor("code screen") { members.screen() is ConfirmCodeFragment }

        // Going back re-shows the registration form, which fetches the nationalities again; a
        // count of 6 means the second load did not add to the first.
        members.onBackPressedDispatcher.onBackPressed()
        waitFor("nationalities") { (members.screen() as? MemberShipFormFragment)?.view?.findViewById<Spinner>(R.id.countrySpinner)?.adapter != null }
        assertEquals(6, members.findViewById<Spinner>(R.id.countrySpinner).adapter.count)
    }

    @Test
    fun codeScreenRecreatedStillResendsTheCode() {
        openMembers().requestCode()
        // recreate() destroys and rebuilds the activity, as a configuration change would; the
        // restored code screen must still be able to resend, which the second text in outbox
        // confirms.
        screen.recreate()
        val members = screen.get()
        members.findViewById<Button>(R.id.btnResendCode).performClick()
        members.waitToast("A new confirmation code was sent")
        assertEquals(2, store.outbox.size)
    }

    @Test
    fun registerNamesEachMissingOrInvalidFieldAndSendsNothing() {
        val members = openMembers()
        members.openRegister()
        // This is the latest dialog once the form has loaded; comparing with it at the end shows
        // that no tap below opened another one.
        val loader = ShadowDialog.getLatestDialog()
        val send = R.id.btnSendData
        members.type(R.id.firstName_input, "Sara")
        members.type(R.id.lastName_input, "Omar")
        members.type(R.id.mobileNumber_input, "512345678")
        // Each step fixes one field and breaks another to reach the next message, in the order the
        // checks run: missing nationality, empty first name, empty mobile, bad email, terms, short
        // mobile. An empty email passes, so the terms message comes next.
        members.tapExpect(send, "Please fill in all required fields") // no nationality
        members.pickNationality(1)
        members.type(R.id.firstName_input, "")
        members.tapExpect(send, "Please fill in all required fields")
        members.type(R.id.firstName_input, "Sara")
        members.type(R.id.mobileNumber_input, "")
        members.tapExpect(send, "Please fill in all required fields")
        members.type(R.id.mobileNumber_input, "512345678")
        members.type(R.id.email_input, "sara@")
        members.tapExpect(send, "Please enter a valid email")
        members.type(R.id.email_input, "")
        members.tapExpect(send, "Please accept the terms and conditions")
        members.findViewById<CheckBox>(R.id.terms_Conditions_checkBox).isChecked = true
        members.type(R.id.mobileNumber_input, "12345")
        members.tapExpect(send, "Please enter a valid mobile number")

        assertTrue(members.screen() is MemberShipFormFragment)
        assertTrue(ShadowDialog.getLatestDialog() === loader) // no request was started
        assertTrue(store.outbox.isEmpty())
        // The store still holds only its seeded user.
        assertEquals(1, store.users.size)
    }

    @Test
    fun forgetPasswordChecksTheEmailAndClosesOnTheServersAnswer() {
        val members = openMembers()
        waitFor("countries") { members.findViewById<TextView>(R.id.countryKey_input).hasOnClickListeners() }
        members.findViewById<Button>(R.id.btnForgetPassword).performClick()
        waitFor("forget password screen") { members.screen() is ForgetPasswordFragment }

        // This address is refused locally with the same message as on the registration form, and
        // the activity stays open.
        members.type(R.id.email_input, "ahmad@store")
        members.tapExpect(R.id.btnSendData, "Please enter a valid email")
        assertFalse(members.isFinishing)

        members.type(R.id.email_input, "ahmad@store.example")
        members.findViewById<Button>(R.id.btnSendData).performClick()
        members.waitToast("Instructions to reset your password were sent to your email")
        // The activity closes as soon as the store's answer is shown.
        assertTrue(members.isFinishing)
    }
}
