/*
 * Handles the cart-exists check on the UI thread. After hiding the loader it parses a result
 * object, and when its status is false it opens the order success screen with the returned order
 * id.
 */
package com.dd.thawab.ui.cart.ui.shoppingfragment

import android.widget.Toast
import com.dd.thawab.R
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.appCore.requestCompletionHandler
import com.dd.thawab.appCore.showLoadingDialog
import com.dd.thawab.models.GeneralResultModel
import timber.log.Timber

internal class CartExistResponseRunnable(private val handler: CartExistResponseHandler, private val connectionResult: requestCompletionHandler) : Runnable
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
                val result = AppConstants.jsonResponse.fromJson(responseData, GeneralResultModel::class.java)
                // A missing status throws here, and the catch below only logs it. A true status
                // does nothing.
                if (!result.status!!)
                {
                    handler.fragment.loadSuccessOrderScreen(result.orderId.toString())
                }
            } catch (e: Exception)
            {
                Timber.i(e.localizedMessage)
            }
        } else //No network connection was able to be made.
        {
            // Only the failed-request path gives the user feedback.
            Toast.makeText(handler.fragment.requireActivity(), R.string.noConnectionAlert, Toast.LENGTH_LONG).show()
        }
    }
}
