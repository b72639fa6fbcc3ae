/*
 * Handles the bank-receipt upload result on the UI thread, first hiding the fragment's loader. A
 * successful body containing "message" is parsed and its text is shown as a toast. A response code
 * of 1 then hides the upload section in the fragment's HeaderView, while a failed request shows
 * the no-connection toast.
 */
package com.dd.thawab.ui.orders

import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import com.dd.thawab.R
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.appCore.requestCompletionHandler
import com.dd.thawab.appCore.showLoadingDialog
import com.dd.thawab.models.GeneralResultModel
import timber.log.Timber

class UploadBankReceiptResponseHandler(private val fragment: OrderDetailsFragment) : (requestCompletionHandler) -> Unit
{
    override fun invoke(connectionResult: requestCompletionHandler) {
        fragment.activity?.runOnUiThread {
            showLoadingDialog(false, fragment.progressLoader)
            val result = connectionResult.response.toString()

            if (connectionResult.responseStatus) {
                try {
                    // This is a plain substring test, so a successful body without that text gives
                    // the user no feedback at all.
                    if (result.contains("message")) {
                        val errorMessageObject = AppConstants.jsonResponse.fromJson(
                            result,
                            GeneralResultModel::class.java
                        )
                        val errorMessage = errorMessageObject.message.toString()
                        Toast.makeText(fragment.requireActivity(), errorMessage, Toast.LENGTH_LONG)
                            .show()

                        // Once the receipt is accepted the upload section is no longer needed
                        if (errorMessageObject.response!! == 1) {
                            val uploadLayout =
                                fragment.HeaderView.findViewById<LinearLayout>(R.id.uploadLayout)
                            uploadLayout.visibility = View.GONE
                        }
                    }
                } catch (ex: java.lang.Exception) {
                    // A missing response field makes the !! above throw, and that error is logged
                    // here after the toast.
                    Timber.i(ex.localizedMessage)

                }
            } else {
                Toast.makeText(fragment.requireActivity(), R.string.noConnectionAlert, Toast.LENGTH_LONG).show()
            }
        }
    }
}
