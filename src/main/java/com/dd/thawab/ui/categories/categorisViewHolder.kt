/*
 * Holds one cat_item row's image and name views, looked up once, so categoriesAdapter binding
 * avoids repeated findViewById calls.
 */
package com.dd.thawab.ui.categories

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dd.thawab.R

class categorisViewHolder(item: View) : RecyclerView.ViewHolder(item) {
    var catImage: ImageView = item.findViewById(R.id.catImage);
    var catName: TextView = item.findViewById(R.id.catName);
}
