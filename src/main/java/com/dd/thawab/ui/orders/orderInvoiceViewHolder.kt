/*
 * Holds direct references to every view of one order invoice layout, looked up once when the
 * holder is built. Binding code can then fill texts and toggle rows without searching the view
 * tree again on each bind.
 */
package com.dd.thawab.ui.orders

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dd.thawab.R

/**
 * Every field is looked up from the inflated item, so the layout given to this holder must contain
 * all of these ids.
 */
class orderInvoiceViewHolder(item: View) : RecyclerView.ViewHolder(item) {

    var mosqueNameTitle: TextView = item.findViewById<TextView>(R.id.mosqueNameTitle)
    var orderNumber: TextView = item.findViewById<TextView>(R.id.OrderNumber)
    var orderDate: TextView = item.findViewById<TextView>(R.id.orderDate)
    var clientName: TextView = item.findViewById<TextView>(R.id.clientName)
    var clientMobile: TextView = item.findViewById<TextView>(R.id.clientMobile)
    var paymentMethod: TextView = item.findViewById<TextView>(R.id.PaymentMethod)
    var deliveryDate: TextView = item.findViewById<TextView>(R.id.deliveryDate)
    var taxNumber: TextView = item.findViewById<TextView>(R.id.taxNumber)
    var productName: TextView = item.findViewById<TextView>(R.id.productName)
    var productAmount: TextView = item.findViewById<TextView>(R.id.productAmount)
    var productPrice: TextView = item.findViewById<TextView>(R.id.productPrice)
    var productTotal: TextView = item.findViewById<TextView>(R.id.productTotal)
    var vatPercent: TextView = item.findViewById<TextView>(R.id.vatPercent)
    var vatValue: TextView = item.findViewById<TextView>(R.id.vatValue)
    var shippingCost: TextView = item.findViewById<TextView>(R.id.shippingCost)
    var placeTotalCost: TextView = item.findViewById<TextView>(R.id.placeTotalCost)
    var couponDiscount: TextView = item.findViewById<TextView>(R.id.couponDiscount)
    /**
     * The coupon rows are held as LinearLayout containers rather than their TextViews, so the
     * label and value of a row can be shown or hidden together.
     */
    var couponDiscountLayout: LinearLayout = item.findViewById<LinearLayout>(R.id.couponDiscountLayout)
    var totalAfterCouponDiscount: TextView = item.findViewById<TextView>(R.id.totalAfterCouponDiscount)
    var totalAfterCouponDiscountLayout: LinearLayout = item.findViewById<LinearLayout>(R.id.totalAfterCouponDiscountLayout)
    /**
     * This is a whole row container, which allows the subscription line to be hidden or shown as
     * one unit while its period text is set separately.
     */
    var monthlySubscriptionRow: LinearLayout = item.findViewById<LinearLayout>(R.id.monthlySubscriptionRow)
    var monthlySubscriptionPeriod: TextView = item.findViewById<TextView>(R.id.monthlySubscriptionPeriod)
    var invoiceFinalTotalTitle: TextView = item.findViewById<TextView>(R.id.invoiceFinalTotalTitle)

}
