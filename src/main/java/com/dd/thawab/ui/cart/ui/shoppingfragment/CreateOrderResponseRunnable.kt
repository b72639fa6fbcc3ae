/*
 * Handles the order-creation reply on the UI thread after hiding the loader. A success with a
 * payment URL stores the cart id and opens that URL in the fragment's web view. A success without
 * a URL goes straight to the success screen, and any other response code shows the server message.
 */
package com.dd.thawab.ui.cart.ui.shoppingfragment

import android.widget.Toast
import com.dd.thawab.R
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.appCore.requestCompletionHandler
import com.dd.thawab.appCore.showLoadingDialog
import com.dd.thawab.models.GeneralResultModel
import timber.log.Timber

internal class CreateOrderResponseRunnable(private val handler: CreateOrderResponseHandler, private val connectionResult: requestCompletionHandler) : Runnable
{
    override fun run()
    {
        //Close out the activity progress dialog.
        showLoadingDialog(false, handler.fragment.progressLoader)

        val responseData = connectionResult.response.toString()

        if (connectionResult.responseStatus)
        {
            try
            {
                // Only bodies containing "message" are acted on; any other successful body is
                // dropped silently.
                if (responseData.contains("message"))
                {
                    val result = AppConstants.jsonResponse.fromJson(responseData, GeneralResultModel::class.java)
                    if (result.response!! == 1)
                    {
                        // paymentURL.toString() turns null into "null", so the null test is what
                        // rejects a missing URL, while the first test rejects an empty one.
                        if (result.paymentURL.toString() != "" && result.paymentURL != null)
                        {
                            handler.fragment.cartId = result.cartId!!
                            handler.fragment.loadWebView(result.paymentURL.toString())
                        } else
                        {
                            handler.fragment.loadSuccessOrderScreen(result.orderId.toString())
                        }
                    } else
                    {
                        with(handler.fragment) {
                            Toast.makeText(requireActivity(), result.message.toString(), Toast.LENGTH_LONG).show()
                        }
                    }
                }
            } catch (e: Exception)
            {
                // A null response or cartId throws and lands here, and is only logged.
                Timber.i(e.localizedMessage)
            }
        } else
        {
            //No network connection was able to be made.
            Toast.makeText(handler.fragment.requireActivity(), R.string.noConnectionAlert, Toast.LENGTH_LONG).show()
        }
    }
}
