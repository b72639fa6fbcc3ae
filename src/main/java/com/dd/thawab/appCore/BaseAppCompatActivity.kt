package com.dd.thawab.appCore

import android.content.Context

import androidx.appcompat.app.AppCompatActivity

import com.dd.thawab.localization.LocaleManagerMew

/**
 * Base for activities whose fragments reach the action bar through this type. Like the other
 * activities, it applies the stored locale before attaching.
 */
open class BaseAppCompatActivity : AppCompatActivity() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleManagerMew.setLocale(base))
    }
}
