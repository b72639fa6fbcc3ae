/*
 * Holds top-level helpers that screens call for navigation, email checks, store rating and adding
 * a product to the cart. addToCartThroughApi is the only one with a network round trip. It shows
 * the caller's ProgressDialog and posts a form built from AppConstants and the product. In the
 * callback it moves to the activity's UI thread, hides the dialog, and then opens
 * ShoppingCartActivity, shows the server's message or shows a connection alert.
 */
package com.dd.thawab.appCore

import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Patterns
import android.widget.Toast

import com.dd.thawab.R
import com.dd.thawab.models.GeneralResultModel
import com.dd.thawab.models.products
import com.dd.thawab.ui.cart.ShoppingCartActivity
import com.dd.thawab.ui.main.MainActivity
import com.dd.thawab.ui.members.MembersActivity

import timber.log.Timber

/**
 * The same loader is shown or dismissed depending on show; addToCartThroughApi calls this with
 * true before its request and with false in the reply.
 */
fun showLoadingDialog(show: Boolean, loader: ProgressDialog) {
    if (show) loader.show() else loader.dismiss()
}

/**
 * Starts the main screen as the only activity of a new task.
 */
fun loadMainView(activity: Activity) {
    val intent = Intent(activity, MainActivity::class.java)
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    activity.startActivity(intent)
}

/**
 * No intent flags are set, so the login screen is pushed onto the current task and back returns to
 * the caller.
 */
fun loadLoginScreen(activity: Activity) {
    val loginIntent = Intent(activity, MembersActivity::class.java)
    activity.startActivity(loginIntent)
}

/**
 * matches() needs the whole text to fit Android's email pattern, so leading or trailing spaces
 * make it fail.
 */
fun CharSequence.isValidEmail(): Boolean = Patterns.EMAIL_ADDRESS.matcher(this).matches()

/**
 * Gives the extension check to callers that hold a plain String.
 */
fun isValidEmail(text: String): Boolean = text.isValidEmail()

/**
 * Opens the app's store page, in the web browser when no store app is installed.
 */
fun rateApp(activity: Activity) {
    try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName)))
    } catch (e: ActivityNotFoundException) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.packageName)))
    }
}

/**
 * places and partner are sent as JSON text; one of them is "" (places for a partner, partner for
 * places). context must be an activity, since the reply is handled on its UI thread.
 */
fun addToCartThroughApi(context: Context, progressLoader: ProgressDialog, product: products, places: Any, partner: Any, expiationId: String) {
    showLoadingDialog(
        true,
        progressLoader
    )

    // Values are built with string templates, so a null AppConstants field is sent as the text
    // "null" rather than left out.
    val parameters = hashMapOf<String, Any?>()
    parameters[context.getString(R.string.userIdParamKey)] = "${AppConstants.userId}"
    parameters[context.getString(R.string.deviceIdParamKey)] = "${AppConstants.deviceId}"
    parameters[context.getString(R.string.countryIdParamKey)] = "${AppConstants.countryId}"
    parameters[context.getString(R.string.langIdParamKey)] = "${AppConstants.appLang}"
    parameters[context.getString(R.string.PhoneParamKey)] = "${AppConstants.userMobil}"
    parameters[context.getString(R.string.confirmationCodeKey)] = "${AppConstants.confirmationCode}"
    parameters["appVersion"] = "3.4"

    // Both are always sent, serialized with AppConstants.jsonResponse, the same object the reply
    // is parsed with below.
    parameters["places"] = AppConstants.jsonResponse.toJson(places)
    parameters["partner"] = AppConstants.jsonResponse.toJson(partner)
    parameters["productId"] = product.productId
    parameters["cartRowId"] = ""
    parameters["shoppingType"] = "product"
    parameters["quantityType"] = "2"
    parameters["pnToken"] = "${AppConstants.PNToken}"
    // totalQty is the product's whole package, not a count the user chose.
    parameters["totalQty"] = "${product.productPackage}"
    parameters["agent"] =
        "Android - ${AppConstants.deviceModel} - 3.4"


    // Partner fields go out only while a partner is chosen; without one, expiationId is not sent
    // at all.
    if(AppConstants.partnerModel != null){
        parameters["expiationId"] = expiationId
        parameters["partnerId"] = AppConstants.partnerModel!!.id
    }
    ConnectionManager().PostMethodToConnectApi(

        Urls.addCartAPI,
        parameters
    ) { result: requestCompletionHandler ->
        (context as Activity).runOnUiThread {
            // The reply arrives through a callback, and the dialog and toast work runs inside
            // runOnUiThread; the loader is hidden first, whatever the outcome.
            showLoadingDialog(
                false,
                progressLoader
            )
            // A null response becomes the text "null", which holds no "message" and so leads to no
            // toast or navigation.
            val resultResponse: String = "${result.response}"
            if (result.responseStatus) {
                try {
                    // Only replies containing "message" are parsed; any other successful reply
                    // ends with the loader hidden and nothing else.
                    if (resultResponse.contains("message")) {
                        val myModel = AppConstants.jsonResponse.fromJson(
                            resultResponse,
                            GeneralResultModel::class.java
                        )
                        // A missing response field throws here and, like a parse error, is caught
                        // below and only logged.
                        val responseStatus = myModel.response!!
                        // A value of 1 opens the cart with the product and
                        // AppConstants.selectedPlacesList as JSON extras; any other value shows
                        // the server's message as a toast.
                        if (responseStatus == 1) {
                            val intent = Intent(context, ShoppingCartActivity::class.java)
                            intent.putExtra("product", AppConstants.jsonResponse.toJson(product))
                            intent.putExtra(
                                "selectedPlaces",
                                AppConstants.jsonResponse.toJson(AppConstants.selectedPlacesList)
                            )
                            context.startActivity(intent)
                        } else {
                            val responseMSg = "${myModel.message}"
                            Toast.makeText(context, responseMSg, Toast.LENGTH_LONG)
                                .show()
                        }
                    }

                } catch (e: Exception) {
                    Timber.i(e.localizedMessage)
                }
            } else {
                // A false responseStatus is shown as a connection problem, whatever caused it.
                Toast.makeText(context, R.string.noConnectionAlert, Toast.LENGTH_LONG).show()
            }

        }

    }
}
