/*
 * Binds a list of OrderLogModel entries to order log rows, showing each order's date, number,
 * status and total. The invoice button appears only for orders whose status id is "1". Both row
 * buttons swap a details or invoice fragment into the main activity container and push that change
 * on the back stack. Layout direction is chosen once per created row, based on the app language
 * setting.
 */
package com.dd.thawab.ui.orders

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.dd.thawab.R
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.models.OrderLogModel

/**
 * The list is read on every bind and count, so it must not change without notifying the adapter.
 * The context is cast to AppCompatActivity when a button is clicked.
 */
class orderLogListAdapter(
    var OrderLogListLocal: List<OrderLogModel>,
    var context: Context
) : RecyclerView.Adapter<orderLogViewHolder>() {

    /**
     * Both click listeners are set again on every bind, so a recycled holder never keeps the
     * previous row's handler. Each handler captures the position it was bound with.
     */
    override fun onBindViewHolder(holder: orderLogViewHolder, position: Int) {

        holder.orderDate.text = OrderLogListLocal[position].orderCreateDate
        holder.orderNumber.text = OrderLogListLocal[position].orderNumber
        holder.orderNumberText.text = context.resources.getString(R.string.order_number)

        holder.orderState.text = OrderLogListLocal[position].orderStatus
        // Only the exact string "1" shows the invoice button. Any other value, including null,
        // hides it; for example, "3" gives GONE.
        if (OrderLogListLocal[position].orderStatusId != "1") {
            holder.orderInvoiceBtn.visibility = View.GONE
        } else {
            holder.orderInvoiceBtn.visibility = View.VISIBLE
        }
        // An order with a mainOrderId other than null or "0" shows the pre-paid label instead of
        // an amount. For example, mainOrderId "12" gives "Total Pre-paid", while "0" gives "Total
        // " followed by orderFinalTotal.
        if (OrderLogListLocal[position].mainOrderId != null && OrderLogListLocal[position].mainOrderId != "0") {
            holder.orderTotal.text = context.resources.getString(R.string.total) + " " +
                    context.resources.getString(R.string.pre_paid)
        } else {
            holder.orderTotal.text =
                context.resources.getString(R.string.total) + " " + OrderLogListLocal[position].orderFinalTotal
        }
        holder.orderDetailsBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val orderDetailsFragment = OrderDetailsFragment()
                // orderNumber is used as the order id and must be non-null, since !! throws
                // otherwise.
                orderDetailsFragment.OrderId = OrderLogListLocal[position].orderNumber!!
                (context as AppCompatActivity).supportFragmentManager?.let {
                    // The back-stack entry lets Back undo the replace and return to the order
                    // list.
                    it.beginTransaction()
                        .addToBackStack("OrderDetailsFragment")
                        .replace(
                            R.id.main_activity_container,
                            orderDetailsFragment
                        )
                        .commit()
                }
            }

        })

        holder.orderInvoiceBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The invoice fragment is keyed by orderNumber in the same way, so a null number
                // throws here too.
                val orderInvoiceFragment = orderInvoiceFragment()
                orderInvoiceFragment.orderId = OrderLogListLocal[position].orderNumber!!
                (context as AppCompatActivity).supportFragmentManager?.let {
                    it.beginTransaction()
                        .addToBackStack("OrderInvoiceFragment")
                        .replace(
                            R.id.main_activity_container,
                            orderInvoiceFragment
                        )
                        .commit()
                }
            }

        })
    }

    /**
     * Direction is applied only at creation, so recycled holders keep the direction that was
     * current when they were first inflated.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): orderLogViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.order_log_list_item, parent, false)
        UpdateView(view)
        return orderLogViewHolder(view)
    }

    override fun getItemCount(): Int {
        return OrderLogListLocal.size
    }

    // App language "2" is laid out right-to-left, any other left-to-right
    fun UpdateView(view: View) {
        // appLang is read each time a holder is created, so a later language change affects only
        // rows inflated after it.
        if (AppConstants.appLang == "2") {
            view.findViewById<RelativeLayout>(R.id.orderLogItemLayout).layoutDirection =
                View.LAYOUT_DIRECTION_RTL
            view.findViewById<RelativeLayout>(R.id.orderLogItemLayout).textDirection =
                View.TEXT_DIRECTION_RTL
        } else {
            view.findViewById<RelativeLayout>(R.id.orderLogItemLayout).layoutDirection =
                View.LAYOUT_DIRECTION_LTR
            view.findViewById<RelativeLayout>(R.id.orderLogItemLayout).textDirection =
                View.TEXT_DIRECTION_LTR
        }
    }
}
