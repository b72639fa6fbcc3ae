/*
 * Binds partners as single-choice rows showing an image, a name and a checked or unchecked icon.
 * The checked flag lives on each PartnerModel in dataList, so a tap rewrites those flags, redraws
 * every row, stores the chosen partner in AppConstants.partnerModel and may reveal the expiation
 * reasons views inside rootView.
 */
package com.dd.thawab.ui.dashboard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.dd.thawab.R
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.models.PartnerModel

class partnerListAdapter(
  var dataList : ArrayList<PartnerModel>,
  var context : Context,
  var rootView: View
  ) :RecyclerView.Adapter<partnerListVH>(){

  override fun onCreateViewHolder(
    parent: ViewGroup,
    viewType: Int
  ): partnerListVH {
    // attachToRoot is false because RecyclerView attaches the row to the parent itself.
    val view = LayoutInflater.from(parent.context).inflate(R.layout.partner_item, parent, false)
    return partnerListVH(view)
  }

  override fun getItemCount(): Int {
    return dataList.size
  }

  override fun onBindViewHolder(
    holder: partnerListVH,
    position: Int
  ) {
    val item = dataList[position]
    Glide.with(context)
      .load(item.image)
      .centerInside()
      .into(holder.partnerImage);
    holder.partnerName.text = item.name
    if(item.checked)
      holder.checkedImage.setImageResource(R.drawable.checked)
    else
      holder.checkedImage.setImageResource(R.drawable.unchecked)

    // position is the one captured at bind time; for example, tapping row 2 of 4 sets item 2
    // checked and clears rows 0, 1 and 3.
    holder.partnerItem.setOnClickListener {
      item.checked = true
      for (x in 0 until dataList.size) {
        if (x != position) {
          var otherItem = dataList[x]
          otherItem.checked = false
        }
      }

      // A full redraw is used because up to two rows change icon: the new choice and the one
      // checked before it.
      notifyDataSetChanged()


      AppConstants.partnerModel = item

      // show the expiation reasons again when the list has any items
      if(rootView.findViewById<RecyclerView>(R.id.expiationReasonsList).adapter !=null ){
        if(rootView.findViewById<RecyclerView>(R.id.expiationReasonsList).adapter!!.itemCount !=0) {
          rootView.findViewById<TextView>(R.id.expiationReasonsText).visibility = View.VISIBLE
          rootView.findViewById<RecyclerView>(R.id.expiationReasonsList).visibility = View.VISIBLE
        }}
    }

  }
}
