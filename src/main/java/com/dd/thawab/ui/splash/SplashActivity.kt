/*
 * Shows the splash screen and asks the server for the app's site settings, copying each setting
 * that is present into AppConstants. It then opens the main screen or the configuration screen,
 * depending on AppConstants.isAppSet. onCreate sets up the shared constants before the request,
 * because the request body reads language, device id, token, phone and confirmation code from
 * AppConstants. When a splash video comes back, leaving waits for the video to end or fail.
 * Otherwise the app leaves at once. Every exit goes through setNavigationDestination, which does
 * nothing once the activity is finishing, so only the first caller opens a screen.
 */
package com.dd.thawab.ui.splash

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.media.MediaPlayer.OnCompletionListener
import android.media.MediaPlayer.OnInfoListener
import android.media.MediaPlayer.OnPreparedListener
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import android.widget.VideoView
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import com.dd.thawab.R
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.appCore.AppCoreController
import com.dd.thawab.appCore.ConnectionManager
import com.dd.thawab.appCore.Urls
import com.dd.thawab.appCore.requestCompletionHandler
import com.dd.thawab.localization.LocaleManagerMew
import com.dd.thawab.models.GeneralResultModel
import com.dd.thawab.models.SettingModel
import com.dd.thawab.ui.appConfig.AppConfigActivity
import com.dd.thawab.ui.main.MainActivity
import timber.log.Timber

class SplashActivity : AppCompatActivity()  {

    private lateinit var viewModel: AppCoreController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        viewModel = AppCoreController(this)
        // Runs before the request and the language check below, both of which read values from
        // AppConstants.
        viewModel.setApplicationConstants()

        fetchSettingDataThroughApi()

        // Language id "2" gets the Arabic label; any other value, null included, gets the English
        // one.
        if (AppConstants.appLang == "2") {
            findViewById<Button>(R.id.btnSkip).text = "تخطي"
        } else {
            findViewById<Button>(R.id.btnSkip).text = "Skip"
        }


        // An invisible view takes no further touches, and the isFinishing check in
        // setNavigationDestination also blocks a second start.
        findViewById<Button>(R.id.btnSkip).setOnClickListener {
            val btn = findViewById<Button>(R.id.btnSkip)
            btn.visibility = View.INVISIBLE
            setNavigationDestination()
        }

    }

    override fun attachBaseContext(base: Context) {
        // The context returned by LocaleManagerMew.setLocale becomes this activity's base context,
        // so resource lookups go through it.
        super.attachBaseContext(LocaleManagerMew.setLocale(base))
    }

    /**
     * Playback is stopped and suspended before leaving, so the video does not keep running while
     * the next screen opens. Once the activity is finishing (Skip was tapped, or the splash already
     * moved on), a later settings reply or video end opens nothing more.
     */
    fun setNavigationDestination() {
        if (isFinishing) return
        findViewById<VideoView>(R.id.splashVedioView).stopPlayback()
        findViewById<VideoView>(R.id.splashVedioView).suspend()

        // Both branches finish the splash after starting the next screen, so Back does not return
        // to it.
        val appSet = AppConstants.isAppSet
        if (appSet) {

            val intent = Intent(this@SplashActivity, MainActivity::class.java)
            this@SplashActivity.startActivity(intent)
            this@SplashActivity.finish()

        } else if (!appSet) {

            val intent = Intent(this@SplashActivity, AppConfigActivity::class.java)
            startActivity(intent)
            this@SplashActivity.finish()

        }
    }

    private fun fetchSettingDataThroughApi(){

        // Every value is sent as a string; toString() turns a null constant into the text "null"
        // instead of leaving the key out.
        val userInfoJson:HashMap<String,String?> = hashMapOf()

        userInfoJson[getString(R.string.langIdParamKey)] =  AppConstants.appLang.toString()
        userInfoJson[getString(R.string.deviceIdParamKey)] =  AppConstants.deviceId.toString()
        userInfoJson["appVersion"] = "3.4"
        userInfoJson["agent"] = "Android"
        userInfoJson["pnToken"] = AppConstants.PNToken.toString()
        userInfoJson[getString(R.string.PhoneParamKey)] = AppConstants.userMobil.toString()
        userInfoJson[getString(R.string.confirmationCodeKey)] = AppConstants.confirmationCode.toString()

        ConnectionManager().PostMethodToConnectApi(Urls.getSiteSettingsAPI,userInfoJson){connectionResult: requestCompletionHandler ->

            runOnUiThread {

                // A null response becomes "null", which has no "message" and so goes on to
                // SettingModel parsing.
                val resultString = connectionResult.response.toString()

                if(connectionResult.responseStatus){

                    try {

                        // A reply containing "message" is only shown as a toast and starts no
                        // navigation, so the splash stays until Skip is tapped.
                        if (resultString.contains("message")) {

                            val generalResponse = AppConstants.jsonResponse.fromJson(resultString, GeneralResultModel::class.java)
                            val toastMsg = Toast.makeText(this, generalResponse.message.toString(),
                                Toast.LENGTH_LONG)
                            toastMsg.show()

                        }else{

                            val dataJson = AppConstants.jsonResponse.fromJson(resultString,
                                SettingModel::class.java)

                            // Each setting replaces its AppConstants value only when present, so a
                            // missing field keeps the value already held. If a toLong() or
                            // toFloat() conversion throws, the catch below navigates, and the
                            // settings after it are not applied.
                            if(dataJson.min_mousque_bottles != null){
                                AppConstants.minOrderQuantity = dataJson.min_mousque_bottles!!.toLong()
                            }

                            if(dataJson.vatPercent != null){
                                AppConstants.vatPercent = dataJson.vatPercent
                            }
                            if(dataJson.vatMessage != null){
                                AppConstants.vatMessage = dataJson.vatMessage
                            }
                            if(dataJson.deliveryCost != null){
                                AppConstants.deliveryCost = dataJson.deliveryCost
                            }

                            if(dataJson.googleapi_key != null){
                                AppConstants.googleServerKey = dataJson.googleapi_key
                            }

                            if(dataJson.locatorMaxDistance != null){
                                AppConstants.googlePlaceRadius = dataJson.locatorMaxDistance
                            }

                            if(dataJson.youtube != null){
                                AppConstants.appYoutube = dataJson.youtube
                            }

                            if(dataJson.twitter != null){
                                AppConstants.appTwitter = dataJson.twitter
                            }
                            if(dataJson.instagram != null){
                                AppConstants.appInstagram = dataJson.instagram
                            }
                            if(dataJson.snapchat != null){
                                AppConstants.appSnapchat = dataJson.snapchat
                            }

                            if(dataJson.taxNumber != null){
                                AppConstants.taxNumber = dataJson.taxNumber
                            }

                            if(dataJson.activatePickup != null){
                                AppConstants.activatePickup = dataJson.activatePickup
                            }

                            if(dataJson.activateMadinahMap != null){
                                AppConstants.activateMadinahMap = dataJson.activateMadinahMap
                            }

                            if(dataJson.activateMakkaMap != null){
                                AppConstants.activateMakkaMap = dataJson.activateMakkaMap
                            }

                            if(dataJson.whatsApp != null){
                                AppConstants.whatsappNumber = dataJson.whatsApp
                            }

                            if(dataJson.googleMapZoomLevel != null){
                                AppConstants.googleMapZoomLevel = dataJson.googleMapZoomLevel!!.toFloat()
                            }

                            // A null or empty splashVideo navigates at once; otherwise navigation
                            // waits for the completion or error listener below.
                            if (dataJson.splashVideo != null && dataJson.splashVideo != ""){

                                val uri: Uri = Uri.parse(dataJson.splashVideo)
                                findViewById<VideoView>(R.id.splashVedioView).setVideoURI(uri)
                                findViewById<VideoView>(R.id.splashVedioView).start();
                                findViewById<VideoView>(R.id.splashVedioView).visibility = View.VISIBLE

                                findViewById<VideoView>(R.id.splashVedioView).setOnPreparedListener(OnPreparedListener { mp ->
                                    // Hide the placeholder image once the first video frame is rendered
                                    mp.setOnInfoListener(OnInfoListener { mp, what, extra ->
                                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                            val imageView = findViewById<ImageView>(R.id.placeholder)
                                            imageView.visibility = View.INVISIBLE
                                            // Returning true marks this info event as handled;
                                            // every other event returns false.
                                            return@OnInfoListener true
                                        }
                                        false
                                    })

                                })

                                // Runs after a full play of the video; if Skip has already
                                // finished the activity, the call does nothing.
                                findViewById<VideoView>(R.id.splashVedioView).setOnCompletionListener(OnCompletionListener {

                                    setNavigationDestination()

                                })

                                // If the video cannot play, the app still moves on instead of
                                // staying on the splash. The error counts as handled, so no error
                                // dialog is shown and the completion listener is not called too.
                                findViewById<VideoView>(R.id.splashVedioView).setOnErrorListener { mp, what, extra ->
                                    setNavigationDestination()
                                    true
                                }

                            }
                            else{
                                setNavigationDestination()
                            }

                        }

                    }catch (e:Exception){
                        // Any parse or conversion error is logged, and the app still leaves the
                        // splash instead of staying on it.
                        Timber.i(e.localizedMessage)
                        setNavigationDestination()
                    }

                }else{

                    // A failed request is reported, and the app still moves on using the values
                    // AppConstants already holds.
                    val toastMsg = Toast.makeText(this, R.string.noConnectionAlert, Toast.LENGTH_LONG)
                    toastMsg.show()

                    setNavigationDestination()
                }
            }
        }
    }

}
