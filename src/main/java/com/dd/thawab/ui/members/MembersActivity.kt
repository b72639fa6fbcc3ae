/*
 * Hosts the members screens, starting with LoginFragment, and passes it the isFromProfile flag
 * read from the launching intent. The locale is applied to the base context before the activity is
 * built.
 */
package com.dd.thawab.ui.members

import android.content.Context
import android.os.Bundle

import com.dd.thawab.R
import com.dd.thawab.appCore.BaseAppCompatActivity
import com.dd.thawab.localization.LocaleManagerMew
import com.dd.thawab.ui.members.ui.members.LoginFragment

class MembersActivity : BaseAppCompatActivity() {

    var isFromProfile: Boolean? = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.members_activity)
        try {
            // Missing extras or a missing key both give false.
            isFromProfile = intent.extras?.getBoolean("isFromProfile") ?: false
        } catch (e: Exception) {
        }


        // Only on first creation, because after recreation the fragment manager restores the
        // existing fragment.
        if (savedInstanceState == null) {
            val loginFragment = LoginFragment.newInstance()
            loginFragment.isFromProfile = isFromProfile
            supportFragmentManager.beginTransaction()
                .replace(R.id.members_container, loginFragment)
                .commitNow()
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleManagerMew.setLocale(base))

    }
}
