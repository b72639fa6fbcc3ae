/*
 * Presents one order's products as list rows for a BaseAdapter-backed list. Each getView call
 * first sets the layout and text direction of both the shared header view and the new row through
 * UpdateView, according to AppConstants.appLang. It then fills the row from the product at that
 * position, taking the currency from the order details. Items are looked up and identified purely
 * by position in the list given at construction.
 */
package com.dd.thawab.ui.orders

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TableLayout
import android.widget.TextView

import com.dd.thawab.R
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.models.OrderDetails
import com.dd.thawab.models.products
import com.squareup.picasso.Picasso

/**
 * HeaderView must contain tableLayoutOrderData, because UpdateView looks it up on every row;
 * orderDetailsObject is read only for its currency.
 */
class orderProductAdapter(listofProduct: ArrayList<products>,
                           context: Context,
                           var HeaderView:View,
                          var orderDetailsObject:OrderDetails
) : BaseAdapter() {

    /**
     * The list is kept by reference, not copied, so changes made to it elsewhere appear on the
     * next redraw.
     */
    var listOfProductsLocal: ArrayList<products> = listofProduct

    var context: Context? = context

    /**
     * convertView is never reused, so every call inflates a fresh row; with a null parent the
     * root's layout parameters from XML are not applied.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val currentProduct: products = listOfProductsLocal[position]
        val view: View = LayoutInflater.from(context).inflate(R.layout.order_product_list_item, null)
        // The header's direction is set again for every row, which keeps it matching the current
        // language each time the list draws.
        UpdateView(HeaderView  ,  view)
        val PlaceNameandProductName : TextView = view.findViewById(R.id.ProductName)
        PlaceNameandProductName.text = currentProduct.place_name+"\n"+currentProduct.productName

        val productPrice : TextView = view.findViewById(R.id.productPrice)
        // Price and currency are joined by one space, e.g. price 25.0 and currency USD give "25.0
        // USD".
        productPrice.text = "${currentProduct.productPrice} ${orderDetailsObject.currency }"

        val vatValue : TextView = view.findViewById(R.id.VatValue)
        vatValue.text = "${context!!.resources.getString(R.string.vat)} ( ${currentProduct.vatPercent} % : ${currentProduct.vatValue} ${orderDetailsObject.currency} )"
        // The VAT text is filled in but set to GONE, so it takes no space in the row.
        vatValue.visibility = View.GONE

        // Concatenating with an empty string passes a String to load; fit scales the image to the
        // ImageView, and the logo shows until loading ends.
        Picasso.get().load(""+currentProduct.productImage).fit().placeholder(R.drawable.logo).into(view.findViewById<ImageView>(R.id.ProductImage))
        val optionalFeild : TextView = view.findViewById(R.id.ProductOptionalFeild)
        optionalFeild.text = ""
        val quantity : TextView = view.findViewById(R.id.Count)
        // Shows the localized quantity label, the count and the unit identifier, e.g. label, 3 and
        // kg in that order.
        quantity.text = "${context!!.resources.getString(R.string.quantity)} ${currentProduct.qty} ${currentProduct.identifier}"
        return view
    }

    override fun getItem(position: Int): Any {
        return listOfProductsLocal[position]

    }

    override fun getItemId(position: Int): Long {
        // Ids are positions, so they are not stable if the list is reordered or changed.
        return position.toLong()

    }

    override fun getCount(): Int {
        return listOfProductsLocal.size
    }


    // Sets right-to-left direction on the header table and the item when the app language is "2"
    fun  UpdateView(  v : View, productListItemVerw: View){
        // Only the exact value "2" selects right-to-left; any other value, including an empty one,
        // falls to left-to-right.
        if( AppConstants.appLang.equals("2")){
            v.findViewById<TableLayout>(R.id.tableLayoutOrderData).layoutDirection = View.LAYOUT_DIRECTION_RTL
            v.findViewById<TableLayout>(R.id.tableLayoutOrderData).textDirection = View.TEXT_DIRECTION_RTL
            productListItemVerw.findViewById<RelativeLayout>(R.id.OrderProductLayout).layoutDirection = View.LAYOUT_DIRECTION_RTL
            productListItemVerw.findViewById<RelativeLayout>(R.id.OrderProductLayout).textDirection = View.TEXT_DIRECTION_RTL

         }else{
            v.findViewById<TableLayout>(R.id.tableLayoutOrderData).layoutDirection = View.LAYOUT_DIRECTION_LTR
            v.findViewById<TableLayout>(R.id.tableLayoutOrderData).textDirection = View.TEXT_DIRECTION_LTR
            productListItemVerw.findViewById<RelativeLayout>(R.id.OrderProductLayout).layoutDirection = View.LAYOUT_DIRECTION_LTR
            productListItemVerw.findViewById<RelativeLayout>(R.id.OrderProductLayout).textDirection = View.TEXT_DIRECTION_LTR


        }
    }
}
