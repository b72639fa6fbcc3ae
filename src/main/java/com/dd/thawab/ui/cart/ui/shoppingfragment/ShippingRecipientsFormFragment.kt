/*
 * Collects recipient details for a gift order and sends them to the cart, either as one form row
 * per selected place or as a single row for the shared partner object in AppConstants. The inner
 * adapter attaches text watchers that write straight into the PlacesResult items or the partner
 * model, so the data already sits in those objects when a button is pressed. Send checks phone
 * numbers with libphonenumber and passes the built maps to addToCartThroughApi. Skip blanks the
 * fields and sends them without checks. A country list, fetched when the view is created, fills a
 * dialog that sets a row's country key button.
 */
package com.dd.thawab.ui.cart.ui.shoppingfragment

import android.app.Dialog
import android.app.ProgressDialog
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dd.thawab.R
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.appCore.ConnectionManager
import com.dd.thawab.appCore.Urls
import com.dd.thawab.appCore.addToCartThroughApi
import com.dd.thawab.appCore.requestCompletionHandler
import com.dd.thawab.appCore.showLoadingDialog
import com.dd.thawab.models.CountryModel
import com.dd.thawab.models.GeneralResultModel
import com.dd.thawab.models.PartnerModel
import com.dd.thawab.models.PlacesResult
import com.dd.thawab.models.products
import com.dd.thawab.ui.categories.CategoriesActivity
import com.google.i18n.phonenumbers.PhoneNumberUtil

import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.sdk27.coroutines.onCheckedChange

import timber.log.Timber

/**
 * No value is given inside this class to product, placeTypeId or selectedPlaces. They must be set
 * before onViewCreated runs, because it uses them at once.
 */
class ShippingRecipientsFormFragment : Fragment() {

    companion object {
        fun newInstance() = ShippingRecipientsFormFragment()
    }

    lateinit var rootView: View
    /**
     * Dereferenced with !! when quantities are split and when requests are built, so it must be
     * non-null before the view is created and before either button is pressed.
     */
    var product: products? = null
    /**
     * This field, productTotalQuantityCost and totalCartCost are only forwarded to
     * CheckOutFragment.
     */
    var productTotalQuantity = 0
    var productTotalQuantityCost = 0.0
    var totalCartCost = 0.0
    /**
     * The adapter's backing list. Row watchers write into these items, and the same list object is
     * handed to checkout, so edits show up wherever it is held.
     */
    var selectedPlaces = arrayListOf<PlacesResult>()
    /**
     * fetchCountryDataThroughApi reassigns this field. The dialog made in onCreateView is used
     * only for the first hide call, and every later user gets the newer dialog.
     */
    lateinit var progressLoader: ProgressDialog
    /**
     * True during a Skip submission. It turns off phone checks and normalisation, so the blanked
     * values go out as they are.
     */
    var skip = false
    /**
     * Passed unchanged as the last argument of addToCartThroughApi.
     */
    var expiationId = ""
    /**
     * This field and the two below are only forwarded to CheckOutFragment.
     */
    var subscriptionPeriodId: String? = ""
    var isSubscriptionOrder: Boolean? = false
    var firstOrderDueDateUnixTime: String? = ""
    /**
     * Chooses the form mode. "3" gives one row bound to AppConstants.partnerModel, and any other
     * value gives one row per place. Only "1" shows the section radio group.
     */
    var placeTypeId = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    )
            : View? {
        // The loader starts hidden. fetchCountryDataThroughApi replaces it with a visible one once
        // the view exists.
        progressLoader = requireActivity().indeterminateProgressDialog(requireActivity().getString(R.string.loading))
        showLoadingDialog(
            false,
            progressLoader
        )
        rootView = inflater.inflate(R.layout.fragment_shipping_recipients_form, container, false)
        (activity as CategoriesActivity).supportActionBar?.title = getString(R.string.recipientPageTitle)
        return rootView
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // The country request starts before the rows are bound, so a country dialog opened before
        // the response arrives has no items.
        fetchCountryDataThroughApi()
        // An empty selectedCatColor keeps the default colours. Any other value must be a string
        // that Color.parseColor accepts.
        if (AppConstants.selectedCatColor != "") {
            (requireView().findViewById(R.id.giftImage) as ImageView).setColorFilter(Color.parseColor(AppConstants.selectedCatColor))
            (requireView().findViewById(R.id.shippingRecipientsHintText) as TextView).setTextColor(Color.parseColor(AppConstants.selectedCatColor))
        }

        (requireView().findViewById(R.id.giftText) as TextView).text =
            getString(R.string.gifting) + " " + AppConstants.selectedCatName
        // submit data
        (requireView().findViewById(R.id.btnSendData) as Button).setOnClickListener {
            // Cleared on every Send, since an earlier Skip press sets it and nothing else resets
            // it.
            skip = false
            if(placeTypeId == "3"){
                setPartnerObjectParameter()
            }else{
                setPlacesObjectParameter()
            }
        }
        //Skip screen
        (requireView().findViewById(R.id.btnSkip) as Button).setOnClickListener {
            // Skip blanks the recipient data and then submits through the same builder. With skip
            // set, the builder sends the blank values without phone validation.
            skip = true
            if(placeTypeId == "3"){
                clearPartnerData()
            }else{
                clearInsertedFieldsData()
            }
        }
        // Quantities are split across places only in place mode. The partner path sends no
        // per-place quantity.
        if(placeTypeId != "3"){
            setPlacesQuantity()
        }
        initShippingFormRecyclerView()
    }

    /**
     * Splits the product package count over the selected places by integer division and gives the
     * first place the remainder. For example, a package of 10 over 3 places gives 4, 3 and 3. It
     * expects at least one place, since the count is divided by the list size, and it overwrites
     * any quantity set before.
     */
    private fun setPlacesQuantity() {
        val perPlace = product!!.productPackage!!.toInt() / selectedPlaces.size
        var goFirstItem = 0
        for (item in selectedPlaces) {
            if (goFirstItem == 0) {
                // the first place also takes the remainder
                item.product_qty = product!!.productPackage!!.toInt() % selectedPlaces.size + perPlace
                goFirstItem++
            } else {
                item.product_qty = perPlace
            }
        }
    }

    /**
     * Builds one map of string values per place and sends the whole list to the cart. Unless
     * skipping, a non-empty phone that fails IsPhoneNumberValid stops the loop and shows a toast
     * naming that place, and nothing is sent. Otherwise the phone in the map is replaced by
     * selectedItemPhoneNumber: the normalised digits for a valid number, or an empty string when
     * no phone was typed.
     */
    private fun setPlacesObjectParameter() {
        val allPlacesStringArr = ArrayList<Any>()
        var invalidPlace:PlacesResult? = null
        for (singlePlace in selectedPlaces) {
            // Reset for each place because IsPhoneNumberValid is only called for non-empty phones.
            // An empty phone therefore leaves this empty, and the map gets an empty phone.
            selectedItemPhoneNumber = ""
            val singlePlaceMap = hashMapOf<String, String?>()
            singlePlaceMap["place_name"] = "${singlePlace.placeName}"
            singlePlaceMap["placeId"] = "${singlePlace.id}"
            singlePlaceMap["qty"] = "${singlePlace.product_qty}"
            singlePlaceMap["reciever_name"] = "${singlePlace.reciever_name}"
            singlePlaceMap["giver_name"] = "${singlePlace.giver_name}"
            singlePlaceMap["reciever_phone"] = "${singlePlace.reciever_phone}"
            singlePlaceMap["shipping_notes"] = "${singlePlace.shipping_notes}"
            singlePlaceMap["deliver_to"] = "${singlePlace.deliver_to}"
            singlePlaceMap["product_id"] = product!!.productId
            if (!skip) {
                if (singlePlace.reciever_phone!!.isNotEmpty() && !IsPhoneNumberValid("${singlePlace.reciever_phone}")) {
                    invalidPlace = singlePlace
                    break
                }else{
                    singlePlaceMap["reciever_phone"] = selectedItemPhoneNumber
                }
            }
            allPlacesStringArr.add(singlePlaceMap)

        }
        // One invalid phone blocks the whole request, and the maps already collected for earlier
        // places are dropped.
        if(invalidPlace != null && !skip) {
            Toast.makeText(
                requireActivity(),
                "${invalidPlace.placeName} ... ${getString(R.string.validMobileRequired)}",
                Toast.LENGTH_LONG
            ).show()
        }else{
            // The place list goes in the list argument and an empty string in the partner slot.
            // setPartnerObjectParameter does the reverse.
            addToCartThroughApi(requireContext(), progressLoader,product!!, allPlacesStringArr, "", expiationId )
        }
    }
    /**
     * Partner counterpart of the place builder. It builds a single map of receiver name, giver
     * name and phone from AppConstants.partnerModel, which must be non-null, turning null values
     * into empty strings. A null phone skips validation and stays empty. A valid non-empty phone
     * is replaced by its normalised digits, and an invalid one shows a toast with the partner's
     * name instead of submitting.
     */
    private fun setPartnerObjectParameter(){
        val partnerModel = AppConstants.partnerModel!!
        var invalidPartnerData: PartnerModel? = null
        selectedItemPhoneNumber = ""
        val singlePlaceMap = hashMapOf<String, String?>()
        singlePlaceMap["reciever_name"] = partnerModel.reciever_name ?: ""
        singlePlaceMap["giver_name"] = partnerModel.giver_name ?: ""
        singlePlaceMap["reciever_phone"] = partnerModel.reciever_phone ?: ""
        if(!skip && partnerModel.reciever_phone != null) {
            if (partnerModel.reciever_phone!!.isNotEmpty() && !IsPhoneNumberValid("${partnerModel.reciever_phone}")) {
                invalidPartnerData = partnerModel
            }else{
                singlePlaceMap["reciever_phone"] = selectedItemPhoneNumber
            }
        }
        if(invalidPartnerData != null && !skip) {
            Toast.makeText(
                requireActivity(),
                "${invalidPartnerData.name} ... ${getString(R.string.validMobileRequired)}",
                Toast.LENGTH_LONG
            ).show()
        }else{
            addToCartThroughApi(requireContext(), progressLoader,product!!, "", singlePlaceMap, expiationId )
        }
    }
    /**
     * Opens checkout by copying the order state into a new CheckOutFragment's fields. These are
     * references, so checkout works on the same selectedPlaces list. The fragment is added over
     * shopping_cart_container rather than replacing this one, and it goes on the back stack.
     * Nothing happens if this fragment has no activity.
     */
    fun loadCheckOutScreen() {
        val checkOutFragment = CheckOutFragment.newInstance()
        checkOutFragment.product = product
        checkOutFragment.selectedPlaces = selectedPlaces
        checkOutFragment.productTotalQuantity = productTotalQuantity
        checkOutFragment.productTotalQuantityCost = productTotalQuantityCost
        checkOutFragment.totalCartCost = totalCartCost
        checkOutFragment.isSubscriptionOrder = isSubscriptionOrder
        checkOutFragment.subscriptionPeriodId = subscriptionPeriodId
        checkOutFragment.firstOrderDueDateUnixTime = firstOrderDueDateUnixTime
        activity?.supportFragmentManager
            ?.beginTransaction()
            ?.add(R.id.shopping_cart_container, checkOutFragment)
            ?.addToBackStack(R.string.checkOut.toString())
            ?.commit()
    }

    //Init Recycler view and assign the adapter
    fun initShippingFormRecyclerView(){
        val itemsRV:RecyclerView = requireView().findViewById(R.id.shippingForm_RV)
        itemsRV.layoutManager = LinearLayoutManager(activity,LinearLayoutManager.VERTICAL,false)
            // The adapter receives the selectedPlaces list object itself. That is what lets its
            // watchers fill the data the builders read.
            itemsRV.adapter = ShippingFormRVAdapter(selectedPlaces)
    }

    //Clear inserted fields data
    private fun clearInsertedFieldsData(){
        // Resets every place's recipient fields and sets deliver_to back to "1" before submitting,
        // so a skipped order carries blanks rather than anything typed earlier.
        for (singlePlace in selectedPlaces) {
            singlePlace.reciever_name = ""
            singlePlace.giver_name = ""
            singlePlace.reciever_phone = ""
            singlePlace.shipping_notes = ""
            singlePlace.deliver_to = "1"
        }
        // init params
        setPlacesObjectParameter()
    }
    //Clear partner inserted fields data
    private fun clearPartnerData(){
        // Blanks the partner's names and phone, leaves the shipping notes as they are, then
        // submits.
        AppConstants.partnerModel?.reciever_name = ""
        AppConstants.partnerModel?.giver_name = ""
        AppConstants.partnerModel?.reciever_phone = ""
        setPartnerObjectParameter()
    }

    //adapter for the recyclerView(itemList)
    inner class ShippingFormRVAdapter(private val itemsList: ArrayList<PlacesResult>) :
        RecyclerView.Adapter<ShippingFormRVAdapter.CustomShippingFormViewHolder>() {


        /**
         * itemRow starts null and is set on the first bind. The place branch uses this to tell a
         * fresh holder from a reused one, and its watchers read itemRow at each edit instead of
         * capturing one place.
         */
        inner class CustomShippingFormViewHolder(val viewRow: View, var itemRow: PlacesResult? = null) : RecyclerView.ViewHolder(viewRow) {
            var placeTitle:TextView = viewRow.findViewById(R.id.place_title)
             var inputField:EditText = viewRow.findViewById(R.id.input_field)
            var inputField1:EditText = viewRow.findViewById(R.id.input_field_1)
            var inputField2:EditText = viewRow.findViewById(R.id.input_field_2)
            var inputField3:EditText = viewRow.findViewById(R.id.input_field_3)
             var sectionCheck:RadioGroup = viewRow.findViewById(R.id.sectionRadioGroup)
             var maleSectionCheck:RadioButton = viewRow.findViewById(R.id.maleSection_check)
             var femaleSectionCheck:RadioButton = viewRow.findViewById(R.id.femaleSection_check)
             var countryKeyBtn:Button = viewRow.findViewById(R.id.countryKeyBtn)


        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomShippingFormViewHolder {
            val listItem= LayoutInflater.from(parent.context).inflate(R.layout.cell_shipping_form, parent, false)
            return CustomShippingFormViewHolder(listItem)
        }


        /**
         * Partner mode shows exactly one row whatever the list holds, and binding then ignores
         * position.
         */
        override fun getItemCount(): Int {
            if(placeTypeId == "3"){
                return 1
            }else {
                return itemsList.size
            }
        }

        override fun onBindViewHolder(holder: CustomShippingFormViewHolder, position: Int) {
            // Partner branch. The fields are not filled from the model, and each watcher writes
            // its field's current text straight into AppConstants.partnerModel.
            if(placeTypeId == "3") {
                holder.placeTitle.text = AppConstants.partnerModel!!.name
                val myCustomEditTextListener1 = object : TextWatcher {
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        AppConstants.partnerModel!!.giver_name = holder.inputField.text.toString()
                    }
    
                    override fun afterTextChanged(s: Editable) {}
                    override fun beforeTextChanged(
                        s: CharSequence,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }
                }
    
                val myCustomEditTextListener2 = object : TextWatcher {
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        AppConstants.partnerModel!!.reciever_name = holder.inputField1.text.toString()
                    }
    
                    override fun afterTextChanged(s: Editable) {}
                    override fun beforeTextChanged(
                        s: CharSequence,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }
                }
                val myCustomEditTextListener3 = object : TextWatcher {
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        if (holder.inputField2.text.toString().length > 0) {
                            // Same format as the place branch: the country key text followed by
                            // the typed digits, and an empty number clears the phone.
                            AppConstants.partnerModel!!.reciever_phone = holder.countryKeyBtn.text.toString() + holder.inputField2.text.toString()
                        } else {
                            AppConstants.partnerModel!!.reciever_phone = ""
                        }
                    }
    
                    override fun afterTextChanged(s: Editable) {}
                    override fun beforeTextChanged(
                        s: CharSequence,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }
                }
                val myCustomEditTextListener4 = object : TextWatcher {
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        AppConstants.partnerModel!!.shipping_notes = holder.inputField3.text.toString()
                    }
    
                    override fun afterTextChanged(s: Editable) {}
                    override fun beforeTextChanged(
                        s: CharSequence,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }
                }
                holder.inputField.addTextChangedListener(myCustomEditTextListener1)
                holder.inputField1.addTextChangedListener(myCustomEditTextListener2)
                holder.inputField2.addTextChangedListener(myCustomEditTextListener3)
                holder.inputField3.addTextChangedListener(myCustomEditTextListener4)
                holder.countryKeyBtn.setOnClickListener {
                    // The dialog goes into the shared dialog field so a country item's click can
                    // dismiss it. The list adapter gets this holder so the chosen key lands on
                    // this row's button.
                    dialog = Dialog(this@ShippingRecipientsFormFragment.context!!)
                    dialog.setContentView(R.layout.dialog_list_layout)
                    val list = dialog.findViewById(R.id.countryList) as RecyclerView
                    val countryListAdapter =
                        countrylistAdapter(holder)
                    list.adapter = countryListAdapter
                    dialog.show()
                }
            }else{

                val itemRow = itemsList[position]
                // Holders are reused for other places: the field watchers are added on a holder's
                // first bind only and write into the place it holds now, and the fields show that
                // place's text.
                val firstBind = holder.itemRow == null
                // Set before the setText calls below. On a reused holder those calls fire the
                // watchers already attached, and with itemRow pointing at the new place they write
                // each value back into that same place rather than into the place the holder
                // showed before.
                holder.itemRow = itemRow
                holder.placeTitle.text = "${itemRow.placeName}"
                holder.inputField.setText(itemRow.giver_name)
                holder.inputField1.setText(itemRow.reciever_name)
                holder.inputField3.setText(itemRow.shipping_notes)

                // New watcher objects are built on every bind, but only the first bind attaches
                // them.
                val myCustomEditTextListener1 = object : TextWatcher {
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        holder.itemRow!!.giver_name = holder.inputField.text.toString()
                    }

                    override fun afterTextChanged(s: Editable) {}
                    override fun beforeTextChanged(
                        s: CharSequence,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }
                }

                val myCustomEditTextListener2 = object : TextWatcher {
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        holder.itemRow!!.reciever_name = holder.inputField1.text.toString()
                    }

                    override fun afterTextChanged(s: Editable) {}
                    override fun beforeTextChanged(
                        s: CharSequence,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }
                }
                val myCustomEditTextListener3 = object : TextWatcher {
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        // The phone is stored as the chosen country key plus the typed digits, and
                        // an empty number clears it. A key picked later reaches the stored phone
                        // only on the next edit of this field.
                        if (holder.inputField2.text.toString().length > 0) {
                            holder.itemRow!!.reciever_phone = holder.countryKeyBtn.text.toString() + holder.inputField2.text.toString()
                        } else {
                            holder.itemRow!!.reciever_phone = ""
                        }
                    }

                    override fun afterTextChanged(s: Editable) {}
                    override fun beforeTextChanged(
                        s: CharSequence,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }
                }
                val myCustomEditTextListener4 = object : TextWatcher {
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        holder.itemRow!!.shipping_notes = holder.inputField3.text.toString()
                    }

                    override fun afterTextChanged(s: Editable) {}
                    override fun beforeTextChanged(
                        s: CharSequence,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }
                }
                if (firstBind) {
                    holder.inputField.addTextChangedListener(myCustomEditTextListener1)
                    holder.inputField1.addTextChangedListener(myCustomEditTextListener2)
                    holder.inputField2.addTextChangedListener(myCustomEditTextListener3)
                    holder.inputField3.addTextChangedListener(myCustomEditTextListener4)
                }
                // setOnClickListener replaces the previous listener, so a reused holder keeps a
                // single click action, tied to this holder.
                holder.countryKeyBtn.setOnClickListener {
                    dialog = Dialog(this@ShippingRecipientsFormFragment.context!!)
                    dialog.setContentView(R.layout.dialog_list_layout)
                    val list = dialog.findViewById(R.id.countryList) as RecyclerView
                    val countryListAdapter =
                        countrylistAdapter(holder)
                    list.adapter = countryListAdapter
                    dialog.show()
                }
                // Outside type "1", the section group is hidden and the place gets deliver_to "0"
                // at bind time.
                if (placeTypeId != "1") {
                    itemRow.deliver_to = "0"
                    holder.sectionCheck.visibility = View.GONE
                } else {
                    // Installs a listener for this bind's place, replacing the one from the
                    // previous bind. It reads the buttons' current state rather than the id it
                    // receives. Male gives "1", female gives "2", and with neither checked
                    // deliver_to keeps its value.
                    holder.sectionCheck.onCheckedChange { _, _ ->
                        if (holder.maleSectionCheck.isChecked) {
                            itemRow.deliver_to = "1"
                        }
                        if (holder.femaleSectionCheck.isChecked) {
                            itemRow.deliver_to = "2"
                        }
                    }
                    // A reused row shows this place's choice, not the one of the place it held.
                    holder.sectionCheck.clearCheck()
                    // Only "2" is restored as a checked button. Any other value leaves both
                    // buttons unchecked while the stored deliver_to stays as it is.
                    if (itemRow.deliver_to == "2") holder.femaleSectionCheck.isChecked = true
                }
            }

        }




    }
    // phone number validation
    private fun IsPhoneNumberValid(phoneNumber: String?): Boolean {
        // Adds a leading '+' and parses with an empty default region, so the input must begin with
        // a country calling code. A parse failure throws and yields false. Any number that parses,
        // valid or not, overwrites selectedItemPhoneNumber with the country code followed by the
        // national number; that number is a long, so the result is digits only with no leading
        // zeros. Callers clear the field first and use it only when the phone is empty or valid.
        var phoneNumber = phoneNumber
        try {
            val phoneUtil = PhoneNumberUtil.getInstance()
            phoneNumber = "+$phoneNumber"
            val numberProto =
                phoneUtil.parse(phoneNumber, "")
            selectedItemPhoneNumber = "${numberProto.countryCode}${numberProto.nationalNumber}"
            return phoneUtil.isValidNumber(numberProto)
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * Set only when the country response is a non-empty array. countryNamesList is filled in the
     * same loop, so index i names the same country in both lists.
     */
    lateinit var countriesList: Array<CountryModel>
    var countryNamesList = arrayListOf<String>()
    /**
     * Holds the most recently opened country dialog. A country item's click dismisses whatever
     * dialog this holds.
     */
    lateinit var dialog: Dialog

    //fetch the country list from api
    private fun fetchCountryDataThroughApi() {
        // Replaces the loader from onCreateView and shows it. The callback hides it whenever the
        // fragment still has an activity.
        this.progressLoader = requireActivity().indeterminateProgressDialog(getString(R.string.loading))
        showLoadingDialog(
            true,
            progressLoader
        )
        val parameters = hashMapOf<String, Any?>()
        parameters[getString(R.string.langIdParamKey)] = "${AppConstants.appLang}"
        parameters[getString(R.string.deviceIdParamKey)] = "${AppConstants.deviceId}"
        parameters[getString(R.string.PhoneParamKey)] = "${AppConstants.userMobil}"
        parameters[getString(R.string.confirmationCodeKey)] = "${AppConstants.confirmationCode}"
        parameters["agent"] =
            "Android - ${AppConstants.deviceModel} - 3.4"
        // The result is handled through activity?.runOnUiThread, so it is dropped if the fragment
        // has lost its activity by then.
        ConnectionManager().PostMethodToConnectApi(
            Urls.getNationalitiesAPI,
            parameters
        ) { result: requestCompletionHandler ->
            activity?.runOnUiThread {
                showLoadingDialog(
                    false,
                    progressLoader
                )
                val resultResponse: String = "${result.response}"
                if (result.responseStatus) {
                    try {
                        // Any body containing "message" is treated as an error object and its
                        // message is shown. Only other bodies are parsed as a country array.
                        if (resultResponse.contains("message")) {
                            val errorModel = AppConstants.jsonResponse.fromJson(
                                resultResponse,
                                GeneralResultModel::class.java
                            )
                            val responseMSg = "${errorModel.message}"
                            Toast.makeText(requireActivity(), responseMSg, Toast.LENGTH_LONG)
                                .show()
                        } else {
                            val dataModel: Array<CountryModel> = AppConstants.jsonResponse.fromJson(
                                resultResponse,
                                Array<CountryModel>::class.java
                            )
                            if (dataModel.isNotEmpty()) {
                                countriesList = dataModel
                                for (item in countriesList) {
                                    // Each entry is the name, two spaces, then the key in
                                    // parentheses. For example, name N with key K gives "N  ( K )
                                    // ".
                                    val countryNameAndKey = "${item.regCountryName}  ( ${item.regCountryKey} ) "
                                    countryNamesList.add(countryNameAndKey)
                                }
                            } else {
                                Toast.makeText(
                                    requireActivity(),
                                    R.string.noDataAlert,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    } catch (e: Exception) {
                        // Parse errors are only logged, and the country lists stay as they were.
                        Timber.i(e.localizedMessage)
                    }
                } else {
                    Toast.makeText(requireActivity(), R.string.noConnectionAlert, Toast.LENGTH_LONG).show()
                }

            }

        }
    }

    /**
     * Output of IsPhoneNumberValid, shared with both builders. They clear it before each check, so
     * an earlier number cannot carry over into the next map.
     */
    var selectedItemPhoneNumber: String = ""

    /**
     * Lists the fetched countries in the dialog for one form row. parentHolder is the row whose
     * key button opened the dialog.
     */
    inner class countrylistAdapter(var parentHolder: ShippingFormRVAdapter.CustomShippingFormViewHolder) : RecyclerView.Adapter<countrylistVH>() {
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): countrylistVH {
            val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.dialog_item, viewGroup, false)
            return countrylistVH(view)
        }
        override fun getItemCount(): Int {
            return countryNamesList.size
        }

        override fun onBindViewHolder(viewHolder: countrylistVH, i: Int) {
            val title = "${countryNamesList[i]}"
            viewHolder.dialogItem.text = title
            viewHolder.dialogItem.setOnClickListener {
                // Only the button text is set here, and then the shared dialog is closed.
                parentHolder.countryKeyBtn.text = countriesList[i].regCountryKey
                dialog.dismiss()
            }
        }
    }
    /**
     * Looks up the item's text view once per holder, so each bind reuses it.
     */
    inner class countrylistVH(item: View) : RecyclerView.ViewHolder(item) {
        val dialogItem: TextView

        init {
            dialogItem = item.findViewById(R.id.dialogItem)
        }
    }

}
