/*
 * Handles a tap on one driver image: Picasso loads the adapter's URL at the fixed position into
 * the fullScreen view, then the fragment toggles the zoom view.
 */
package com.dd.thawab.ui.orders

import android.view.View
import android.widget.ImageView
import com.dd.thawab.R
import com.squareup.picasso.Picasso

class DriverImageClickListener(private val fragment: OrderDetailsFragment, private val adapter: OrderDetailsFragment.driverImageListAdapter, private val position:Int): View.OnClickListener {
    override fun onClick(view: View) {
        Picasso.get().load(adapter.dataList[position]).into(adapter.view.findViewById<ImageView>(R.id.fullScreen))
        fragment.showHideZoomImage(adapter.view)
    }

}
