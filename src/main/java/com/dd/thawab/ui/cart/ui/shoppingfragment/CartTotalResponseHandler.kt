package com.dd.thawab.ui.cart.ui.shoppingfragment

import com.dd.thawab.appCore.requestCompletionHandler

/**
 * Request callback; if the fragment has no activity, the response is dropped and nothing is shown.
 */
internal class CartTotalResponseHandler(val fragment: CheckOutFragment) : (requestCompletionHandler) -> Unit
{
    override fun invoke(connectionResult: requestCompletionHandler)
    {
        //We execute on the main thread.  This allows us to interact with our view widgets that we could not touch from the background thread.
        fragment.activity?.runOnUiThread(CartTotalResponseRunnable(this, connectionResult))
    }
}
