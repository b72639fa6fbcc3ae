/*
 * Keeps one bank row selected. A click checks the tapped row, stores its bank id in the fragment,
 * unchecks every other index and redraws the list.
 */
package com.dd.thawab.ui.cart.ui.shoppingfragment

import android.view.View
import com.dd.thawab.models.BanksModel

internal class BankItemClickListener constructor(private val adapter: CheckOutFragment.BankListRVAdapter, private val itemRow: BanksModel, private val position: Int) : View.OnClickListener
{
    override fun onClick(v: View)
    {
        itemRow.itemChecked = true
        adapter.fragment.bankId = itemRow.bankId.toString()
        (0 until adapter.itemsList.size).forEach { i ->
            if (i != position)
            {
                adapter.itemsList[i].itemChecked = false
            }
        }
        // The whole list is redrawn because any row's check state may have changed.
        adapter.notifyDataSetChanged()
    }
}
