/*
 * Binds one place row in the cart list by caching its name, shipment info and product count
 * TextViews.
 */
package com.dd.thawab.ui.cart

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dd.thawab.R

class ItemPlacesViewHolder(item: View) : RecyclerView.ViewHolder(item) {

    /**
     * Each view is looked up once when the holder is created, so binding does not search again.
     */
    var placeName: TextView = item.findViewById(R.id.placeName)
    var placeShippmentInfo: TextView = item.findViewById(R.id.placeShippmentInfo)
    var placeProductsCount: TextView = item.findViewById(R.id.placeProductsCount)


}
