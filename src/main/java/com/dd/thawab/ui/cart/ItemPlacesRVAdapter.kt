/*
 * Lists the places one cart item is sent to, one cell_places_item per PlaceModel. Each cell shows
 * the place name, its quantity followed by the parent item's identifier, and a shipping block
 * built from whichever of recipient name, phone and notes are non-empty.
 */
package com.dd.thawab.ui.cart

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dd.thawab.R
import com.dd.thawab.models.PlaceModel

class ItemPlacesRVAdapter(
    var dataList: List<PlaceModel>,
    var context: Context,
    var identifier: String
    ) :
    RecyclerView.Adapter<ItemPlacesViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemPlacesViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_places_item, parent, false)
        return ItemPlacesViewHolder(view)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    override fun onBindViewHolder(holder: ItemPlacesViewHolder, position: Int) {
        val dataModel = dataList[position]

        holder.placeName.text = dataModel.placeName
        // identifier comes from the parent cart item and may be empty, which leaves just the
        // number and a trailing space.
        holder.placeProductsCount.text = "" + dataModel.qty.toString() + " " + identifier

        // Each non-empty field adds a labelled line, and notes comes last with no newline.
        // Example: a name and notes alone give two lines.
        var shippingInfo = ""
        if (dataModel.reciever_name != "")
            shippingInfo += context.getString(R.string.recipientName) + " : " + dataModel.reciever_name + "\n"
        if (dataModel.reciever_phone != "")
            shippingInfo += context.getString(R.string.recipientMobile) + " : " + dataModel.reciever_phone + "\n"
        if (dataModel.shipping_notes != "")
            shippingInfo += context.getString(R.string.notes) + " : " + dataModel.shipping_notes

        // The view is hidden when no field is present, but its text is still set so a recycled
        // holder never keeps an old row's shipping details.
        if (shippingInfo.equals(""))
            holder.placeShippmentInfo.visibility = View.GONE
        else
            holder.placeShippmentInfo.visibility = View.VISIBLE
        holder.placeShippmentInfo.text = shippingInfo
    }
}
