/*
 * Collects a contact form's title, name, email, mobile and comment and posts them, with device and
 * session values from AppConstants, to the contact-us endpoint. Each tap on the send button builds
 * and shows a loading dialog and then posts. The reply handler runs on the UI thread and closes
 * the dialog. It parses a reply that mentions a message and shows that message as a toast. It
 * clears the form only when the reply's response field equals 1. A failed request shows a
 * no-connection toast and keeps the typed text.
 */
package com.dd.thawab.ui.profile

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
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

class ContactUsFragment : Fragment() {

    /**
     * Assigned in fetchContactUsApi before it is read; because it is lateinit, reading it before
     * the first send would throw.
     */
    lateinit var progressLoader : ProgressDialog

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view: View = inflater.inflate(R.layout.fragment_contact_us, container, false)

        view.findViewById<Button>(R.id.sendBtn).setOnClickListener {

            fetchContactUsApi(view)
        }

        return view
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // The cast throws if the host activity is not an AppCompatActivity; the title is set again
        // each time the view is created.
        val supportActionBar = (activity as AppCompatActivity).supportActionBar
        supportActionBar?.title = getString(R.string.contact_us)

    }

    private fun fetchContactUsApi(view:View){

        progressLoader = requireActivity().indeterminateProgressDialog(requireActivity().getString(R.string.loading))

        showLoadingDialog(true,progressLoader)

        // Values are read from the fields when the button is tapped. The keys for phone,
        // confirmation code, language and device id come from string resources rather than
        // literals.
        val userInfoJson:HashMap<String,String?> = HashMap()
        userInfoJson["email"] = view.findViewById<EditText>(R.id.email).text.toString()
        userInfoJson["name"] =  view.findViewById<EditText>(R.id.name).text.toString()
        userInfoJson["userPhone"] =  view.findViewById<EditText>(R.id.mobile).text.toString()
        userInfoJson["comment"] = view.findViewById<EditText>(R.id.comment).text.toString()
        userInfoJson["title"] = view.findViewById<EditText>(R.id.title).text.toString()
        userInfoJson["agent"] = "Android - ${AppConstants.deviceModel} - 3.4"
        userInfoJson[getString(R.string.PhoneParamKey)] = AppConstants.userMobil.toString()
        userInfoJson[getString(R.string.confirmationCodeKey)] = AppConstants.confirmationCode.toString()
        // appLang must be set before a send, or the !! throws here, before any request is made.
        userInfoJson[getString(R.string.langIdParamKey)] =  AppConstants.appLang!!
        userInfoJson[getString(R.string.deviceIdParamKey)] =  AppConstants.deviceId.toString()



        ConnectionManager().PostMethodToConnectApi(Urls.getContactUsAPI,userInfoJson){connectionResult: requestCompletionHandler ->


            activity?.runOnUiThread {

                showLoadingDialog(false,progressLoader)

                // A null response still becomes the text "null", which contains no "message", so
                // the form is left as it is.
                val resultString = connectionResult.response.toString()

                if(connectionResult.responseStatus){

                    try {

                        // Only a reply whose text includes "message" is parsed; any other
                        // successful reply gives no toast and changes nothing.
                        if (resultString.contains("message")) {

                            val modalJson = AppConstants.jsonResponse.fromJson(
                                resultString, GeneralResultModel::class.java
                            )

                            val toastMsg = Toast.makeText(requireActivity(), modalJson.message.toString(), Toast.LENGTH_LONG)
                            toastMsg.show()

                            // A missing response field throws here, which the catch below logs,
                            // so the fields are left untouched.
                            val msg = modalJson.response!!

                            // Example: response 1 shows the message and empties all five fields,
                            // while response 0 shows the message and keeps the text.
                            if (msg == 1) {

                                view.findViewById<EditText>(R.id.email).setText("")
                                view.findViewById<EditText>(R.id.name).setText("")
                                view.findViewById<EditText>(R.id.mobile).setText("")
                                view.findViewById<EditText>(R.id.comment).setText("")
                                view.findViewById<EditText>(R.id.title).setText("")
                            }

                        }

                    }catch (e:Exception){
                        Timber.i(e.localizedMessage)
                    }

                }else{

                    // A false responseStatus gets the same no-connection toast whatever the cause,
                    // and the fields keep their text.
                    val toastMsg = Toast.makeText(requireActivity(), R.string.noConnectionAlert,
                        Toast.LENGTH_LONG)
                    toastMsg.show()
                }
            }
        }
    }
}
