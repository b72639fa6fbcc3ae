/*
 * Hosts one of three category screens in catContainer, picked by the "content" intent extra:
 * "Dashboard" shows DashboardFragment, "SubCategory" shows SubCatFragment, and any other value
 * shows MainCatFragment. Before that, it fills AppConstants through AppCoreController when the
 * language or country is missing. attachBaseContext applies the locale from LocaleManagerMew to
 * every resource lookup.
 */
package com.dd.thawab.ui.categories

import android.content.Context
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.dd.thawab.R
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.appCore.AppCoreController
import com.dd.thawab.localization.LocaleManagerMew
import com.dd.thawab.ui.categories.categoriesFragments.MainCatFragment
import com.dd.thawab.ui.categories.categoriesFragments.SubCatFragment
import com.dd.thawab.ui.dashboard.DashboardFragment

class CategoriesActivity : AppCompatActivity() {
    var content = "";
    var categoryId = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_categories)

        if (AppConstants.appLang == null || AppConstants.countryId == null) {
            AppCoreController(this).setApplicationConstants();
        }

        // A missing extra makes the !! throw, which is caught, so content and categoryId stay ""
        // and the default branch is chosen.
        try {
            content = intent.getStringExtra("content")!!;
        } catch (e: Exception) {
        }
        try {
            categoryId = intent.getStringExtra("categoryId")!!;
        } catch (e: Exception) {
        }

        // On recreation the fragment manager restores the fragments shown before, so none is added.
        if (savedInstanceState != null) return

        if (content == "Dashboard") {
            val fragment = DashboardFragment()
            fragment.categoryId = categoryId;
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.catContainer, fragment, "DashboardFragment")
                .commit()
        } else if (content == "SubCategory") {
            val fragment = SubCatFragment()
            // Unlike the extras above, parentId is not guarded, so a "SubCategory" launch without
            // it throws here.
            fragment.categoryId = intent.getStringExtra("parentId")!!
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.catContainer, fragment, "SubCatFragment")
                .commit()
        } else {
            // Reached for an empty or unrecognised content value, such as when the activity is
            // started with no extras at all.
            val fragment = MainCatFragment()
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.catContainer, fragment, "MainCatFragment")
                .commit()
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleManagerMew.setLocale(base))
    }
}
