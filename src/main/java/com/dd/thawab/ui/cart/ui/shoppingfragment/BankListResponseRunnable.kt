/*
 * Runs on the UI thread once BankListResponseHandler posts it, and turns the bank-list request
 * result into UI. It hides the loader, then shows a server message, fills the fragment's bank list
 * and builds its RecyclerView, or toasts a no-data or no-connection alert.
 */
package com.dd.thawab.ui.cart.ui.shoppingfragment

import android.widget.Toast
import com.dd.thawab.R
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.appCore.requestCompletionHandler
import com.dd.thawab.appCore.showLoadingDialog
import com.dd.thawab.models.BanksModel
import com.dd.thawab.models.GeneralResultModel
import timber.log.Timber

internal class BankListResponseRunnable(private val handler: BankListResponseHandler, private val connectionResult: requestCompletionHandler) : Runnable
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
                // Any body that contains the text "message" is parsed as a result object and its
                // message is shown. Every other body is parsed as an array of banks.
                if (responseData.contains("message"))
                {
                    val result = AppConstants.jsonResponse.fromJson(responseData, GeneralResultModel::class.java)
                    with(handler.fragment) {
                        Toast.makeText(requireActivity(), result.message.toString(), Toast.LENGTH_LONG).show()
                    }
                } else
                {
                    val banksData = AppConstants.jsonResponse.fromJson(responseData, Array<BanksModel>::class.java)
                    // An empty array leaves the fragment's previous banksList untouched and only
                    // shows the no-data alert.
                    if (banksData.isNotEmpty())
                    {
                        handler.fragment.banksList = banksData
                        handler.fragment.initBankListRecyclerView()
                    } else
                    {
                        Toast.makeText(handler.fragment.requireActivity(), R.string.noDataAlert, Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception)
            {
                // Parse failures, such as a body that does not fit the chosen type, are only
                // logged, and the user sees nothing.
                Timber.i(e.localizedMessage)
            }
        } else
        {
            //No network connection was able to be made.
            Toast.makeText(handler.fragment.requireActivity(), R.string.noConnectionAlert, Toast.LENGTH_LONG).show()
        }
    }
}
