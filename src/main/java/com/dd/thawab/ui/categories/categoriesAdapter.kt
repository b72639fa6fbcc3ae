/*
 * Binds CategoryModel items to cat_item rows with a rounded image and name, and turns a tap on the
 * image into a fragment swap in the host's catContainer. When main is "1", the rows are top-level
 * categories and a tap opens SubCatFragment with the item's subCats. Any other value treats the
 * rows as subcategories, and a tap opens PartnerFragment or DashboardFragment by placeTypeId.
 * Before each swap, the choice is recorded in shared AppConstants fields that later screens can
 * read.
 */
package com.dd.thawab.ui.categories

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.dd.thawab.R
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.models.CategoryModel
import com.dd.thawab.ui.categories.categoriesFragments.SubCatFragment
import com.dd.thawab.ui.dashboard.DashboardFragment
import com.dd.thawab.ui.dashboard.PartnerFragment

/**
 * context must be an AppCompatActivity whose layout contains catContainer, since click handlers
 * cast it and replace that container.
 */
class categoriesAdapter(
    var dataList: List<CategoryModel>,
    var context: Context,
    var main: String
) : RecyclerView.Adapter<categorisViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): categorisViewHolder {
        return categorisViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.cat_item, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return dataList.size;
    }

    override fun onBindViewHolder(holder: categorisViewHolder, position: Int) {
        val item = dataList[position]
        holder.catName.text = item.categoryName;
        // Only subcategory rows are tinted. Color.parseColor throws IllegalArgumentException for a
        // non-empty string it cannot parse, such as a missing '#'.
        if (item.hexaColor != "" && main !="1"){
            holder.catName.setTextColor(Color.parseColor(item.hexaColor))
        }
        Glide.with(context)
            .load(item.categoryImage)
            .transform(CenterCrop(), RoundedCorners(16))
            .into(holder.catImage);
        holder.catImage.setOnClickListener {
            // Set on every tap, even when hexaColor is empty, so it overwrites the colour from any
            // earlier choice.
            AppConstants.selectedCatColor = item.hexaColor;
            when (main) {
                "1" -> {
                    AppConstants.selectedCatName = item.categoryName;
                    AppConstants.selectedCatId = item.categoryId;
                    AppConstants.selectedMainCat = item;
                    val fragment = SubCatFragment()
                    fragment.categoryId = "" + item.categoryId;
                    // The cast throws if subCats is not an ArrayList at runtime.
                    fragment.catList = item.subCats as ArrayList<CategoryModel>;
                    val transaction =
                        (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                    transaction.replace(R.id.catContainer, fragment)
                    // Kept on the back stack so that back returns to the list that was replaced.
                    transaction.addToBackStack("SubCatFragment")
                    transaction.commit()
                }
                else -> {
                    AppConstants.selectedSubCat = item;
                    // A null value leaves the previous activatePickup in place rather than
                    // clearing it.
                    if (item.activatePickup != null)
                    {
                        AppConstants.activatePickup = item.activatePickup
                    }


                    // For example, placeTypeId "3" opens PartnerFragment, while "1" or any value
                    // other than "3" and "4" opens DashboardFragment.
                    if (item.placeTypeId == "3" || item.placeTypeId == "4") {
                        val fragment = PartnerFragment()
                        fragment.categoryId = item.categoryId.toString()
                        fragment.placeTypeId = item.placeTypeId.toString()
                        (context as AppCompatActivity)
                            .supportFragmentManager
                            .beginTransaction()
                            .replace(R.id.catContainer, fragment)
                            .addToBackStack("PartnerFragment")
                            .commit()

                    } else {
                        val fragment = DashboardFragment()
                        fragment.categoryId = item.categoryId.toString()
                        fragment.placeTypeId = item.placeTypeId.toString()
                        val transaction =
                            (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                        transaction.replace(R.id.catContainer, fragment)
                        transaction.addToBackStack("DashboardFragment")
                        transaction.commit()

                    }


                }
            }
        }
    }
}
