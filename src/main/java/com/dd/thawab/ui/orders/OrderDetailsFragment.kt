/*
 * Shows one order's details and lets the user upload a bank receipt image for it. onCreateView
 * inflates a header and a footer into the product ListView, starts a POST for the order and
 * attaches the upload and rating listeners. The response is handed to OrderDetailsResponseHandler,
 * and setViewData fills the header and footer from OrderDetailsResult. The receipt image comes
 * from the camera or the gallery through onActivityResult, which scales it, encodes it to Base64
 * in imageString and enables the payment button; that button then posts the string for OrderId.
 * OrderDetailsResult must be assigned before setViewData runs or the payment button is tapped,
 * because both force-unwrap it.
 */
package com.dd.thawab.ui.orders

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.dd.thawab.R
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.appCore.ConnectionManager
import com.dd.thawab.appCore.showLoadingDialog
import com.dd.thawab.appCore.Urls
import com.dd.thawab.models.OrderDetails
import com.dd.thawab.ui.webView.WebViewFragment
import com.squareup.picasso.Picasso

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap

import org.jetbrains.anko.indeterminateProgressDialog

/**
 * Shows one order's details. OrderId must be set before the view is created because the fetch
 * reads it in onCreateView; it is kept in the saved state for a re-created fragment.
 */
class OrderDetailsFragment : Fragment() {
    var OrderId: String = ""
    /**
     * Null until assigned outside this class. setViewData and the payment button's listener
     * dereference it with !!, so neither may run before it is set.
     */
    var OrderDetailsResult: OrderDetails? = null
    /**
     * Inflated in onCreateView before any listener is attached; every header lookup in this class
     * goes through it.
     */
    lateinit var  HeaderView: View
    lateinit var footerView: View
    /**
     * Used both as the camera permission request code and as the capture activity request code.
     * The two never collide because they arrive in different callbacks: onRequestPermissionsResult
     * and onActivityResult.
     */
    private val REQUEST_CAPTURE_IMAGE = 100
    /**
     * Base64 JPEG of the chosen receipt. An empty value means no image has been chosen, and the
     * payment button's listener refuses to upload in that case.
     */
    var imageString : String = ""
    private val REQUEST_SELECT_IMAGE = 102
    /**
     * Permission request code for gallery access, kept apart from REQUEST_SELECT_IMAGE, which is
     * the activity request code for the picker itself.
     */
    private val PERMISSION_CODE = 101
    /**
     * The file the camera app writes into. It is set just before the capture intent starts and
     * read back in onActivityResult, because with EXTRA_OUTPUT the photo goes to the file rather
     * than into the result intent.
     */
    var mPhotoFile: File? = null
    lateinit var progressLoader: ProgressDialog
    /**
     * True while the full-screen image covers the product list; showHideZoomImage flips it on each
     * call.
     */
    var showed : Boolean = false



    /**
     * Restores OrderId first, because the fetch below sends it as the order number. The header and
     * footer are set up before the fetch and the listeners, since all of them look up views inside
     * these two.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        savedInstanceState?.getString("OrderId")?.let { OrderId = it }
        var view =  inflater.inflate(R.layout.fragment_order_details, container, false)
        progressLoader = requireActivity().indeterminateProgressDialog(requireActivity().getString(R.string.loading))

        // Inflated without a parent because the ListView attaches them itself as header and footer
        // rows.
        footerView = LayoutInflater.from(context).inflate(R.layout.order_detail_list_footer, null)
        HeaderView = LayoutInflater.from(context).inflate(R.layout.order_detail_list_header, null)

        view.findViewById<ListView>(R.id.OrderDetailsProductsList).addHeaderView(HeaderView)
        view.findViewById<ListView>(R.id.OrderDetailsProductsList).addFooterView(footerView)

        // Only starts the request. The listeners are attached right after, so their handlers read
        // OrderDetailsResult only when a view is tapped, not here.
        fetchOrderDetailsApi(view, OrderId)

          footerView.findViewById<TextView>(R.id.OrderDateTxt).text = getString(R.string.order_history)
        UploadBankReceiptBtn()

        rateBtnAction()

        // An appLang of "1" lays the upload section out right to left; any other value, including
        // null rendered as "null", gives left to right.
        if (AppConstants.appLang.toString() == "1"){
            HeaderView.findViewById<LinearLayout>(R.id.uploadLayout).textDirection = View.TEXT_DIRECTION_RTL
            HeaderView.findViewById<LinearLayout>(R.id.uploadLayout).setLayoutDirection(View.LAYOUT_DIRECTION_RTL)
        }else{
            HeaderView.findViewById<LinearLayout>(R.id.uploadLayout).textDirection = View.TEXT_DIRECTION_LTR
            HeaderView.findViewById<LinearLayout>(R.id.uploadLayout).setLayoutDirection(View.LAYOUT_DIRECTION_LTR)
        }

        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back at the top of onCreateView, so a re-created fragment fetches the same order.
        outState.putString("OrderId", OrderId)
    }

    ///////////////////////////////////////

    private fun fetchOrderDetailsApi(view: View, orderNumber: String) {

        // The parameter keys come from string resources, except orderNumber and agent, which are
        // literals. The agent value for a deviceModel of M1 is "Android - M1 - 3.4".
        showLoadingDialog(true, progressLoader)
        val map = HashMap<String, String>()
        map[getString(R.string.deviceIdParamKey)] = AppConstants.deviceId.toString()
        map[getString(R.string.countryIdParamKey)] = AppConstants.countryId.toString()
        map[getString(R.string.langIdParamKey)] = AppConstants.appLang.toString()
        map["orderNumber"] = orderNumber
        map["agent"] = "Android - ${AppConstants.deviceModel} - 3.4"
        map[getString(R.string.PhoneParamKey)] = AppConstants.userMobil.toString()
        map[getString(R.string.confirmationCodeKey)] = AppConstants.confirmationCode.toString()

        // The handler receives both the fragment and the root view, which setViewData needs for
        // lookups outside the header.
        ConnectionManager().PostMethodToConnectApi(Urls.getOrederDetailsAPI, map, OrderDetailsResponseHandler(this, view))

    }

    ///////////////////////////////////////////////////


    fun UploadBankReceiptBtn(){

        // A tap does something only for payment method id "3". Even then it posts only when an
        // image has been encoded, and otherwise it shows the upload alert.
        HeaderView.findViewById<Button>(R.id.buttonpayment).setOnClickListener(
                object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The !! makes this tap depend on the order details having arrived.
                if(OrderDetailsResult!!.orderPaymentMethodId == "3") {
                    if(imageString != "") {
                        fetchUploadBankReceiptApi()
                    } else {
                        context?.let { Toast.makeText(it, context?.getString(R.string.upload_alert)?.toString() + "", Toast.LENGTH_SHORT).show() }
                    }
                }
            }
        })


        HeaderView.findViewById<TextView>(R.id.uploadImage).setText(context?.getString(R.string.upload))
        // ORing in UNDERLINE_TEXT_FLAG keeps the existing paint flags and only adds the underline.
        HeaderView.findViewById<TextView>(R.id.uploadImage).setPaintFlags(HeaderView.findViewById<TextView>(R.id.uploadImage).getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)
        HeaderView.findViewById<TextView>(R.id.uploadImage).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                UploadBankReceipt()
            }
        })

    }


    fun rateBtnAction(){

        HeaderView.findViewById<Button>(R.id.ratingBtn).setOnClickListener(object: View.OnClickListener{
             override fun onClick(v: View?) {

                 // The rating screen gets this order's id. The transaction replaces the main
                 // container and is put on the back stack, so Back returns here; the cast requires
                 // the host context to be an AppCompatActivity.
                 val orderRating = orderRatingFragment()
                 orderRating.OrderId = OrderId
                 (context as AppCompatActivity).supportFragmentManager
                         .beginTransaction()
                         .addToBackStack("orderRatingFragment")
                         .replace(R.id.main_activity_container, orderRating).commit()
             }
        })
    }
    fun fetchUploadBankReceiptApi(){

        // Sends the same identity parameters as the details fetch, plus the order id from OrderId
        // and the encoded receipt in the image field.
        showLoadingDialog(true, progressLoader)
        val map = HashMap<String, String>()
        map[getString(R.string.PhoneParamKey)] = AppConstants.userMobil.toString()
        map[getString(R.string.confirmationCodeKey)] = AppConstants.confirmationCode.toString()
        map[getString(R.string.countryIdParamKey)] = AppConstants.countryId.toString()
        map[getString(R.string.langIdParamKey)] = AppConstants.appLang.toString()
        map[getString(R.string.deviceIdParamKey)] = AppConstants.deviceId.toString()
        map["orderNumber"] = OrderId
        map["image"] = imageString
        map["agent"] = "Android - ${AppConstants.deviceModel} - 3.4"

        ConnectionManager().PostMethodToConnectApi(Urls.getUploadRecietAPI, map, UploadBankReceiptResponseHandler(this))
    }

    fun UploadBankReceipt(){

            // With no context, dialog is null and every safe call below does nothing, so no
            // chooser appears.
            val dialog = context?.let { it1 -> Dialog(it1) }
            dialog?.setContentView(R.layout.choose_dialog_layout)
            dialog?.findViewById<TextView>(R.id.cameraText)?.setText(context?.getString(R.string.camera))
            dialog?.findViewById<TextView>(R.id.galaryText)?.setText(context?.getString(R.string.galary))
            dialog?.show()

            dialog?.findViewById<LinearLayout>(R.id.ConstraintLayout1)?.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    // When camera permission is missing, the request reuses REQUEST_CAPTURE_IMAGE
                    // as its code. onRequestPermissionsResult then launches the camera once the
                    // user grants it.
                    if (ContextCompat.checkSelfPermission(
                                    context!!,
                                    Manifest.permission.CAMERA
                            ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        // Permission is not granted
                        requestPermissions(
                                arrayOf(Manifest.permission.CAMERA),
                                REQUEST_CAPTURE_IMAGE
                        )
                    } else {
                        dispatchTakePictureIntent()
                        dialog.dismiss()
                    }
                    dialog.dismiss()
                }
            })



            // Runtime permissions exist only from Marshmallow on, so older versions go straight to
            // the picker. On newer versions, a denied READ_EXTERNAL_STORAGE is requested with
            // PERMISSION_CODE, and the grant callback opens the picker.
            dialog?.findViewById<LinearLayout>(R.id.ConstraintLayout2)?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {

                    //check runtime permission
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (context!!.let {
                                    ContextCompat.checkSelfPermission( it,
                                        Manifest.permission.READ_EXTERNAL_STORAGE)
                                } == PackageManager.PERMISSION_DENIED
                        ) {
                            //permission denied
                            val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                            //show popup to request runtime permission
                            requestPermissions(permissions, PERMISSION_CODE)
                        } else {
                            //permission already granted

                            pickImageFromGallery()

                            dialog?.dismiss()
                        }
                    } else {
                        //system OS is < Marshmallow

                        pickImageFromGallery()

                        dialog?.dismiss()
                    }

                }
            })

    }

    private fun dispatchTakePictureIntent() {
        // Nothing happens unless some activity can handle the capture intent, or if the file
        // cannot be created. In both cases no activity is started and mPhotoFile is left as it
        // was.
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->

            context?.packageManager?.let { takePictureIntent.resolveActivity(it) }?.also {

                val photoFile: File?  = try {
                    createImageFile()
                } catch(e: IOException) {
                    e.printStackTrace()
                    null
                }

                photoFile?.also {

                    // The authority string has to match a FileProvider declared for the app, so
                    // the camera app can write through a content URI instead of a raw file path.
                    val photoURI: Uri = FileProvider.getUriForFile(
                            context!!,
                           "com.dd.thawab.provider",
                            it
                    )

                    // Stored so onActivityResult can decode the photo from disk after the camera
                    // returns.
                    mPhotoFile = it


                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            photoURI)


                    startActivityForResult(takePictureIntent, REQUEST_CAPTURE_IMAGE)

                }

            }

        }
    }


    @Throws(IOException::class)
    private fun createImageFile(): File {
        // The name is "JPEG_", a 14-digit timestamp and "_", followed by random characters added
        // by createTempFile and the ".jpg" suffix.
        val timeStamp: String = SimpleDateFormat("yyyyMMddHHmmss").format(Date())

        // This is the app-specific external pictures folder. If it is null, createTempFile falls
        // back to the default temporary directory.
        val photosDir = context?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)

        return File.createTempFile(
                "JPEG_${timeStamp}_",
                ".jpg",
                photosDir
        )
    }


    fun pickImageFromGallery() {
        //Intent to pick image
        val intent = Intent(Intent.ACTION_PICK)
        // Accepts any image MIME type. The chooser lets the user pick which gallery app answers.
        intent.type = "image/*"
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_SELECT_IMAGE)
    }


///////////////////////////////////////

    fun setViewData(view: View){


        // Amounts are shown as the value, a space and the currency: an orderTotal of "150" with
        // currency "USD" shows "150 USD".
        HeaderView.findViewById<TextView>(R.id.OrderNumber).text =  OrderDetailsResult?.orderNumber
        HeaderView.findViewById<TextView>(R.id.OrderTotal).text =  (OrderDetailsResult?.orderTotal + " " + OrderDetailsResult?.currency)

        // A row is hidden only when the value is exactly the string "0". A value like "0.00" still
        // shows.
        if(OrderDetailsResult?.orderTotal.equals("0")){
            HeaderView.findViewById<TableRow>(R.id.OrderTotalRow).visibility = View.GONE
        }

        HeaderView.findViewById<TextView>(R.id.OrderFinalTotal).text =  (OrderDetailsResult?.orderFinalTotal  + " " + OrderDetailsResult?.currency)

        if(OrderDetailsResult?.orderFinalTotal.equals("0")){
            HeaderView.findViewById<TableRow>(R.id.OrderFinalTotalRow).visibility = View.GONE
        }
        HeaderView.findViewById<TextView>(R.id.Date).text =  OrderDetailsResult?.orderCreateDate
        HeaderView.findViewById<TextView>(R.id.PaymentMethod).text =   OrderDetailsResult?.orderPaymentMethod
        HeaderView.findViewById<TextView>(R.id.Status).text =   OrderDetailsResult?.orderCurrentStatus
        HeaderView.findViewById<TextView>(R.id.Notes).text =  OrderDetailsResult?.orderNote
        HeaderView.findViewById<TextView>(R.id.ShippingType).text =  OrderDetailsResult?.shippingType
        HeaderView.findViewById<TextView>(R.id.BranchName).text =   OrderDetailsResult?.branchName

        HeaderView.findViewById<TextView>(R.id.VatText).text =  getString(R.string.vat)
        HeaderView.findViewById<TextView>(R.id.VatValueOrder).text =  OrderDetailsResult?.vatValue + " " + OrderDetailsResult?.currency

        if(OrderDetailsResult?.vatValue.equals("0")){
            HeaderView.findViewById<TableRow>(R.id.VatRow).visibility = View.GONE
        }

        // The gift card row appears only when the link is neither empty nor null. A tap opens it
        // in a WebViewFragment that replaces the main container with commitNow.
        if(OrderDetailsResult?.orderGiftCard != ""){
            if(OrderDetailsResult?.orderGiftCard != null){
                HeaderView.findViewById<TableRow>(R.id.OrderGiftCardRow).visibility = View.VISIBLE
                HeaderView.findViewById<TextView>(R.id.OrderGiftCard).setOnClickListener(
                        object :  View.OnClickListener {
                            override fun onClick(v: View?) {
                                val webViewFragment = WebViewFragment.newInstance()
                                webViewFragment.openUrlString = OrderDetailsResult?.orderGiftCard
                                val fragmentTransaction = fragmentManager?.beginTransaction()
                                fragmentTransaction?.replace(R.id.main_activity_container, webViewFragment)?.commitNow()
                            }

                        })
            }
        }

        HeaderView.findViewById<TextView>(R.id.OrderNumberText).text =  getString(R.string.order_number)
        HeaderView.findViewById<TextView>(R.id.OrderTotalText).text =   getString(R.string.total)
        HeaderView.findViewById<TextView>(R.id.OrderFinalTotalText).text =   getString(R.string.final_total)
        HeaderView.findViewById<TextView>(R.id.DateText).text =   getString(R.string.order_date)
        HeaderView.findViewById<TextView>(R.id.PaymentMethodText).text =   getString(R.string.payment_method)
        HeaderView.findViewById<TextView>(R.id.StatusText).text =   getString(R.string.order_status)
        HeaderView.findViewById<TextView>(R.id.NotesText).text =   getString(R.string.notes)
        HeaderView.findViewById<TextView>(R.id.OrderGiftCardText).text =   getString(R.string.order_gift_card)
        HeaderView.findViewById<TextView>(R.id.OrderGiftCard).text =   getString(R.string.press_here)

        // orderRating is parsed as an integer, and any positive value reveals the rating and its
        // comment. A rating of "4" shows "(4)".
        if (OrderDetailsResult!!.orderRating.toInt() > 0) {
            HeaderView.findViewById<TableRow>(R.id.ratingRow).visibility = View.VISIBLE
            HeaderView.findViewById<TableRow>(R.id.ratingCommentRow).visibility = View.VISIBLE
            HeaderView.findViewById<TextView>(R.id.rating).text = "(" + OrderDetailsResult!!.orderRating + ")"
            HeaderView.findViewById<TextView>(R.id.ratingComment).text = "${OrderDetailsResult!!.ratingText}"
        }

        HeaderView.findViewById<TextView>(R.id.ShippingTypeText).text =   getString(R.string.shipping_way)
        HeaderView.findViewById<TextView>(R.id.BranchNameText).text =   getString(R.string.branch)
        HeaderView.findViewById<TextView>(R.id.OrderDataText).text =   getString(R.string.order_details)
        HeaderView.findViewById<TextView>(R.id.OrderProductsText).text =   getString(R.string.order_products)
        HeaderView.findViewById<TextView>(R.id.ShippingText).text =   getString(R.string.shipping_cost)
        HeaderView.findViewById<TextView>(R.id.shippingCost).text =   OrderDetailsResult?.orderShippingCost + " " + OrderDetailsResult?.currency

        if(OrderDetailsResult?.orderShippingCost.equals("0")){
            HeaderView.findViewById<TableRow>(R.id.ShippingRow).visibility = View.GONE
        }

        HeaderView.findViewById<TextView>(R.id.WarrpingText).text =   getString(R.string.wrapping_cost)
        HeaderView.findViewById<TextView>(R.id.WarrpingCost).text =   OrderDetailsResult?.orderWrappingCost + " " + OrderDetailsResult?.currency

        if(OrderDetailsResult?.orderWrappingCost.equals("0")){
            HeaderView.findViewById<TableRow>(R.id.WarrpingRow).visibility = View.GONE
        }

        HeaderView.findViewById<TextView>(R.id.Coubondiscount).text =   OrderDetailsResult?.orderCouponDiscount + " " + OrderDetailsResult?.currency

        if(OrderDetailsResult?.orderCouponDiscount.equals("0")){
            HeaderView.findViewById<TableRow>(R.id.CoubonRow).visibility = View.GONE
        }

        HeaderView.findViewById<TextView>(R.id.discount).text =   OrderDetailsResult?.orderDiscount + " " + OrderDetailsResult?.currency

        if(OrderDetailsResult?.orderDiscount.equals("0")){
            HeaderView.findViewById<TableRow>(R.id.discountRow).visibility = View.GONE
        }

        // For payment method "3" the upload section is shown. Once bank statements exist, the
        // upload controls are hidden and the stored statements are listed with the image adapter.
        if(OrderDetailsResult!!.orderPaymentMethodId == "3") {
            HeaderView.findViewById<LinearLayout>(R.id.uploadLayout).visibility = View.VISIBLE
            HeaderView.findViewById<Button>(R.id.buttonpayment).setText(context?.getString(R.string.upload_receipt))

            if (OrderDetailsResult!!.bankStatementList.isNotEmpty()) {
                HeaderView.findViewById<Button>(R.id.buttonpayment).visibility = View.GONE
                HeaderView.findViewById<TextView>(R.id.uploadImage).visibility = View.GONE
                HeaderView.findViewById<ImageView>(R.id.choosenImage).visibility = View.GONE
                HeaderView.findViewById<RecyclerView>(R.id.bankImagesList).visibility = View.VISIBLE
                HeaderView.findViewById<TextView>(R.id.bankReceiptText).visibility = View.VISIBLE
                HeaderView.findViewById<RecyclerView>(R.id.bankImagesList).adapter = driverImageListAdapter(OrderDetailsResult!!.bankStatementList, view)
            }
        }

        // The rate button appears only for status id "1" on an order whose rating is still "0".
        if(OrderDetailsResult!!.orderCurrentStatusId.equals("1")){
            if(OrderDetailsResult!!.orderRating.equals("0")) {

                HeaderView.findViewById<Button>(R.id.ratingBtn).visibility = View.VISIBLE

            }
        }

        // A child order points at its main order. With mainOrderId "12" the text is the prepaid
        // label followed by " ( # 12 ) ", and a due-date line is appended when repeateTimes is not
        // "0".
        if (OrderDetailsResult?.mainOrderId != "0"){
            HeaderView.findViewById<TextView>(R.id.childOrderText).visibility =View.VISIBLE
            HeaderView.findViewById<TextView>(R.id.childOrderText).setText(getString(R.string.pre_paid_order) + " ( # " +OrderDetailsResult?.mainOrderId + " ) " )

            if (OrderDetailsResult?.repeateTimes != "0"){
                HeaderView.findViewById<TextView>(R.id.childOrderText).setText(HeaderView.findViewById<TextView>(R.id.childOrderText).text.toString() + " \n " + getString(R.string.order_due_date) + " : " +OrderDetailsResult?.dueDate)
            }

        }
        // On a main order that repeats and is marked as the first subscribed order, the
        // subscription length is shown as repeateTimes, a space and the month label, for example
        // "6" then the month word.
        if(OrderDetailsResult?.mainOrderId == "0" ) {
            if(OrderDetailsResult?.repeateTimes != "0"){
                if(OrderDetailsResult != null ){
                    if(OrderDetailsResult!!.isSubscribedFirstOrder == 1) {
                        HeaderView.findViewById<TableRow>(R.id.OrderSubscriptionRow).visibility = View.VISIBLE
                        HeaderView.findViewById<TextView>(R.id.OrderSubscriptionValue).setText(OrderDetailsResult?.repeateTimes + ' ' + getString(R.string.month))
                    }
                }
            }
        }

        // For the same first subscribed main order, the due date row shows whether or not
        // repeateTimes is "0".
        if(OrderDetailsResult?.mainOrderId == "0" ){
            if(OrderDetailsResult != null ){
                if(OrderDetailsResult!!.isSubscribedFirstOrder == 1) {
                    HeaderView.findViewById<TableRow>(R.id.subscriptionFirstOrderRow).visibility = View.VISIBLE
                    HeaderView.findViewById<TextView>(R.id.subscriptionFirstOrderDateValu).setText(OrderDetailsResult?.dueDate)
                }
            }
        }

        // Delivery images use the same adapter as bank statements. Tapping one also opens it full
        // screen.
        if (OrderDetailsResult?.orderImages != null) {
            if (OrderDetailsResult!!.orderImages.size > 0) {
                view.findViewById<RecyclerView>(R.id.driverImagesList).adapter = driverImageListAdapter(OrderDetailsResult!!.orderImages, view)
            }
        }

        // The footer's delivery image section is revealed only when at least one image exists.
        if (OrderDetailsResult!!.orderImages.size > 0){
            footerView.findViewById<LinearLayout>(R.id.deliveryImagesLayout).visibility = View.VISIBLE
            footerView.findViewById<TextView>(R.id.deliveryImagesText).visibility = View.VISIBLE
            footerView.findViewById<TextView>(R.id.line6).visibility = View.VISIBLE
        }


        // The QR code is loaded by Picasso only when the value is non-null and non-empty;
        // otherwise the image view keeps its layout visibility.
        if(OrderDetailsResult!!.invoiceQrCode != null){
            if(OrderDetailsResult!!.invoiceQrCode != ""){
                footerView.findViewById<ImageView>(R.id.invoiceQrCodeImage).visibility = View.VISIBLE
                Picasso.get()
                        .load(OrderDetailsResult!!.invoiceQrCode)
                        .into(footerView.findViewById<ImageView>(R.id.invoiceQrCodeImage))
            }
        }


        // Tapping the full-screen image calls the same toggle, which hides it and brings the list
        // back.
        view.findViewById<ImageView>(R.id.fullScreen).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {

                showHideZoomImage(view)

            }
        })

    }


    /**
     * showed starts false, so the first call, from an image tap, covers the list with the
     * full-screen image, and the next call restores the list.
     */
    fun showHideZoomImage(view: View){

        if (!showed){

            view.findViewById<ImageView>(R.id.fullScreen).visibility = View.VISIBLE
            view.findViewById<ListView>(R.id.OrderDetailsProductsList).visibility = View.GONE

            showed = true
        }else{

            view.findViewById<ImageView>(R.id.fullScreen).visibility = View.GONE
            view.findViewById<ListView>(R.id.OrderDetailsProductsList).visibility = View.VISIBLE

            showed = false
        }
    }


    /**
     * JPEG quality 70. NO_WRAP keeps the Base64 text on one line, with no line breaks, for the
     * form parameter.
     */
    fun getEncoded64ImageStringFromBitmap(bitmap: Bitmap?) :  String{
        val stream =  ByteArrayOutputStream()
        // A null bitmap writes nothing, so the result is empty and the callers leave the payment
        // button untouched.
        bitmap?.compress(Bitmap.CompressFormat.JPEG, 70, stream)
        val byteFormat = stream.toByteArray()
        // get the base 64 string
        return Base64.encodeToString(byteFormat, Base64.NO_WRAP)
    }





    /**
     * Both branches do the same work: decode, preview, scale, encode, enable. They differ only in
     * where the bitmap comes from.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
         // Result code is RESULT_OK only if the user captures an Image
         if (requestCode == REQUEST_CAPTURE_IMAGE && resultCode == Activity.RESULT_OK) {
             var image: Bitmap? = null
             try {
                 // decodeFile returns null when the file is missing or cannot be decoded, which
                 // the null check below covers.
                 image = BitmapFactory.decodeFile(mPhotoFile?.path)

             } catch (e: IOException) {
                 e.printStackTrace()
             }

              if (image != null) {

                  view!!.findViewById<ImageView>(R.id.choosenImage).visibility = View.VISIBLE
                  view!!.findViewById<ImageView>(R.id.choosenImage).setImageBitmap(image)
                  // The preview shows the full image. Only the upload copy is resized, to exactly
                  // 750 by 1024 pixels whatever its aspect ratio, with filtering off.
                  image = Bitmap.createScaledBitmap(image, 750, 1024, false);
              }

             imageString = getEncoded64ImageStringFromBitmap(image)

             if(imageString != ""){
                 // Enables the payment button and makes it fully opaque once an encoded receipt is
                 // available.
                 HeaderView.findViewById<Button>(R.id.buttonpayment).isEnabled = true
                 HeaderView.findViewById<Button>(R.id.buttonpayment).alpha = 1f
             }
         }

         if(requestCode == REQUEST_SELECT_IMAGE && resultCode == Activity.RESULT_OK){
             if (data != null) {
                 // The picked image arrives as a content URI, so it is read through the content
                 // resolver. use closes the stream after decoding, and also copes with a null
                 // stream.
                 val inputStream : InputStream? = data.data?.let { activity?.contentResolver?.openInputStream(it) }

                 var image = inputStream.use { BitmapFactory.decodeStream(it) }

                 if (image != null) {

                     view!!.findViewById<ImageView>(R.id.choosenImage).visibility = View.VISIBLE
                     view!!.findViewById<ImageView>(R.id.choosenImage).setImageBitmap(image)
                     image = Bitmap.createScaledBitmap(image, 750, 1024, false);
                 }

                 imageString = getEncoded64ImageStringFromBitmap(image)

                 if(imageString != ""){
                     HeaderView.findViewById<Button>(R.id.buttonpayment).isEnabled = true
                     HeaderView.findViewById<Button>(R.id.buttonpayment).alpha = 1f
                 }
             }
         }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults, as when the prompt is dismissed, falls into the denied branch. A
        // grant goes straight to the camera.
        if (requestCode == REQUEST_CAPTURE_IMAGE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Toast.makeText(context, "camera permission granted", Toast.LENGTH_LONG).show()
                dispatchTakePictureIntent()

            } else {
                Toast.makeText(context, "camera permission denied", Toast.LENGTH_LONG).show()
            }
        }
        //handle result of picked image
        if (requestCode == PERMISSION_CODE) {
            // On a grant the gallery picker opens directly, so the user does not have to tap the
            // chooser again.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //permission from popup granted

                pickImageFromGallery()

            } else {
                //permission from popup denied
                Toast.makeText(context, "Permission denied", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Shared by the bank statement list and the delivery image list. view is the fragment's root,
     * where the full-screen image view lives.
     */
    inner class driverImageListAdapter(var dataList: List<String>, var view: View) : RecyclerView.Adapter<driverImageListVH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): driverImageListVH {
            return driverImageListVH((LayoutInflater.from(parent.context).inflate(R.layout.image_item, parent, false)))
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        override fun onBindViewHolder(holder: driverImageListVH, position: Int) {
            // Each entry in dataList is handed to Picasso as the image location for its row.
            Picasso.get()
                    .load(dataList[position])
                    .into(holder.image)

            // shows the tapped image in the full screen view
            holder.image.setOnClickListener{

                // The tapped entry is loaded into the full-screen view and the toggle is flipped.
                // If the image is already showing, the toggle hides it instead.
                Picasso.get()
                        .load(dataList[position])
                        .into(view.findViewById<ImageView>(R.id.fullScreen))
                showHideZoomImage(view)

            }


        }
    }

    inner class driverImageListVH(item: View) : RecyclerView.ViewHolder(item) {
        /**
         * Looked up once, when the holder is created, so binding does not search the row again.
         */
        var image: ImageView = item.findViewById(R.id.image)
    }


}
