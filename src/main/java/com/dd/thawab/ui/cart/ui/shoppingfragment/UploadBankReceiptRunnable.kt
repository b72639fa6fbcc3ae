/*
 * Runs on the UI thread to finish a bank-receipt upload: a successful request shows the server's
 * message and opens the success screen when the response code is 1, otherwise a no-connection
 * alert appears.
 */
package com.dd.thawab.ui.cart.ui.shoppingfragment

import android.widget.Toast
import com.dd.thawab.R
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.appCore.requestCompletionHandler
import com.dd.thawab.appCore.showLoadingDialog
import com.dd.thawab.models.GeneralResultModel
import timber.log.Timber

class UploadBankReceiptRunnable(
    private val callback: UploadBankReceiptCallback,
    private val connectionResult:requestCompletionHandler): Runnable {
    override fun run() {
        // The dialog is hidden first so it closes on every outcome, including parse errors.
        showLoadingDialog(false,callback.fragment.progressLoader)
        val jsonResult = connectionResult.response.toString()
        if(connectionResult.responseStatus) {
            try {
                // Only a body containing the text message is parsed; any other successful body
                // shows nothing.
                if(jsonResult.contains("message")) {
                    val resultModel = AppConstants.jsonResponse.fromJson(jsonResult,
                        GeneralResultModel::class.java)
                    Toast.makeText(callback.fragment.requireActivity(), resultModel.message.toString(),
                        Toast.LENGTH_LONG).show()
                    // A missing response code throws and ends up in the log below
                    if(resultModel.response!! == 1){
                        callback.fragment.loadSuccessOrderScreen(callback.orderId)
                    }
                }
            }catch (ex: Exception) {
                // The user sees no error here, and the screen does not change.
                Timber.i(ex.localizedMessage)
            }
        }else{
            Toast.makeText(callback.fragment.requireActivity(), R.string.noConnectionAlert,
                Toast.LENGTH_LONG).show()
        }
    }
}
