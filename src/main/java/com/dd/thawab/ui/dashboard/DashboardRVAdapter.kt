/*
 * Binds a list of products to dashboard cards in a RecyclerView and turns a tap on a card into
 * navigation to the shipping recipients form. Each bind fills the card's text and image, colours
 * it from the shared selected category colour, and attaches two click handlers. Tapping the image
 * shows the product description in a dialog. Tapping the card checks the shared place selection
 * and the minimum quantity, then builds and shows the form. The adapter reads this shared state
 * from AppConstants rather than owning it, so those values must be set before a card is tapped.
 */
package com.dd.thawab.ui.dashboard

import android.app.ProgressDialog
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.dd.thawab.R
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.models.products
import com.dd.thawab.ui.cart.ui.shoppingfragment.ShippingRecipientsFormFragment
import com.squareup.picasso.Picasso
import org.jetbrains.anko.alert
import org.jetbrains.anko.yesButton

/**
 * expiationId and placeTypeId are copied unchanged into every form opened from this list.
 * placeTypeId "3" selects the branch that skips the per-place quantity check.
 */
class DashboardRVAdapter(
    var dataList: List<products>,
    var context: Context,
    var expiationId: String,
    var placeTypeId: String,
    var progressLoader: ProgressDialog
) :
    RecyclerView.Adapter<DashboardRVViewHolder>() {



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DashboardRVViewHolder {
        // Inflate the cell layout and pass it to the view holder
        val cellForRow =
            LayoutInflater.from(parent.context).inflate(R.layout.cell_product_dashboard, parent, false)
        return DashboardRVViewHolder(cellForRow)
    }

    override fun getItemCount(): Int {
        // This way the adapter knows how many cells not to exceed
        return dataList.count()
    }

    override fun onBindViewHolder(holder: DashboardRVViewHolder, position: Int) {

        // We use the row number to bind the appropriate view
        val itemRow = dataList[position]

        // Assigning row values to each label in the cell
        holder.itemTitle.text = itemRow.productName.toString()
        holder.item_discription.text = itemRow.productDescription.toString()
        // Package text is the package quantity followed by the product identifier, separated by a
        // space.
        holder.itemPackageTitle.text = "${itemRow.productPackage} ${itemRow.productidentifier}"
        holder.itemPrice.text = "${itemRow.packagePrice} ${itemRow.productCurrency.toString()}"

        // If the shared colour string cannot be parsed, parseColor throws and a fixed fallback
        // colour is used instead. The same rule repeats for the package title text and the price
        // background.
        holder.itemTitle.setTextColor(
            try {
                Color.parseColor(AppConstants.selectedCatColor)
            } catch (e: Exception) {
                Color.rgb(16, 137, 124)
            }
        )

        holder.itemPackageTitle.setTextColor(
            try {
                Color.parseColor(AppConstants.selectedCatColor)
            } catch (e: Exception) {
                Color.rgb(16, 137, 124)
            }
        )

        holder.itemPrice.setBackgroundColor(
            try {
                Color.parseColor(AppConstants.selectedCatColor)
            } catch (e: Exception) {
                Color.rgb(16, 137, 124)
            }
        )
        // The logo drawable is shown while the image loads.
        Picasso.get().load(itemRow.productImage.toString())
            .placeholder(R.drawable.logo).into(holder.itemImage)


        // Uses the product description as the dialog message and the name as its title, with only
        // an OK button to dismiss it.
        holder.itemImage.setOnClickListener{
            context.alert (itemRow.productDescription,itemRow.productName) {
                positiveButton(context.getString(R.string.ok)) {
                }
            }.show()
        }



        holder.itemView.setOnClickListener {

            // Products whose acceptSettingMinimumStock is "0" ignore the shared minimum and need
            // only one unit per place.
            var minQ = AppConstants.minOrderQuantity!!

            if(itemRow.acceptSettingMinimumStock == "0"){
                minQ = 1

            }

            // For place type "3", the tap is blocked only when no places are selected and no
            // partner is set. No minimum quantity check runs, and the selected places are not
            // passed to the form.
            if(placeTypeId == "3"){

                if(AppConstants.selectedPlacesList?.size ==0 && AppConstants.partnerModel == null ){

                    context.alert (R.string.selectPlaceAlert) {
                        yesButton {

                        }
                    }.show()

                }else {
                    val recipientsFormFragment = ShippingRecipientsFormFragment.newInstance()
                    recipientsFormFragment.product = itemRow
                    recipientsFormFragment.productTotalQuantity = itemRow.productPackage!!.toInt()
                    recipientsFormFragment.productTotalQuantityCost = itemRow.packagePrice?.toDouble() ?: 0.0

                    // Total cost is the number of selected places times the package price, so 3
                    // places at a price of 20 gives 60.
                    recipientsFormFragment.totalCartCost =  AppConstants.selectedPlacesList!!.size.toDouble() * itemRow.packagePrice!!.toDouble()

                    recipientsFormFragment.expiationId = expiationId
                    recipientsFormFragment.placeTypeId = placeTypeId

                    (context as AppCompatActivity).supportFragmentManager.beginTransaction().apply {
                        // Replaces the container's content and adds the transaction to the back
                        // stack, so Back returns to the dashboard list.
                        replace(R.id.catContainer, recipientsFormFragment)
                        addToBackStack(R.string.shippingRecipient.toString())
                        commit()
                    }

                }

            }else {

                // Every other place type needs at least one selected place, which also keeps the
                // division below from dividing by zero.
                if (AppConstants.selectedPlacesList?.size == 0) {

                    context.alert (R.string.selectPlaceAlert) {
                        yesButton {

                        }
                    }.show()

                } else {


                    // Integer division gives the units each place receives. For example, 10 units
                    // over 3 places gives 3, which triggers the alert when minQ is 5.
                    if (itemRow.productPackage!!.toInt() / AppConstants.selectedPlacesList!!.size < minQ) {

                        context.alert (context.getString(R.string.minQuantityAlert) + " "+minQ) {
                            yesButton {

                            }
                        }.show()

                    } else {
            val recipientsFormFragment = ShippingRecipientsFormFragment.newInstance()
            recipientsFormFragment.product = itemRow
            // Unlike the place type "3" branch, this branch passes the selected places list to the
            // form.
            recipientsFormFragment.selectedPlaces = AppConstants.selectedPlacesList!!
            recipientsFormFragment.productTotalQuantity = itemRow.productPackage!!.toInt()
                        recipientsFormFragment.productTotalQuantityCost = itemRow.packagePrice?.toDouble() ?: 0.0

                        recipientsFormFragment.totalCartCost =  AppConstants.selectedPlacesList!!.size.toDouble() * itemRow.packagePrice!!.toDouble()

            recipientsFormFragment.expiationId = expiationId
            recipientsFormFragment.placeTypeId = placeTypeId

            (context as AppCompatActivity).supportFragmentManager.beginTransaction().apply {
                replace(R.id.catContainer, recipientsFormFragment)
                addToBackStack(R.string.shippingRecipient.toString())
                commit()
            }

        }
    }
    }

        }


    }


}
