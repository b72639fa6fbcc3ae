/*
 * Caches the views of one cell_cart_places row so CartPlacesRVAdapter can bind them without
 * repeated lookups; each view is found once when the holder is built and reused as the holder is
 * recycled.
 */
package com.dd.thawab.ui.cart

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dd.thawab.R

class CustomCartPlacesViewHolder (item: View) : RecyclerView.ViewHolder(item) {
    var productName: TextView = item.findViewById<TextView>(R.id.productName)
    var productImage: ImageView = item.findViewById<ImageView>(R.id.productImage)
    var place_products_count: TextView = item.findViewById<TextView>(R.id.place_products_count)
    /**
     * Nested list whose adapter is set or cleared on every bind.
     */
    var placesList: RecyclerView = item.findViewById<RecyclerView>(R.id.placesList)
    var deleteImage: ImageView = item.findViewById<ImageView>(R.id.deleteImage)
    var placesText: TextView = item.findViewById<TextView>(R.id.placesText)
    var horizontalLineText: TextView = item.findViewById<TextView>(R.id.horizontalLineText)
}
