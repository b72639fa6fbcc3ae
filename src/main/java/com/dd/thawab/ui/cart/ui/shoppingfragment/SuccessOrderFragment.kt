/*
 * Shows the confirmation screen inside ShoppingCartActivity after an order. It sets the host's
 * action-bar title, fills a label with orderId (then hides that label), and wires a button that
 * opens MainActivity and closes the cart activity.
 */
package com.dd.thawab.ui.cart.ui.shoppingfragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.dd.thawab.R
import com.dd.thawab.ui.cart.ShoppingCartActivity
import com.dd.thawab.ui.main.MainActivity

class SuccessOrderFragment : Fragment() {

    companion object {
        fun newInstance() = SuccessOrderFragment()
    }

    lateinit var rootView: View
    /**
     * Assigned by the caller before the view is built; if never set, the label reads as the
     * order-number text followed by a blank.
     */
    var orderId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_success_order, container, false)
        (activity as ShoppingCartActivity).supportActionBar?.title =
            getString(R.string.order_success)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.orderNoLable).setText(getString(R.string.order_number) + " " + orderId);
        requireView().findViewById<TextView>(R.id.orderNoLable).visibility = View.GONE;
        requireView().findViewById<Button>(R.id.btnSendData).setOnClickListener {
            var intent = Intent(activity!!, MainActivity::class.java)
            activity?.startActivity(intent);
            // Finishing the cart activity removes it from the task, so pressing back in
            // MainActivity cannot return to this screen.
            activity?.finish();
        }
    }
}
