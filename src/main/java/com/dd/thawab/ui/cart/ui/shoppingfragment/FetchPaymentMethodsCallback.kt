/*
 * Hands a finished payment-methods request result to the activity's UI thread, wrapped with a
 * response handler bound to this fragment.
 */
package com.dd.thawab.ui.cart.ui.shoppingfragment

import com.dd.thawab.appCore.requestCompletionHandler

class FetchPaymentMethodsCallback(val fragment: CheckOutFragment):(requestCompletionHandler)->Unit{
    override fun invoke(result: requestCompletionHandler) {
        fragment.activity?.runOnUiThread(PaymentMethodsResponseRunnable(PaymentMethodsResponseHandler(fragment),result))
    }
}
