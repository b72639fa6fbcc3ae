/*
 * Forwards a bank-receipt upload result to the fragment's UI thread, keeping the order ID.
 */
package com.dd.thawab.ui.cart.ui.shoppingfragment

import com.dd.thawab.appCore.requestCompletionHandler

class UploadBankReceiptCallback(
    val fragment: CheckOutFragment,
    val orderId:String):(requestCompletionHandler)->Unit{
    override fun invoke(connectionResult: requestCompletionHandler) {
        // If the fragment is detached, activity is null and the result is dropped.
        fragment.activity?.runOnUiThread(UploadBankReceiptRunnable(this,connectionResult))
    }
}
