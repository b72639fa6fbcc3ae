/*
 * Lets the user pick a one-to-five rating for an order, add a note and post it to the rate-order
 * endpoint. Each of the five tiles stores its digit as a string in rating, highlights itself and
 * resets the other four. The send button hands the root view to rateProductApi, which gathers
 * session values from AppConstants plus the rating, order id and note. It then posts them and, on
 * the UI thread, shows the server message, popping back to the order-details entry on success.
 * OrderId is kept across recreation through the instance-state bundle under the key "OrderId".
 */
package com.dd.thawab.ui.orders

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment
import com.dd.thawab.R
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.appCore.ConnectionManager
import com.dd.thawab.appCore.Urls
import com.dd.thawab.appCore.requestCompletionHandler
import com.dd.thawab.appCore.showLoadingDialog
import com.dd.thawab.models.GeneralResultModel
import org.jetbrains.anko.indeterminateProgressDialog
import timber.log.Timber
import java.util.HashMap

class orderRatingFragment : Fragment() {
    /**
     * Holds "" until a tile is tapped and is posted as-is under orderRate, so a send with no tap
     * sends an empty value.
     */
    var rating:String=""
    var OrderId:String=""
    /**
     * Created afresh on each send in rateProductApi; the response callback reads this field to
     * hide the dialog.
     */
    lateinit var progressLoader: ProgressDialog

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View {
        // Restores the id only when a saved bundle exists, under the same key written in
        // onSaveInstanceState; otherwise the current value stays.
        savedInstanceState?.getString("OrderId")?.let { OrderId = it }
        val root = inflater.inflate(R.layout.fragment_order_rating, container,false)


        // Listeners are wired on the inflated root because getView() is still null until
        // onCreateView returns.
        ActionsOfButtons(root)
        return root
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("OrderId", OrderId)
    }

    /**
     * All five tile listeners follow one pattern: set rating, give the tapped tile the selected
     * drawable and the other four the plain one, so exactly one tile looks selected at a time.
     * Repeated taps simply redo the same state.
     */
    fun ActionsOfButtons(view: View) {

        // Example: tapping rateFiveStars leaves rating = "5" and only that tile highlighted; a
        // later tap on rateTwoStars replaces it with "2".
        view.findViewById<LinearLayout>(R.id.rateFiveStars).setOnClickListener{
            rating = "5"
            view.findViewById<LinearLayout>(R.id.rateFiveStars).background = AppCompatResources.getDrawable(context!!,R.drawable.rounded_border_fill_white_selected)
            view.findViewById<LinearLayout>(R.id.rateFourStars).background = AppCompatResources.getDrawable(context!!,R.drawable.rounded_border_fill_white)
            view.findViewById<LinearLayout>(R.id.rateThreeStars).background = AppCompatResources.getDrawable(context!!,R.drawable.rounded_border_fill_white)
            view.findViewById<LinearLayout>(R.id.rateTwoStars).background = AppCompatResources.getDrawable(context!!,R.drawable.rounded_border_fill_white)
            view.findViewById<LinearLayout>(R.id.rateOneStar).background = AppCompatResources.getDrawable(context!!,R.drawable.rounded_border_fill_white)
        }

        view.findViewById<LinearLayout>(R.id.rateFourStars).setOnClickListener{
            rating = "4"
            view.findViewById<LinearLayout>(R.id.rateFiveStars).background = AppCompatResources.getDrawable(context!!,R.drawable.rounded_border_fill_white)
            view.findViewById<LinearLayout>(R.id.rateFourStars).background = AppCompatResources.getDrawable(context!!,R.drawable.rounded_border_fill_white_selected)
            view.findViewById<LinearLayout>(R.id.rateThreeStars).background = AppCompatResources.getDrawable(context!!,R.drawable.rounded_border_fill_white)
            view.findViewById<LinearLayout>(R.id.rateTwoStars).background = AppCompatResources.getDrawable(context!!,R.drawable.rounded_border_fill_white)
            view.findViewById<LinearLayout>(R.id.rateOneStar).background = AppCompatResources.getDrawable(context!!,R.drawable.rounded_border_fill_white)
        }

        view.findViewById<LinearLayout>(R.id.rateThreeStars).setOnClickListener{
            rating = "3"
            view.findViewById<LinearLayout>(R.id.rateFiveStars).background = AppCompatResources.getDrawable(context!!,R.drawable.rounded_border_fill_white)
            view.findViewById<LinearLayout>(R.id.rateFourStars).background = AppCompatResources.getDrawable(context!!,R.drawable.rounded_border_fill_white)
            view.findViewById<LinearLayout>(R.id.rateThreeStars).background = AppCompatResources.getDrawable(context!!,R.drawable.rounded_border_fill_white_selected)
            view.findViewById<LinearLayout>(R.id.rateTwoStars).background = AppCompatResources.getDrawable(context!!,R.drawable.rounded_border_fill_white)
            view.findViewById<LinearLayout>(R.id.rateOneStar).background = AppCompatResources.getDrawable(context!!,R.drawable.rounded_border_fill_white)
        }

        view.findViewById<LinearLayout>(R.id.rateTwoStars).setOnClickListener{
            rating = "2"
            view.findViewById<LinearLayout>(R.id.rateFiveStars).background = AppCompatResources.getDrawable(context!!,R.drawable.rounded_border_fill_white)
            view.findViewById<LinearLayout>(R.id.rateFourStars).background = AppCompatResources.getDrawable(context!!,R.drawable.rounded_border_fill_white)
            view.findViewById<LinearLayout>(R.id.rateThreeStars).background = AppCompatResources.getDrawable(context!!,R.drawable.rounded_border_fill_white)
            view.findViewById<LinearLayout>(R.id.rateTwoStars).background = AppCompatResources.getDrawable(context!!,R.drawable.rounded_border_fill_white_selected)
            view.findViewById<LinearLayout>(R.id.rateOneStar).background = AppCompatResources.getDrawable(context!!,R.drawable.rounded_border_fill_white)
        }

        view.findViewById<LinearLayout>(R.id.rateOneStar).setOnClickListener{
            rating = "1"
            view.findViewById<LinearLayout>(R.id.rateFiveStars).background = AppCompatResources.getDrawable(context!!,R.drawable.rounded_border_fill_white)
            view.findViewById<LinearLayout>(R.id.rateFourStars).background = AppCompatResources.getDrawable(context!!,R.drawable.rounded_border_fill_white)
            view.findViewById<LinearLayout>(R.id.rateThreeStars).background = AppCompatResources.getDrawable(context!!,R.drawable.rounded_border_fill_white)
            view.findViewById<LinearLayout>(R.id.rateTwoStars).background = AppCompatResources.getDrawable(context!!,R.drawable.rounded_border_fill_white)
            view.findViewById<LinearLayout>(R.id.rateOneStar).background = AppCompatResources.getDrawable(context!!,R.drawable.rounded_border_fill_white_selected)
        }

        // The root view is passed on so rateProductApi can read the note field at send time.
        view.findViewById<Button>(R.id.sendBtn).setOnClickListener{
            rateProductApi(view)
        }
    }


    fun rateProductApi(view: View) {

        // The dialog is shown before the request starts and is dismissed only inside the response
        // callback.
        progressLoader = requireActivity().indeterminateProgressDialog(requireActivity().getString(R.string.loading))
        showLoadingDialog(true,progressLoader)
        var params: HashMap<String,String> = HashMap<String,String>()
        // The first five keys come from string resources, so renaming a key means changing the
        // resource, not this code.
        params.put("${getString(R.string.PhoneParamKey)}",AppConstants.userMobil.toString())
        params.put("${getString(R.string.deviceIdParamKey)}",AppConstants.deviceId.toString())
        params.put("${getString(R.string.confirmationCodeKey)}",AppConstants.confirmationCode.toString())
        params.put("${getString(R.string.countryIdParamKey)}",AppConstants.countryId.toString())
        params.put("${getString(R.string.langIdParamKey)}", AppConstants.appLang.toString())
        // These three keys are literal strings, unlike the resource-based keys above.
        params.put("orderRate",rating)
        params.put("orderNumber",OrderId)
        params.put("ratingText",view.findViewById<EditText>(R.id.NotesText).text.toString())
        // Builds a client tag from the platform, the device model and a fixed "3.4"; for a model
        // of "Pixel 4" the value is "Android - Pixel 4 - 3.4".
        params.put("agent", "${"Android" + " - "+ AppConstants.deviceModel +" - "+ "3.4"}")

        ConnectionManager().PostMethodToConnectApi(Urls.rateOrderAPI, params) { connectionResult: requestCompletionHandler ->
            activity?.runOnUiThread {
                showLoadingDialog(false, progressLoader)
                val result: String = connectionResult.response.toString()
                if (connectionResult.responseStatus) {
                    try {
                        // Only bodies containing "message" are parsed; any other successful body
                        // shows nothing and keeps the screen open.
                        if (result.contains("message")) {
                            val jsonModel = AppConstants.jsonResponse.fromJson(result, GeneralResultModel::class.java)
                            // The toast shows the server's message text whatever the value of
                            // response is.
                            Toast.makeText(requireActivity(), jsonModel.message.toString(), Toast.LENGTH_LONG)
                                .show()
                            // Only response 1 leaves the screen. popBackStack with flag 0 pops
                            // every entry above the one named "OrderDetailsFragment" and keeps
                            // that entry itself.
                            if (jsonModel.response!! == 1) {
                                getFragmentManager()?.popBackStack("OrderDetailsFragment", 0)
                            }
                        }
                    } catch (e: Exception) {
                        // Parse errors, and a null response that makes !! throw, end up here and
                        // are only logged, so the user sees no extra feedback.
                        Timber.i(e.localizedMessage)
                    }
                } else {
                    // A failed request shows the generic no-connection alert, and the screen stays
                    // open for another try.
                    Toast.makeText(requireActivity(), R.string.noConnectionAlert, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

}
