/*
 * Hosts the shopping cart flow in a single container. On first creation it builds a
 * ShoppingCartFragment, copies the activity's product, order type and selected places into it, and
 * installs it synchronously. The context is wrapped by LocaleManagerMew before attachment, and
 * back presses are intercepted so that leaving the success fragment opens MainActivity instead of
 * popping.
 */
package com.dd.thawab.ui.cart

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.dd.thawab.R
import com.dd.thawab.localization.LocaleManagerMew
import com.dd.thawab.models.DashboardModel
import com.dd.thawab.models.PlacesResult
import com.dd.thawab.ui.cart.ui.shoppingfragment.ShoppingCartFragment
import com.dd.thawab.ui.cart.ui.shoppingfragment.SuccessOrderFragment
import com.dd.thawab.ui.main.MainActivity

import com.google.gson.reflect.TypeToken

class ShoppingCartActivity : AppCompatActivity() {

    var selectedPlaces: ArrayList<PlacesResult> = arrayListOf()
    var orderTypeCheck = 0

    var product:DashboardModel ?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.shopping_cart_activity)

        intent.extras
        val listType = object : TypeToken<List<PlacesResult>>() {}.type

        // On recreation the fragment manager restores the existing fragment, so adding another
        // here would replace its state.
        if (savedInstanceState == null) {
            val fragment = ShoppingCartFragment.newInstance()
            fragment.product = product
            fragment.orderTypeCheck = orderTypeCheck
            fragment.selectedPlaces = selectedPlaces




            // commitNow runs the replace at once, so getCurrentFragment finds the fragment
            // immediately.
            supportFragmentManager.beginTransaction()
                    .replace(R.id.shopping_cart_container, fragment)
                    .commitNow()
        }

    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleManagerMew.setLocale(base))
    }

    override fun onBackPressed() {
        if (getCurrentFragment() is SuccessOrderFragment){
            // back from the order success screen returns to the main screen
            val intent  = Intent(this, MainActivity::class.java)
            startActivity(intent)
            // Finishing removes the cart from the task, so back from MainActivity does not return
            // to the success screen.
            finish()
        }else{
            super.onBackPressed()
        }

    }

    fun getCurrentFragment(): Fragment? {
        return supportFragmentManager.findFragmentById(R.id.shopping_cart_container)
    }
}
