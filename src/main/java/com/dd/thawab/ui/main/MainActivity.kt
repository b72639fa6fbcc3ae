/*
 * Hosts a navigation drawer around one fragment container, starting on AreasFragment and either
 * swapping fragments into the container or launching other activities when drawer items are
 * tapped. onCreate loads app constants if they are missing, wires the toolbar toggle, sets drawer
 * direction from the app language and subscribes to a Firebase topic. onStart then fills the
 * drawer header from AppConstants and binds the social, WhatsApp and footer buttons. Social links
 * open an installed app or fall back to an in-app WebViewFragment. Back closes the drawer first,
 * then asks before leaving from the home screen. Most decisions read the shared AppConstants
 * object: appLang, isLogedIn, userData and the social handles.
 */
package com.dd.thawab.ui.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import android.widget.Button
import android.view.View
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.dd.thawab.R
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.appCore.AppCoreController
import com.dd.thawab.appCore.rateApp
import com.dd.thawab.localization.LocaleManagerMew
import com.dd.thawab.ui.cart.ShoppingCartActivity
import com.dd.thawab.ui.dashboard.AreasFragment
import com.dd.thawab.ui.members.MembersActivity
import com.dd.thawab.ui.orders.OrderLogFragment
import com.dd.thawab.ui.profile.ContactUsFragment
import com.dd.thawab.ui.profile.ProfileFragment
import com.dd.thawab.ui.webView.WebViewFragment
import com.google.android.material.navigation.NavigationView
import com.google.firebase.messaging.FirebaseMessaging
import org.jetbrains.anko.alert
import org.jetbrains.anko.noButton
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.yesButton

/**
 * Implements the drawer listener so taps on drawer menu items are routed to
 * onNavigationItemSelected.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Assigned in onCreate before onStart uses it in setNavigationDrawer; reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var navView: NavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Loads the constants only when language or country id is missing; appLang is read just
        // below by changeDrawerDirection, so this must run first.
        if (AppConstants.appLang == null || AppConstants.countryId == null)
            AppCoreController(this).setApplicationConstants()

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        navView = findViewById(R.id.nav_view)
        // Links the toolbar's menu icon to the drawer; the two strings are the accessibility
        // descriptions for the open and closed states.
        val toggle = ActionBarDrawerToggle(
            this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        changeDrawerDirection(drawerLayout)

        drawerLayout.addDrawerListener(toggle)
        // Makes the toolbar indicator match whether the drawer is currently open or closed.
        toggle.syncState()
        navView.setNavigationItemSelectedListener(this)

        // Runs only on first creation, because after a configuration change the FragmentManager
        // restores the existing fragment and replacing it would discard that state. commitNow
        // applies the change at once, so currentFragment already returns AreasFragment when this
        // returns.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.main_activity_container, AreasFragment(), "AreasFragment")
                .commitNow()
        }

        FirebaseMessaging.getInstance().token.addOnSuccessListener { }

        // Subscribes the device to the "all" topic so topic messages reach it; the completion
        // result is not acted on.
        FirebaseMessaging.getInstance().subscribeToTopic("all") //here you can choose a name of the topic
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {

                }
            }
        AppConstants.PNToken = AppConstants.deviceId
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 2 with RESULT_OK is forwarded, and only to the fragment now in the
        // container; the !! throws if the container is empty.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            val fragment: Fragment =
                supportFragmentManager.findFragmentById(R.id.main_activity_container)!!
            fragment.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so a login completed in another activity shows in the header when
        // the user comes back here.
        setNavigationDrawer()

    }

    override fun attachBaseContext(base: Context) {
        // Wraps the base context with the locale from LocaleManagerMew before any resources are
        // resolved, so strings and layouts load in the chosen language.
        super.attachBaseContext(LocaleManagerMew.setLocale(base))
    }

    /**
     * The value "2" selects right-to-left layout and text; any other value, including null, gives
     * left-to-right.
     */
    fun changeDrawerDirection(drawer_layout: DrawerLayout) {
        if (AppConstants.appLang.equals("2")) {
            drawer_layout.layoutDirection = View.LAYOUT_DIRECTION_RTL
            drawer_layout.textDirection = View.TEXT_DIRECTION_RTL
        } else {
            drawer_layout.layoutDirection = View.LAYOUT_DIRECTION_LTR
            drawer_layout.textDirection = View.TEXT_DIRECTION_LTR

        }
    }

    /**
     * Button listeners set here replace those from the previous onStart, so repeated starts do not
     * stack handlers.
     */
    private fun setNavigationDrawer() {
        // When isLogedIn is true, userData must be non-null or these lines throw.
        if (AppConstants.isLogedIn) {
            // Header index 0 is the drawer's first header view; name and email are set only when
            // logged in, otherwise the layout's existing text stays.
            navView.getHeaderView(0).findViewById<TextView>(R.id.userName).text =
                "${AppConstants.userData!!.userFirstName} ${AppConstants.userData!!.userlastName}"
            navView.getHeaderView(0).findViewById<TextView>(R.id.userEmail).text =
                AppConstants.userData!!.userMail
        }

        navView.getHeaderView(0).findViewById<Button>(R.id.nav_youtube).onClick {
            val url = "https://www.youtube.com/channel/${AppConstants.appYoutube}"
            if (isPackageInstalled("com.google.android.youtube")) {
                val openLink =
                    Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(openLink)
            } else {
                loadWebView(url)
            }

        }
        navView.getHeaderView(0).findViewById<Button>(R.id.nav_twitter).onClick {
            val url = "https://twitter.com/${AppConstants.appTwitter}"
            if (isPackageInstalled("com.twitter.android")) {
                val openLink =
                    Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(openLink)
            } else {
                loadWebView(url)
            }
        }
        navView.getHeaderView(0).findViewById<Button>(R.id.nav_instagram).onClick {
            val url = "https://www.instagram.com/${AppConstants.appInstagram}"
            if (isPackageInstalled("com.instagram.android")) {
                val openLink =
                    Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(openLink)
            } else {
                loadWebView(url)
            }
        }

        navView.getHeaderView(0).findViewById<Button>(R.id.nav_snapchat).onClick {
            val url = "https://www.snapchat.com/add/${AppConstants.appSnapchat}"
            if (isPackageInstalled("com.snapchat.android")) {
                val openLink =
                    Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(openLink)
            } else {
                loadWebView(url)
            }
        }




        // Unlike the social buttons, this goes straight to ACTION_VIEW with no installed-app check
        // and no web-view fallback; the phone number is appended to the send URL.
        navView.getHeaderView(0).findViewById<Button>(R.id.nav_whatsapp).onClick {
            val url = "https://api.whatsapp.com/send?phone=${AppConstants.whatsappNumber}"
            val openLink =
                Intent(Intent.ACTION_VIEW)
            openLink.data = Uri.parse(url)
            startActivity(openLink)
        }


        // The footer image lives in the activity layout. It opens a fixed page in the container,
        // adds it to the back stack so Back returns to the previous fragment, clears the title and
        // closes the drawer.
        findViewById<ImageView>(R.id.footer_item_1).setOnClickListener {
            val webViewFragment = WebViewFragment.newInstance()
            webViewFragment.openUrlString = "https://maroof.sa/109019"
            supportFragmentManager
                .beginTransaction()
                .replace(
                    R.id.main_activity_container,
                    webViewFragment
                )
                .addToBackStack("WebViewFragment")
                .commit()
            setActionBarTitle("")

            val mDrawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
            mDrawerLayout.closeDrawer(GravityCompat.START)
        }
    }

    fun setActionBarTitle(title: String) {
        // When there is no action bar the safe call leaves the title unchanged.
        val actionBar: ActionBar? = supportActionBar
        actionBar?.title = title
    }

    /**
     * Back is handled in order: an open drawer is closed first. On AreasFragment the user is asked
     * to confirm, and moveTaskToBack(true) sends the task to the background without finishing the
     * activity. Any other fragment lets super pop the back stack.
     */
    override fun onBackPressed() {
        val mDrawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START)
        } else {
            if (currentFragment is AreasFragment) {
                alert("${getString(R.string.closs_app)}") {
                    yesButton { moveTaskToBack(true) }
                    noButton { }
                }.show()
            } else
                super.onBackPressed()
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Settings is consumed but takes no action.
            R.id.action_settings -> true
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Every fragment branch replaces the container and adds a back stack entry, so Back returns to
     * the previous screen. The title is cleared for each, apart from partners, which sets its own.
     * The drawer is closed after any item, and returning true marks the item as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.nav_cart -> {
                startActivity(Intent(this, ShoppingCartActivity::class.java))
            }
            R.id.nav_contacts -> {
                supportFragmentManager
                    .beginTransaction()
                    .addToBackStack("ContactUsFragment")
                    .replace(
                        R.id.main_activity_container,
                        ContactUsFragment()
                    )
                    .commit()
                setActionBarTitle("")
            }
            // onBackPressed checks the current fragment type, so Back from this new AreasFragment
            // shows the exit prompt instead of popping this entry.
            R.id.nav_home -> {
                supportFragmentManager
                    .beginTransaction()
                    .addToBackStack("AreasFragment")
                    .replace(
                        R.id.main_activity_container,
                        AreasFragment(),
                        "AreasFragment"
                    )
                    .commit()
                setActionBarTitle("")
            }
            R.id.nav_information -> {
                val webViewFragment = WebViewFragment.newInstance()
                webViewFragment.openUrlString = "https://charity.example/Page_Details/6"
                supportFragmentManager
                    .beginTransaction()
                    .addToBackStack("WebViewFragment")
                    .replace(
                        R.id.main_activity_container,
                        webViewFragment
                    )
                    .commit()
                setActionBarTitle("")
            }

            // The order log needs a logged-in user; otherwise the user is sent to MembersActivity.
            R.id.nav_order -> {
                if (AppConstants.isLogedIn) {
                    supportFragmentManager
                        .beginTransaction()
                        .addToBackStack("OrderLogFragment")
                        .replace(
                            R.id.main_activity_container,
                            OrderLogFragment()
                        )
                        .commit()
                    setActionBarTitle("")
                } else {
                    startActivity(Intent(this, MembersActivity::class.java))
                }
            }
            R.id.nav_partners -> {
                supportFragmentManager
                    .beginTransaction()
                    .addToBackStack("OurPartnersFragment")
                    .replace(
                        R.id.main_activity_container,
                        OurPartnersFragment()
                    )
                    .commit()
                setActionBarTitle(getString(R.string.ourPartner))
            }
            R.id.nav_profile -> {
                supportFragmentManager
                    .beginTransaction()
                    .addToBackStack("ProfileFragment")
                    .replace(
                        R.id.main_activity_container,
                        ProfileFragment()
                    )
                    .commit()
                setActionBarTitle("")
            }
            R.id.nav_rate -> {
                // The dialog offers only a yes button; dismissing it does nothing.
                alert("${getString(R.string.rate_us_on_store)}", getString(R.string.rate_app)) {
                    yesButton {
                        rateApp(this@MainActivity)
                    }
                }.show()
            }
            R.id.nav_share -> {
                // Shares the app's store listing as plain text through a chooser titled "share:",
                // with the app name as subject.
                val content = "https://play.google.com/store/apps/details?id=com.dd.thawab"
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                    putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                    putExtra(Intent.EXTRA_TEXT, content)
                }
                startActivity(Intent.createChooser(shareIntent, "share:"))
            }
            R.id.nav_vision -> {
                val webViewFragment = WebViewFragment.newInstance()
                webViewFragment.openUrlString = "https://charity.example/Page_Details/7"
                supportFragmentManager
                    .beginTransaction()
                    .addToBackStack("WebViewFragment")
                    .replace(
                        R.id.main_activity_container,
                        webViewFragment
                    )
                    .commit()
                setActionBarTitle("")
            }
        }
        val mDrawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        mDrawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Looked up from the FragmentManager on each read; null when the container holds no fragment.
     */
    val currentFragment: Fragment?
        get() = supportFragmentManager.findFragmentById(R.id.main_activity_container)


    /**
     * Used by the social buttons' fallback. It shows the URL in a WebViewFragment, adds a back
     * stack entry so Back returns to the prior fragment, and closes the drawer.
     */
    fun loadWebView(urlPath: String) {
        val webViewFragment = WebViewFragment.newInstance()
        webViewFragment.openUrlString = urlPath
        supportFragmentManager
            .beginTransaction()
            .replace(
                R.id.main_activity_container,
                webViewFragment
            )
            .addToBackStack(R.string.app_name.toString())
            .commit()

        val mDrawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        mDrawerLayout.closeDrawer(GravityCompat.START)
    }

    fun isPackageInstalled(packageName: String): Boolean {
        return try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which the catch turns into false; reaching the next line means it was found.
            packageManager?.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
