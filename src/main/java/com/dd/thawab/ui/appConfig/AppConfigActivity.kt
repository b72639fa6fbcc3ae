/*
 * Hosts the app-config screen by inflating a layout with a container and placing AppConfigFragment
 * in it, using the context returned by LocaleManagerMew.setLocale as its base.
 */
package com.dd.thawab.ui.appConfig

import android.content.Context
import android.os.Bundle
import com.dd.thawab.R
import com.dd.thawab.appCore.BaseAppCompatActivity
import com.dd.thawab.localization.LocaleManagerMew
import com.dd.thawab.ui.appConfig.ui.appconfig.AppConfigFragment

class AppConfigActivity : BaseAppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.app_config_activity)
        // Runs only on first creation, because after recreation the fragment manager restores the
        // existing fragment and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.app_config_container, AppConfigFragment.newInstance())
                .commitNow()
        }
    }


    /**
     * attachBaseContext runs before onCreate, so every resource lookup in this activity goes
     * through the returned context.
     */
    override fun attachBaseContext(base: Context) {
        val context = LocaleManagerMew.setLocale(base)
        super.attachBaseContext(context)
    }
}
