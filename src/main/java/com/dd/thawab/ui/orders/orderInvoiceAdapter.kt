/*
 * Binds one invoice row per product in placesList, using the layout invoice_item. Each row shows
 * that product's name, quantity, price and line total. It repeats the order-level fields from
 * orderDetails and from AppConstants on every row: number, dates, client, tax number, VAT,
 * shipping, coupon and final total. The VAT, shipping and final total are the server's strings
 * with the currency appended; none of them are recomputed here.
 */
package com.dd.thawab.ui.orders

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dd.thawab.R
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.models.OrderDetails
import com.dd.thawab.models.products

class orderInvoiceAdapter(var placesList: List<products>, var context: Context, var orderDetails: OrderDetails) : RecyclerView.Adapter<orderInvoiceViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): orderInvoiceViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
                R.layout.invoice_item,
                parent,
                false
        )
        return orderInvoiceViewHolder(view)
    }

    override fun getItemCount(): Int {
        return placesList.size
    }

    override fun onBindViewHolder(holder: orderInvoiceViewHolder, position: Int) {

        // position indexes placesList directly, so getItemCount must keep returning its size.
        val product = placesList[position]
        holder.mosqueNameTitle.text = product.place_name
        holder.orderNumber.text = orderDetails.orderNumber
        holder.orderDate.text = orderDetails.orderCreateDate
        holder.clientName.text = AppConstants.userData?.userFirstName
        holder.clientMobile.text = AppConstants.userData?.userMobile
        holder.paymentMethod.text = orderDetails.orderPaymentMethod
        holder.deliveryDate.text = orderDetails.dueDate
        holder.taxNumber.text = AppConstants.taxNumber

        //region Product Details
        holder.productName.text = product.productName
        holder.productAmount.text = product.qty
        holder.productPrice.text = product.productPrice+" " + orderDetails.currency

        // The line total is price times quantity, for example "12.5" and "3" give 37.5. Both
        // strings must parse as numbers.
        val subTotal = product.productPrice.toFloat() * product.qty.toInt()
        holder.productTotal.text = subTotal.toString() +" " + orderDetails.currency
        //endregion

        val vatPercentValue = AppConstants.vatPercent!!.toDouble()
        holder.vatValue.text = orderDetails.vatValue + " " + orderDetails.currency
        holder.shippingCost.text = orderDetails.orderShippingCost + " " + orderDetails.currency
        val shippingCostValue = AppConstants.deliveryCost!!.toDouble()
        // The coupon row is shown for any discount string other than "0", including null.
        if (orderDetails.orderCouponDiscount != "0") {

            holder.couponDiscountLayout.visibility =View.VISIBLE
            holder.couponDiscount.text = orderDetails.orderCouponDiscount + " " + orderDetails.currency
            val discountValue =  orderDetails.orderCouponDiscount?.toDoubleOrNull()
            val vatValue =  AppConstants.vatPercent!!.toDouble()
            val shippingCostValue = AppConstants.deliveryCost!!.toDouble()

        }
        // The subscription row applies only to a main order ("0") that repeats and is the first
        // subscribed order. For example, repeateTimes "6" shows "6 <month>" and appends "( 6
        // <month> )" to the final-total title.
        if (orderDetails?.mainOrderId == "0" && orderDetails?.repeateTimes != "0"){
            if (orderDetails != null) {
                if (orderDetails.isSubscribedFirstOrder==1){
                    holder.monthlySubscriptionRow.visibility =View.VISIBLE
                    holder.monthlySubscriptionPeriod.text =""+orderDetails?.repeateTimes+" "+context.getString(R.string.month)
                    holder.invoiceFinalTotalTitle.text = context.getString(R.string.final_total)+" ( "+orderDetails?.repeateTimes +" "+context.getString(R.string.month) +" )"
                }
            }
        }
        holder.placeTotalCost.text = orderDetails.orderFinalTotal + " " + orderDetails.currency

    }

}
