/*
 * Holds the views of one order-log row, looked up once when the holder is created, so binding code
 * can set the row's number, date, state, total and status image and wire its details and invoice
 * buttons without searching the row again.
 */
package com.dd.thawab.ui.orders

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dd.thawab.R

/**
 * Each lookup expects the given row layout to contain that id; a missing id gives a null for a
 * non-null property, so building the holder fails.
 */
class orderLogViewHolder(item: View) : RecyclerView.ViewHolder(item){
    var orderLogItemLayout: RelativeLayout = item.findViewById(R.id.orderLogItemLayout)
    var orderNumberText: TextView = item.findViewById(R.id.OrderNumberText)
    var orderNumber: TextView = item.findViewById(R.id.OrderNumber)
    var orderDate: TextView = item.findViewById(R.id.OrderDate)
    var orderState: TextView = item.findViewById(R.id.OrderState)
    var orderTotal: TextView = item.findViewById(R.id.OrderTotal)
    var StatusImage: ImageView = item.findViewById(R.id.StatusImage)
    var orderDetailsBtn: Button = item.findViewById(R.id.orderDetailsBtn)
    var orderInvoiceBtn: Button = item.findViewById(R.id.orderInvoiceBtn)

}
