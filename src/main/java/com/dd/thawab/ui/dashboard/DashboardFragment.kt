/*
 * Shows a map of places for the chosen category and place type, lets the user select places by
 * tapping their markers, and loads the category's products into a horizontal list. onCreateView
 * builds the title and shows either the map or a partner card. onActivityCreated picks the marker
 * icons from placeTypeId, starts the asynchronous map and requests the products. When the map is
 * ready, setUpMap centers it on the stored coordinates; the first camera idle fetches places from
 * the server, and each later idle draws only the fetched places that now fall inside the visible
 * region. apiPlacesList holds places fetched but not yet drawn, viewedPlacesList those drawn on
 * the current map, and selectedPlacesList the user's picks, which is also published through
 * AppConstants.selectedPlacesList.
 */
package com.dd.thawab.ui.dashboard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.app.ProgressDialog

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.dd.thawab.R
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.appCore.ConnectionManager
import com.dd.thawab.appCore.Urls
import com.dd.thawab.appCore.showLoadingDialog
import com.dd.thawab.models.DashboardModel
import com.dd.thawab.models.GeneralResultModel
import com.dd.thawab.models.PlacesResult
import com.dd.thawab.models.products
import com.dd.thawab.ui.categories.CategoriesActivity
import com.dd.thawab.ui.webView.WebViewFragment
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.VisibleRegion
import com.google.android.libraries.places.api.Places
import com.google.gson.reflect.TypeToken

import org.jetbrains.anko.indeterminateProgressDialog

import timber.log.Timber

/**
 * The fragment is its own callback for map readiness, marker taps and camera idle; onMapReady
 * registers the last two on the map it receives.
 */
class DashboardFragment : Fragment(), OnMapReadyCallback,
    GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraIdleListener {

    lateinit var rootView: View
    lateinit var placesList: List<PlacesResult>
    lateinit var branchesList: List<PlacesResult>

    private var mMap: GoogleMap? = null
    var viewPort: VisibleRegion? = null
    private var fusedLocationProviderClient: FusedLocationProviderClient? = null
    /**
     * Set by the caller before the fragment is shown. When true and AppConstants.partnerModel is
     * set, onCreateView shows the partner card in place of the map. It is saved and restored with
     * the other caller-set fields.
     */
    var isFrmPartnerFragment = false

    var dashboardDataList = ArrayList<DashboardModel>()
    var productsList = ArrayList<products>()
    /**
     * Places the user has selected by tapping markers. setSelectedCountText assigns this same list
     * object to AppConstants.selectedPlacesList, so later changes here are seen there too.
     */
    var selectedPlacesList = ArrayList<PlacesResult>()
    /**
     * Places fetched from the server that have no marker on the current map yet. A fetch that
     * returns a non-empty list replaces it wholesale.
     */
    var apiPlacesList = ArrayList<PlacesResult>()
    /**
     * Places that already have a marker on the current map. onMapReady moves them back into
     * apiPlacesList so a new map draws them again.
     */
    var viewedPlacesList = ArrayList<PlacesResult>()
    var selectedArea = ""
    var categoryId = ""
    var placeTypeId = ""
    var expiationId = ""
    /**
     * Overwritten in onCreateView with AppConstants.googleMapZoomLevel before any use.
     */
    var zoomLevel: Float = 14F
    /**
     * Kept on the fragment, not the view, so only the first camera idle of this instance fetches
     * places; idles on a rebuilt map only redraw what was already fetched.
     */
    var isFirstLoad = true
    /**
     * Marker of the last tapped place; the one whose info window is hidden on the next tap, and
     * whose icon a type "4" pick resets.
     */
    var lastSelectedMarker: Marker? = null
    var orderTypeCheck = 0
    var placesPagesCount = 1
    /**
     * When set before the view is created, onViewCreated at once replaces this fragment with a
     * WebViewFragment that opens this URL.
     */
    var openUrlString: String? = null
    /**
     * Created in onCreateView and shared with DashboardRVAdapter, so the adapter can show and hide
     * the same dialog.
     */
    lateinit var progressLoader: ProgressDialog

    /**
     * Center sent to the server as latitude and longitude; setUpMap sets it from
     * AppConstants.selectedPlacesLat and selectedPlacesLong.
     */
    private var lastLocation: Location = Location("")
    private var mapNewCenterLocation: Location = Location("")
    private var mapCameraIdleLocation: Location = Location("")

    /**
     * Chosen from placeTypeId in onActivityCreated before the map starts loading; both are
     * force-unwrapped whenever a place marker is drawn or toggled.
     */
    var mapMarkerIconResource: Int? = null
    var mapMarkerSelectedIconResource: Int? = null

    companion object {
        private const val LOCATION_PERMISSION_REQUEST_CODE = 1
        const val REQUEST_CHECK_SETTINGS = 2
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The dialog is created here and hidden at once; fetchProductsThroughApi shows it while
        // products load.
        progressLoader = requireActivity().indeterminateProgressDialog(
            message = requireActivity().getString(R.string.loading)
        )
        showLoadingDialog(false, progressLoader)
        zoomLevel = AppConstants.googleMapZoomLevel

        rootView = inflater.inflate(R.layout.fragment_dashboard, container, false)
        // An empty value means no category color. Any other value must be a string
        // Color.parseColor accepts, such as "#RRGGBB", or parsing throws.
        if(AppConstants.selectedCatColor != ""){
            rootView.findViewById<TextView>(R.id.title).setTextColor(
                Color.parseColor(AppConstants.selectedCatColor)
            )
        }

        // The title joins two string resources around the selected category name, with a space on
        // each side of the name.
        rootView.findViewById<TextView>(R.id.title).text =
            getString(R.string.selectLocationOf) + " " +
                    AppConstants.selectedCatName + " " + getString(R.string.andChooseQuantity)

        // In partner mode the map layout is made INVISIBLE rather than removed, so the map
        // fragment is still found and started in onActivityCreated; the title is replaced with the
        // selected-partner text.
        if(isFrmPartnerFragment && AppConstants.partnerModel != null){
            rootView.findViewById<RelativeLayout>(R.id.mapLayout).visibility = View.INVISIBLE
            rootView.findViewById<RelativeLayout>(R.id.partnerLayout).visibility = View.VISIBLE
            rootView.findViewById<TextView>(R.id.title).text = getString(R.string.selectedPartner)
            rootView.findViewById<TextView>(R.id.partnerName).text = AppConstants.partnerModel!!.name
            rootView.findViewById<TextView>(R.id.partnerDescription).text = AppConstants.partnerModel!!.description
            context?.let { Glide.with(it).load(AppConstants.partnerModel!!.image).into(rootView.findViewById<ImageView>(R.id.partnerImage)) }
        }else{
            rootView.findViewById<RelativeLayout>(R.id.mapLayout).visibility = View.VISIBLE
            rootView.findViewById<RelativeLayout>(R.id.partnerLayout).visibility = View.INVISIBLE
        }

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Cleared after use so that, when Back returns here and the view is created again, the web
        // view is not opened a second time.
        if(openUrlString != null){
            loadWebView()
            openUrlString = null
        }
    }

    /**
     * The fields the caller set are saved for the fragment the system restores.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let {
            categoryId = it.getString("categoryId") ?: categoryId
            placeTypeId = it.getString("placeTypeId") ?: placeTypeId
            expiationId = it.getString("expiationId") ?: expiationId
            // A missing key yields false, so a restored fragment without this entry falls back to
            // map mode.
            isFrmPartnerFragment = it.getBoolean("isFrmPartnerFragment")
        }
    }

    /**
     * Keys must match those read in onCreate; only these four caller-set fields survive
     * recreation, and the place lists do not.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("categoryId", categoryId)
        outState.putString("placeTypeId", placeTypeId)
        outState.putString("expiationId", expiationId)
        outState.putBoolean("isFrmPartnerFragment", isFrmPartnerFragment)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Runs after onCreateView, so requireView() is safe here; the view-dependent setup happens in
     * this method rather than onCreate.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (activity != null) {

            // placeTypeId picks marker icons and the label of placesBtn. For example, "2" shows
            // layout1 with distribution-point pins and label, while "3" and "4" change only the
            // icons and leave layout1 and the button as the layout defines them.
            when (placeTypeId) {
                "1" -> {
                    requireView().findViewById<LinearLayout>(R.id.layout1).visibility =
                        View.VISIBLE
                    mapMarkerIconResource = R.drawable.ic_map_pin_red
                    mapMarkerSelectedIconResource = R.drawable.ic_map_pin_green
                    requireView().findViewById<Button>(R.id.placesBtn).text =
                        getString(R.string.mosques)
                }
                "2" -> {
                    requireView().findViewById<LinearLayout>(R.id.layout1).visibility =
                        View.VISIBLE
                    mapMarkerIconResource = R.drawable.ic_distribute_map_pin_red
                    mapMarkerSelectedIconResource = R.drawable.ic_distribute_map_pin_green
                    requireView().findViewById<Button>(R.id.placesBtn).text =
                        getString(R.string.Distributionـpoints)
                }
                "3" -> {
                    mapMarkerIconResource = R.drawable.ic_restaurant_map_pin_red
                    mapMarkerSelectedIconResource = R.drawable.ic_restaurant_map_pin_green
                }
                "4" -> {
                    mapMarkerIconResource = R.drawable.ic_restaurant_map_pin_red
                    mapMarkerSelectedIconResource = R.drawable.ic_restaurant_map_pin_green
                }
                else -> {
                    mapMarkerIconResource = R.drawable.ic_map_pin_red
                    mapMarkerSelectedIconResource = R.drawable.ic_map_pin_green
                    requireView().findViewById<Button>(R.id.placesBtn).text =
                        getString(R.string.mosques)
                }
            }

            // Runs after the icons are chosen, since the map callbacks draw markers with them.
            initializeMapFragment()

            // For app language "2" the backward and forward arrow images are swapped.
            if (AppConstants.appLang.toString() == "2") {
                requireView().findViewById<ImageView>(R.id.backward)
                    ?.setImageResource(R.drawable.forward)
                requireView().findViewById<ImageView>(R.id.forward)
                    ?.setImageResource(R.drawable.backward)
            }
        }

        // Hides the hint on a fresh fragment, where nothing is selected, or shows the kept count
        // when the view is rebuilt.
        setSelectedCountText()
        fetchProductsThroughApi()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Handles only the location-settings dialog result, and only on API levels below 23. On
        // success the categories screen is restarted with this category.
        if (requestCode == REQUEST_CHECK_SETTINGS && Build.VERSION.SDK_INT < 23) {

            if (resultCode == Activity.RESULT_OK) {
                reloadDashboardFragment()
                activity?.finish()
            }
        }
    }

    /**
     * Builds a new adapter over the current productsList on each call; it is called after a
     * successful product fetch.
     */
    fun initDashboardRecyclerView() {
        val dashboard_RV = requireView().findViewById<RecyclerView>(R.id.dashboard_RV)
        dashboard_RV.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        dashboard_RV.adapter = DashboardRVAdapter(productsList, dashboard_RV.context, expiationId, placeTypeId, progressLoader)
    }

    /**
     * Publishes the selection through AppConstants and shows the count, for example "<hint> : 3"
     * for three picks, or hides the hint when nothing is selected.
     */
    fun setSelectedCountText() {
        AppConstants.selectedPlacesList = selectedPlacesList
        if (selectedPlacesList.size > 0) {
            requireView().findViewById<TextView>(R.id.placesHintText).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.placesHintText).text =
                getString(R.string.placesHintText) + " : " + selectedPlacesList.size.toString()
        } else {
            requireView().findViewById<TextView>(R.id.placesHintText).visibility = View.GONE
        }
    }

    /**
     * Replaces the activity's main container and adds the transaction to the back stack, so Back
     * returns to this fragment with a new view.
     */
    fun loadWebView() {
        val fragment = WebViewFragment.newInstance()
        openUrlString?.let {
            fragment.openUrlString = it
        }
        activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.main_activity_container, fragment)
            ?.addToBackStack(R.string.checkOut.toString())?.commit()
    }

    /**
     * The layout must hold a SupportMapFragment with id map among this fragment's children, or the
     * cast throws. Places is initialized only once per process.
     */
    fun initializeMapFragment() {
        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        if (!Places.isInitialized()) {
            Places.initialize(activity!!, AppConstants.googleServerKey.toString())
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {

        mMap = googleMap
        // A rebuilt view (e.g. Back from the recipients form) has a new map without the markers
        // drawn on the old one, so the places drawn there are drawn again.
        apiPlacesList.addAll(viewedPlacesList)
        viewedPlacesList.clear()
        // Adds the user pin and animates the camera; when the animation ends, onCameraIdle runs
        // and either fetches places or redraws them.
        setUpMap()

        mMap?.uiSettings?.isZoomControlsEnabled = true
        mMap?.uiSettings?.isMapToolbarEnabled = true
        mMap?.uiSettings?.isZoomGesturesEnabled = true

        mMap?.setOnMarkerClickListener(this)
        mMap?.setOnCameraIdleListener(this)
        // Tapping an info window only closes it.
        mMap?.setOnInfoWindowClickListener { marker -> marker.hideInfoWindow() }

        try {
            // Customise the styling of the base map using a JSON object defined
            // in a raw resource file.
            val success = googleMap.setMapStyle(
                MapStyleOptions.loadRawResourceStyle(context, R.raw.style_map)
            )

            if (!success) {
                Log.e("map style", "Style parsing failed.")
            }
        } catch (e: Resources.NotFoundException) {
            Log.e("map style", "Can't find style. Error: ", e)
        }

    }

    /**
     * Toggles selection for markers tagged with a PlacesResult. Untagged markers, such as the user
     * pin, skip this and only show their info window, and are not kept as the last selected marker
     * that a type "4" pick resets. Returning true stops the map's default click handling, so the
     * camera does not move on a tap.
     */
    override fun onMarkerClick(marker: Marker): Boolean {

        // Any tagged marker is assumed to carry a PlacesResult, since placeMarkerOnMap tags place
        // markers with their row and the user pin with null.
        if(marker.tag !=null){
            val result = marker.tag as PlacesResult
            if (selectedPlacesList.contains(result)) {
                selectedPlacesList.remove(result)
                marker.setIcon(BitmapDescriptorFactory.fromResource(mapMarkerIconResource!!))
            } else {
                // Type "4" allows one selected place. Example: A is selected and B is tapped, so
                // the list is cleared, A's marker (lastSelectedMarker) gets the plain icon, and
                // only B is added.
                if(placeTypeId == "4" && selectedPlacesList.size > 0) {
                    selectedPlacesList.clear()
                    lastSelectedMarker?.setIcon(BitmapDescriptorFactory.fromResource(mapMarkerIconResource!!))
                }
                selectedPlacesList.add(result)
                marker.setIcon(BitmapDescriptorFactory.fromResource(mapMarkerSelectedIconResource!!))
            }

            setSelectedCountText()
            lastSelectedMarker?.hideInfoWindow()
            // A second tap on the same marker deselects it, hides its info window and clears
            // lastSelectedMarker without showing the window again.
            if (lastSelectedMarker == marker) {
                // Reset the selected marker
                lastSelectedMarker = null
                return true
            }
        }
        marker.showInfoWindow()
        if (marker.tag != null) lastSelectedMarker = marker

        return true
    }

    /**
     * Only logs the reason; no map state changes here.
     */
    override fun onCameraMoveStarted(reason: Int) {
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            Timber.i("The user gestured on the map.")
        } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
            Timber.i("The user tapped something on the map.")
        } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) {
            Timber.i("The app moved the camera.")
        }
    }

    override fun onCameraIdle() {

        // The visible region is read on every idle before drawing, so renderBrancheResponse tests
        // places against the area now shown.
        viewPort = mMap!!.projection.visibleRegion
        if (isFirstLoad) {
            isFirstLoad = false
            // The first idle follows the opening camera animation, so the fetch uses the centered
            // position, with the page token cleared.
            AppConstants.googleMapPageToken = null
            checkLocationCountry()
        } else {
            checkAddMarkerToVisibleMapArea()
        }
    }

    /**
     * Places already drawn are dropped from apiPlacesList, so it only holds places not yet drawn.
     * Each place is drawn at most once per map, because renderBrancheResponse records it in
     * viewedPlacesList.
     */
    fun checkAddMarkerToVisibleMapArea() {
        apiPlacesList.removeAll(viewedPlacesList)
        for (result in apiPlacesList) {
            if (!viewedPlacesList.contains(result)) {
                renderBrancheResponse(result)
            }
        }
    }

    /**
     * Returns true when the camera center is farther than AppConstants.googlePlaceRadius meters
     * from the last recorded idle point and not on lastLocation, then records the new center in
     * both. Example: radius 1000 and a move of 1500 meters gives true.
     */
    private fun checkMapCenterLocationChanged(): Boolean {
        val locLatLng = LatLng(lastLocation.latitude, lastLocation.longitude)
        val mapCenterLocation = mMap?.cameraPosition?.target
        mapNewCenterLocation.latitude = mapCenterLocation!!.latitude
        mapNewCenterLocation.longitude = mapCenterLocation.longitude
        val mapMoveDistance = if (mapCameraIdleLocation != null) {
            mapCameraIdleLocation.distanceTo(mapNewCenterLocation)
        } else {
            lastLocation.distanceTo(mapNewCenterLocation)
        }
        if (mapMoveDistance > AppConstants.googlePlaceRadius!!.toFloat() && mapCenterLocation != locLatLng) {
            mapCameraIdleLocation.latitude = mapCenterLocation.latitude
            mapCameraIdleLocation.longitude = mapCenterLocation.longitude
            lastLocation.latitude = mapCenterLocation.latitude
            lastLocation.longitude = mapCenterLocation.longitude
            return true
        }
        return false
    }

    /**
     * Replaces lastLocation with a fresh Location so both the user pin and the later places query
     * use the stored coordinates; both must be non-null.
     */
    fun setUpMap() {

        mMap?.mapType = GoogleMap.MAP_TYPE_NORMAL

        lastLocation = Location("")
        lastLocation.latitude = AppConstants.selectedPlacesLat!!
        lastLocation.longitude = AppConstants.selectedPlacesLong!!
        val locLatLng = LatLng(lastLocation.latitude, lastLocation.longitude)
        placeMarkerOnMap(locLatLng, R.drawable.ic_user_pin)
        mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(locLatLng, zoomLevel))

    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // An empty result array means the request was cancelled; only a grant of the first
            // permission sets up the map again.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setUpMap()
            }
        }
    }

    /**
     * The user pin passes no row, so its title and snippet are empty and its tag is null, which
     * onMarkerClick uses to tell it apart from places. The snippet prefers the address, then the
     * vicinity.
     */
    private fun placeMarkerOnMap(location: LatLng, markerIconResource: Int, row: PlacesResult? = null) {

        val markerOptions = MarkerOptions()
        markerOptions.position(location)
        markerOptions.icon(BitmapDescriptorFactory.fromResource(markerIconResource))
        markerOptions.title(row?.placeName?.toString() ?: "")
        markerOptions.snippet(row?.address?.toString() ?: (row?.vicinity?.toString() ?: ""))
        val marker = mMap?.addMarker(markerOptions)
        marker?.tag = row
        // A place still selected when it is drawn again on a rebuilt map keeps the selected icon,
        // and is the marker that a type "4" pick resets.
        if (row != null && selectedPlacesList.contains(row)) {
            marker?.setIcon(BitmapDescriptorFactory.fromResource(mapMarkerSelectedIconResource!!))
            lastSelectedMarker = marker
        }

    }

    private fun prepareBranchesList(branchesList: ArrayList<PlacesResult>) {
        for (i in 0 until branchesList.size) {
            if (apiPlacesList.contains(branchesList[i])) {
                branchesList.removeAt(i)
            } else {
                apiPlacesList.add(branchesList[i])
                renderBrancheResponse(branchesList[i])
            }
        }
    }

    /**
     * Draws every row whatever the visible region is, and does not record it in viewedPlacesList.
     */
    private fun renderBranchesResponse(branchesList: Array<PlacesResult>) {

        for (brancheRow in branchesList) {
            val locLatLng = LatLng(
                brancheRow.lat?.toDouble()!!,
                brancheRow.lng?.toDouble()!!
            )
            placeMarkerOnMap(locLatLng, mapMarkerIconResource!!, brancheRow)
        }

    }

    /**
     * Places outside the visible region are skipped and stay in apiPlacesList until a later camera
     * idle shows them. A null or non-numeric lat or lng makes the conversion throw.
     */
    private fun renderBrancheResponse(brancheRow: PlacesResult) {

        if (viewPort != null) {
            val bounds = viewPort!!.latLngBounds
            if (bounds.contains(
                    LatLng(
                        brancheRow.lat?.toDouble()!!,
                        brancheRow.lng?.toDouble()!!
                    )
                )
            ) {

                viewedPlacesList.add(brancheRow)
                // render markers
                val locLatLng = LatLng(
                    brancheRow.lat?.toDouble()!!,
                    brancheRow.lng?.toDouble()!!
                )
                placeMarkerOnMap(locLatLng, mapMarkerIconResource!!, brancheRow)
            }
        }

    }

    /**
     * Asks the system whether high-accuracy updates every 1000 ms, at most every 500 ms, are
     * allowed. If a fix is possible, the system dialog is shown and its result arrives in
     * onActivityResult with REQUEST_CHECK_SETTINGS.
     */
    private fun displayLocationSettingsRequest(context: Context) {

        val googleApiClient = GoogleApiClient.Builder(context)
            .addApi(LocationServices.API).build()
        googleApiClient.connect()

        val locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        locationRequest.interval = 1000
        locationRequest.fastestInterval = 500

        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        builder.setAlwaysShow(true)

        val result =
            LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())
        result.setResultCallback { result ->
            val status = result.status
            when (status.statusCode) {
                LocationSettingsStatusCodes.SUCCESS -> Log.i("", "All location settings are satisfied.")
                LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {

                    Log.i(
                        "",
                        "Location settings are not satisfied. Show the user a dialog to upgrade location settings "
                    )

                    try {
                        // Show the dialog by calling startResolutionForResult(), and check the result
                        // in onActivityResult().

                        status.startResolutionForResult(activity!!, REQUEST_CHECK_SETTINGS)

                    } catch (e: IntentSender.SendIntentException) {
                        Log.i("", "PendingIntent unable to execute request.")
                    }
                }
                LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> Log.i(
                    "",
                    "Location settings are inadequate, and cannot be fixed here. Dialog not created."
                )
            }
        }
    }

    /**
     * Place type "3" never fetches places, so its map shows only the user pin.
     */
    fun checkLocationCountry() {
        try {
            if (placeTypeId != "3") {
                fetchBranchPlacesDataThroughApi()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Requests places around lastLocation for the current place type and area; the result feeds
     * apiPlacesList, from which markers are drawn for the visible region.
     */
    private fun fetchBranchPlacesDataThroughApi() {

        val params = HashMap<String, String>()
        params.put(getString(R.string.langIdParamKey), AppConstants.appLang.toString())
        params.put(getString(R.string.deviceIdParamKey), AppConstants.deviceId.toString())
        params.put(getString(R.string.PhoneParamKey), AppConstants.userMobil.toString())
        params.put(
            getString(R.string.confirmationCodeKey),
            AppConstants.confirmationCode.toString()
        )
        params.put("latitude", lastLocation.latitude.toString())
        params.put("longitude", lastLocation.longitude.toString())
        params.put("placeType", placeTypeId)
        params.put("page", "0")
        params.put("areaId", AppConstants.selectedArea!!)
        params.put("agent", "Android - " + AppConstants.deviceModel + " - 3.4")

        val connectionManagerObj = ConnectionManager()
        connectionManagerObj.PostMethodToConnectApi(
            Urls.getPlacesAPI, params
        ) { apiResult ->

            activity?.runOnUiThread {
                val dataStr = apiResult.response.toString()
                if (apiResult.responseStatus) {
                    try {
                        // A body containing "message" is read as an error object; any other body
                        // is read as a JSON array of places. The error is shown only when no
                        // places were fetched before.
                        if (dataStr.contains("message")) {
                            val dataObj = AppConstants.jsonResponse.fromJson(
                                dataStr,
                                GeneralResultModel::class.java
                            )
                            val connectionError = dataObj.message.toString()
                            if(apiPlacesList.size == 0){
                                Toast.makeText(requireActivity(), connectionError, Toast.LENGTH_LONG)
                                    .show()
                            }
                        } else {
                            val placesListType =
                                object : TypeToken<ArrayList<PlacesResult>>() {}.type
                            val placesListObj: ArrayList<PlacesResult> =
                                AppConstants.jsonResponse.fromJson(
                                    dataStr,
                                    placesListType
                                )
                            if (placesListObj.size > 0) {
                                // The fetched list replaces apiPlacesList;
                                // checkAddMarkerToVisibleMapArea then removes places already drawn
                                // and draws those inside the view.
                                apiPlacesList = placesListObj
                                checkAddMarkerToVisibleMapArea()
                            }
                        }
                    } catch (e: Exception) {
                        Timber.i(e.localizedMessage)
                    }
                } else {
                    Toast.makeText(requireActivity(), R.string.noConnectionAlert, Toast.LENGTH_LONG)
                        .show()
                }
            }
        }
    }

    /**
     * Requests the category's products for the selected area and country; the loading dialog is
     * shown here and hidden in the callback, whatever the outcome.
     */
    private fun fetchProductsThroughApi() {

        showLoadingDialog(true, progressLoader)
        val params = HashMap<String, String>()
        params.put(getString(R.string.userIdParamKey), AppConstants.userId.toString())
        params.put(getString(R.string.PhoneParamKey), AppConstants.userMobil.toString())
        params.put(
            getString(R.string.confirmationCodeKey),
            AppConstants.confirmationCode.toString()
        )
        params.put(getString(R.string.countryIdParamKey), AppConstants.countryId.toString())
        params.put(getString(R.string.langIdParamKey), AppConstants.appLang.toString())
        params.put(getString(R.string.deviceIdParamKey), AppConstants.deviceId.toString())

        params.put("categoryId", categoryId)
        params.put("page", "1")
        params.put("agent", "Android - " + AppConstants.deviceModel + " - 3.4")
        params.put("areaId", AppConstants.selectedArea!!)

        val connectionManagerObj = ConnectionManager()
        connectionManagerObj.PostMethodToConnectApi(Urls.getProductsAPI, params) { apiResult ->

            activity?.runOnUiThread {
                showLoadingDialog(false, progressLoader)
                val dataStr = apiResult.response.toString()
                if (apiResult.responseStatus) {
                    try {

                        // The same rule as the places fetch: a body containing "message" is an
                        // error object, otherwise a JSON array of products.
                        if (dataStr.contains("message")) {
                            val dataObj = AppConstants.jsonResponse.fromJson(
                                dataStr,
                                GeneralResultModel::class.java
                            )
                            val connectionError = dataObj.message.toString()
                            Toast.makeText(requireActivity(), connectionError, Toast.LENGTH_LONG)
                                .show()
                        } else {
                            val productsListType =
                                object : TypeToken<List<products>>() {}.type
                            val productsListObj: List<products> =
                                AppConstants.jsonResponse.fromJson(dataStr, productsListType)
                            // An empty list leaves the recycler view without an adapter and shows
                            // the no-data message.
                            if (productsListObj.size > 0) {
                                productsList = productsListObj as ArrayList<products>
                                initDashboardRecyclerView()
                            } else {
                                Toast.makeText(
                                    requireActivity(),
                                    R.string.noDataAlert,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    } catch (e: Exception) {
                        Timber.i(e.localizedMessage)
                    }
                } else {
                    Toast.makeText(requireActivity(), R.string.noConnectionAlert, Toast.LENGTH_LONG)
                        .show()
                }
            }
        }
    }

    /**
     * Starts CategoriesActivity with "content" set to "Dashboard" and the current categoryId, then
     * finishes the hosting activity, so the dashboard opens again for the same category.
     */
    fun reloadDashboardFragment() {
        val intent = Intent(context, CategoriesActivity::class.java)
        intent.putExtra("content", "Dashboard")
        intent.putExtra("categoryId", categoryId)
        startActivity(intent)
        activity?.finish()
    }

}
