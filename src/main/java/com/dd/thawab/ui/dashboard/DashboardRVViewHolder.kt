/*
 * Holds the package title, title, price, description and image views of one dashboard row, looked
 * up once when the holder is created so binding code can fill them without searching the row
 * again.
 */
package com.dd.thawab.ui.dashboard

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dd.thawab.R

class DashboardRVViewHolder (viewRow: View) : RecyclerView.ViewHolder(viewRow) {
    var itemPackageTitle: TextView = viewRow.findViewById(R.id.item_package_title) as TextView
    var itemTitle: TextView = viewRow.findViewById(R.id.item_title) as TextView
    var itemPrice : TextView = viewRow.findViewById(R.id.item_price) as TextView
    var itemImage: ImageView = viewRow.findViewById(R.id.item_imageView) as ImageView
    var item_discription : TextView = viewRow.findViewById(R.id.item_discription) as TextView
}
