/*
 * Caches the image, name, check-mark image and clickable container of one partner row, so
 * partnerListAdapter can bind data and attach the tap listener without repeated view lookups.
 */
package com.dd.thawab.ui.dashboard

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dd.thawab.R

class partnerListVH(item: View) : RecyclerView.ViewHolder(item) {
  var partnerImage: ImageView = item.findViewById<ImageView>(R.id.partnerImage)
  var partnerName: TextView = item.findViewById<TextView>(R.id.partnerName)
  var checkedImage: ImageView = item.findViewById<ImageView>(R.id.checkedImage)
  var partnerItem: RelativeLayout = item.findViewById<RelativeLayout>(R.id.partnerItem)

}
