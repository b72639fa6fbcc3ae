/*
 * Shows a screen of area images. Each of two areas is dimmed and labelled as coming soon unless
 * its AppConstants activation flag is "1". Tapping an activated area stores its area code and
 * coordinates in AppConstants, then opens CategoriesActivity. A third image swaps this fragment
 * for a WebViewFragment showing a fixed page, kept on the back stack. The action bar title is
 * first cleared in onCreateView through MainActivity, then set to the dashboard title in
 * onViewCreated, which runs later.
 */
package com.dd.thawab.ui.dashboard

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.dd.thawab.R
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.ui.categories.CategoriesActivity
import com.dd.thawab.ui.main.MainActivity
import com.dd.thawab.ui.webView.WebViewFragment

class AreasFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val rootView = inflater.inflate(R.layout.fragment_areas, container, false)

        // Areas whose map is not yet activated are dimmed and marked as coming soon
        if (AppConstants.activateMakkaMap != "1") {
            rootView.findViewById<ImageView>(R.id.meccaImage).alpha = 0.5f
            rootView.findViewById<TextView>(R.id.meccaText).text =
                getString(R.string.mecca) + "  ( " + getString(R.string.soon) + " )"
        }
        if (AppConstants.activateMadinahMap != "1") {
            rootView.findViewById<ImageView>(R.id.medinaImage).alpha = 0.5f
            rootView.findViewById<TextView>(R.id.medinaText).text =
                getString(R.string.medina) + "  ( " + getString(R.string.soon) + " )"
        }

        // Listeners are attached to the freshly inflated view before it is returned, so the images
        // respond as soon as they are shown.
        buttonsActions(rootView)

        (activity as MainActivity).setActionBarTitle("")
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = activity as AppCompatActivity
        val actionBar = activity.supportActionBar
        actionBar?.title = getString(R.string.title_activity_dashboard)
    }

    fun buttonsActions(view: View) {
        view.findViewById<ImageView>(R.id.meccaImage).setOnClickListener {
            // The flag is checked again at tap time, so a dimmed area's image stays clickable but
            // does nothing.
            if (AppConstants.activateMakkaMap == "1") {
                // The selection travels only through AppConstants, not intent extras, so these
                // three assignments must come before startActivity.
                AppConstants.selectedArea = "1"
                AppConstants.selectedPlacesLat = 21.422487
                AppConstants.selectedPlacesLong = 39.826206
                val intent = Intent(context, CategoriesActivity::class.java)
                startActivity(intent)
            }
        }
        view.findViewById<ImageView>(R.id.medinaImage).setOnClickListener {
            if (AppConstants.activateMadinahMap == "1") {
                AppConstants.selectedArea = "2"
                AppConstants.selectedPlacesLat = 24.470901
                AppConstants.selectedPlacesLong = 39.612236
                val intent = Intent(context, CategoriesActivity::class.java)
                startActivity(intent)
            }
        }
        view.findViewById<ImageView>(R.id.maroofImage).setOnClickListener {
            val fragment = WebViewFragment.newInstance()
            fragment.openUrlString = "https://maroof.sa/109019"
            // activity!! throws if the fragment is no longer attached when tapped; replace swaps
            // this fragment out of main_activity_container, and Back restores it.
            activity!!.supportFragmentManager.beginTransaction()
                .replace(R.id.main_activity_container, fragment)
                .addToBackStack("WebViewFragment") // if written, this transaction will be added to backstack
                .commit()
        }
    }
}
