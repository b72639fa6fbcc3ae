/*
 * Applies the cart-total response on the UI thread. A body that mentions "message" is shown as a
 * toast. Anything else is parsed as a TotalCartPriceModel and handed to the fragment's
 * setTotalCartCalculations.
 */
package com.dd.thawab.ui.cart.ui.shoppingfragment

import android.widget.Toast
import com.dd.thawab.R
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.appCore.requestCompletionHandler
import com.dd.thawab.models.GeneralResultModel
import com.dd.thawab.models.TotalCartPriceModel
import timber.log.Timber

internal class CartTotalResponseRunnable(private val handler: CartTotalResponseHandler, private val connectionResult: requestCompletionHandler) : Runnable
{
    // Unlike the other runnables here, this one never calls showLoadingDialog, so the loader stays
    // as the caller left it.
    override fun run()
    {
        val responseData = connectionResult.response.toString()

        if (connectionResult.responseStatus)
        {
            try
            {
                if (responseData.contains("message"))
                {
                    val result = AppConstants.jsonResponse.fromJson(responseData, GeneralResultModel::class.java)
                    with(handler.fragment) {
                        Toast.makeText(requireActivity(), result.message.toString(), Toast.LENGTH_LONG).show()
                    }
                } else
                {
                    val result = AppConstants.jsonResponse.fromJson(responseData, TotalCartPriceModel::class.java)
                    handler.fragment.setTotalCartCalculations(result)
                }
            } catch (e: Exception)
            {
                // On a parse error setTotalCartCalculations is not called; the error is only
                // logged.
                Timber.i(e.localizedMessage)
            }
        } else
        {
            //No network connection was able to be made.
            Toast.makeText(handler.fragment.requireActivity(), R.string.noConnectionAlert, Toast.LENGTH_LONG).show()
        }
    }
}
