/*
 * Selects one payment method. The tapped row is checked, its id is stored in the fragment and
 * every other row is unchecked. Then the method-specific views are updated, the cart total is
 * requested again and the list is redrawn.
 */
package com.dd.thawab.ui.cart.ui.shoppingfragment

import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.dd.thawab.R
import com.dd.thawab.models.PaymentMethodsModel

internal class PaymentMethodClickListener constructor(private val adapter: CheckOutFragment.PaymentMethodsRVAdapter, private val itemRow: PaymentMethodsModel, private val position: Int) : View.OnClickListener
{
    override fun onClick(v: View)
    {
        itemRow.methodChecked = true
        adapter.fragment.paymentMethodId = itemRow.methodId.toString()
        (0 until adapter.itemsList!!.size).forEach { i ->
            if (i != position)
            {
                adapter.itemsList!![i].methodChecked = false
            }
        }
        // Method id "3" shows the bank list and fetches banks only if none are loaded yet. Other
        // ids clear imageString and hide the cancel button and the chosen image.
        if (adapter.fragment.paymentMethodId == "3")
        {
            val bankList = adapter.fragment.view!!.findViewById<RecyclerView>(R.id.bankList_RV)
            bankList.visibility = View.VISIBLE
            if (adapter.fragment.banksList.size == 0)
            {
                adapter.fragment.fetchBankListDataThroughApi()
            }
        } else
        {
            adapter.fragment.imageString = ""
            adapter.fragment.view!!.findViewById<Button>(R.id.btnCancel).visibility = View.GONE
            adapter.fragment.view!!.findViewById<ImageView>(R.id.choosenImage).visibility = View.GONE
        }
        adapter.fragment.fetchCartTotalCostThroughApi()
        adapter.notifyDataSetChanged()
    }
}
