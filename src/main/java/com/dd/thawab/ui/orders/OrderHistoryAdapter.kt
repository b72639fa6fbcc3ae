/*
 * Shows a list of order-history entries in a RecyclerView, one row per entry. onCreateViewHolder
 * inflates the row layout and ViewHolder looks up its text views once. onBindViewHolder then
 * copies the status, date and note of the entry at the given position into those views.
 */
package com.dd.thawab.ui.orders

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dd.thawab.R
import com.dd.thawab.models.history

class OrderHistoryAdapter(listofHistory: ArrayList<history>, var context: Context)
    : RecyclerView.Adapter<OrderHistoryAdapter.ViewHolder>() {
    /**
     * Holds the caller's list instance itself, so item count and binding follow whatever that list
     * contains.
     */
    var listOfHistoryLocal: ArrayList<history> = listofHistory

    override fun onBindViewHolder(holder: OrderHistoryAdapter.ViewHolder, position: Int) {
        // RecyclerView passes positions from 0 to getItemCount() - 1, so this index stays in range
        // while the list matches what the adapter last reported.
        val historyItem: history = listOfHistoryLocal[position]
        holder.orderStatus.text = historyItem.orderStatus
        holder.orderStatusDate.text = historyItem.orderStatusDate
        holder.orderStatusNote.text=historyItem.orderStatusNote
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderHistoryAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.order_history_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return listOfHistoryLocal.size
    }

    /**
     * The views are looked up once when the row is created and reused each time the row is
     * rebound.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val orderStatusDate: TextView = itemView.findViewById(R.id.orderStatusDate)
        val orderStatusNote: TextView = itemView.findViewById(R.id.orderStatusNote)
        val orderStatus: TextView = itemView.findViewById(R.id.orderStatus)
        val historyLayout: LinearLayout = itemView.findViewById(R.id.historyLayout)
    }
}
