/*
 * Robolectric tests drive the catalogue screen from the area tile on the main screen through main
 * categories, sub-categories, the dashboard map and the partner list. They check the rendered
 * rows, titles, dialogs, toasts and marker icons. openArea loads the settings through the splash
 * screen, opens the main screen, taps a tile and starts the categories screen from the intent that
 * tap produced. It keeps the controller in screen so a test can recreate the activity. The list
 * helpers wait until an adapter reports an exact item count before any row is read. The tests
 * share static AppConstants state, such as the activation flags and selectedPlacesList, and check
 * it directly.
 */
package com.dd.thawab

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.View.MeasureSpec
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.models.PlacesResult
import com.dd.thawab.ui.cart.ui.shoppingfragment.ShippingRecipientsFormFragment
import com.dd.thawab.ui.categories.CategoriesActivity
import com.dd.thawab.ui.dashboard.DashboardFragment
import com.dd.thawab.ui.dashboard.PartnerFragment
import com.dd.thawab.ui.main.MainActivity
import com.dd.thawab.ui.splash.SplashActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.Marker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class CatalogueTest : AppTest() {
    /**
     * Set only by openArea, so a test that recreates the screen must call openArea first. After
     * recreate, get() returns the new instance, so the test reads it afresh each time.
     */
    private lateinit var screen: ActivityController<CategoriesActivity>

    /** Settings from the store as the splash loads them, then the area tile tapped on the main screen. */
    private fun openArea(tile: Int = R.id.meccaImage): CategoriesActivity {
        // Clearing both flags first means the wait below sees values the splash loads in this
        // test, not values left over from an earlier test.
        AppConstants.activateMakkaMap = ""
        AppConstants.activateMadinahMap = ""
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        waitFor("settings") { AppConstants.activateMakkaMap == "1" && AppConstants.activateMadinahMap == "1" }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(tile).performClick()
        // Built from the intent the tile click started, so whatever the tile put on that intent
        // reaches the categories screen.
        screen = Robolectric.buildActivity(CategoriesActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        return screen.get()
    }

    /**
     * A fixed measure and layout of 1080 by 1920 makes the RecyclerView bind holders for the
     * positions that fit. A position outside that area has no holder, so the !! throws.
     */
    private fun RecyclerView.row(i: Int): View {
        measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Waits until the adapter reports exactly size items. A list that settles at any other count
     * leaves the wait unmet instead of returning a half-loaded list.
     */
    private fun CategoriesActivity.list(id: Int, size: Int): RecyclerView {
        waitFor("$size rows") { findViewById<RecyclerView>(id)?.adapter?.itemCount == size }
        return findViewById(id)
    }

    /**
     * Returns the text of view name in each of the first size rows, in adapter order, so order
     * mismatches fail the equality checks.
     */
    private fun CategoriesActivity.names(id: Int, size: Int, name: Int) =
        list(id, size).let { l -> (0 until size).map { l.row(it).findViewById<TextView>(name).text.toString() } }

    /**
     * The reified T lets the wait test the fragment's runtime type in catContainer. The cast after
     * it cannot fail once the wait is met.
     */
    private inline fun <reified T : Fragment> CategoriesActivity.shown(): T {
        waitFor(T::class.java.simpleName) { supportFragmentManager.findFragmentById(R.id.catContainer) is T }
        return supportFragmentManager.findFragmentById(R.id.catContainer) as T
    }

    /** Taps main category [main] and then its sub-category [sub]. */
    private inline fun <reified T : Fragment> CategoriesActivity.openSub(main: Int, sub: Int): T {
        list(R.id.catList, 3).row(main).findViewById<View>(R.id.catImage).performClick()
        list(R.id.subCatList, 2).row(sub).findViewById<View>(R.id.catImage).performClick()
        return shown()
    }

    /**
     * The map arrives through the getMapAsync callback. The wait counts only markers that carry a
     * tag, so untagged markers never count toward places.
     */
    private fun DashboardFragment.map(places: Int): GoogleMap {
        var map: GoogleMap? = null
        (childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        waitFor("$places place markers") { map != null && map!!.markers.count { it.tag != null } == places }
        return map!!
    }

    /**
     * first throws when no tagged marker has that place name, failing the test at the lookup.
     */
    private fun GoogleMap.place(name: String): Marker = markers.first { (it.tag as? PlacesResult)?.placeName == name }

    private fun CategoriesActivity.products(size: Int) = list(R.id.dashboard_RV, size)

    /**
     * Returns an empty string while the hint is hidden, so tests compare against "" to assert that
     * nothing is selected.
     */
    private fun CategoriesActivity.hint() = findViewById<TextView>(R.id.placesHintText).let {
        if (it.visibility == View.VISIBLE) it.text.toString() else ""
    }

    private fun alertText(): String = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    /**
     * Reads, through the shadow, the resource id the drawable was created from, which lets the
     * test compare check icons.
     */
    private fun ImageView.resId() = shadowOf(drawable).createdFromResId

    @Test
    fun mainCategoryOpensItsSubCategoriesTitledAndColouredWithIt() {
        val act = openArea()
        // The main list shows its three categories in server order.
        assertEquals(listOf("Mosque water", "Meals", "Expiations and aid"), act.names(R.id.catList, 3, R.id.catName))

        // Tapping the first category's image swaps in its sub-categories. The title and colours
        // come from that category.
        act.list(R.id.catList, 3).row(0).findViewById<View>(R.id.catImage).performClick()
        assertEquals(listOf("Water cartons", "Water coolers"), act.names(R.id.subCatList, 2, R.id.catName))
        val title = act.findViewById<TextView>(R.id.titleText)
        assertEquals(act.getString(R.string.selectTypeOf) + " Mosque water", title.text.toString())
        assertEquals(Color.parseColor("#1E88E5"), (title.background as ColorDrawable).color)
        assertEquals(Color.parseColor("#42A5F5"), act.list(R.id.subCatList, 2).row(0).findViewById<TextView>(R.id.catName).currentTextColor)

        // A main category listed with no sub-categories has them fetched by its id.
        act.onBackPressedDispatcher.onBackPressed()
        act.list(R.id.catList, 3).row(2).findViewById<View>(R.id.catImage).performClick()
        assertEquals(listOf("Expiation meals", "Family aid"), act.names(R.id.subCatList, 2, R.id.catName))
        assertEquals(act.getString(R.string.selectTypeOf) + " Expiations and aid", act.findViewById<TextView>(R.id.titleText).text.toString())
    }

    @Test
    fun placeChosenOnTheMapAndAProductOpenTheRecipientsForm() {
        val act = openArea()
        // Opens the first sub-category of the first main category, whose dashboard map has four
        // tagged places and two products.
        val dash = act.openSub<DashboardFragment>(0, 0)
        val map = dash.map(4)
        assertEquals(setOf("Al-Rajhi Mosque", "Al-Taqwa Mosque", "Bilal Mosque", "Al-Noor Mosque"),
            map.markers.mapNotNull { (it.tag as? PlacesResult)?.placeName }.toSet())
        assertEquals(listOf("Water carton 330 ml", "Water carton 200 ml"), act.names(R.id.dashboard_RV, 2, R.id.item_title))

        // A product tapped before any place is chosen raises the select-place alert instead of
        // opening the form.
        act.products(2).row(0).performClick()
        assertEquals(act.getString(R.string.selectPlaceAlert), alertText())

        // Choosing one place sets the hint count to 1. The product tap then opens the form
        // carrying product 101 and place 1103.
        map.clickMarker(map.place("Bilal Mosque"))
        assertEquals(act.getString(R.string.placesHintText) + " : 1", act.hint())
        act.products(2).row(0).performClick()
        val form = act.shown<ShippingRecipientsFormFragment>()
        assertEquals("101", form.product!!.productId)
        assertEquals(listOf("1103"), form.selectedPlaces.map { it.id })

        // Back to the map: its places are drawn again, the chosen one still marked.
        act.onBackPressedDispatcher.onBackPressed()
        // The map is rebuilt after back, so markers are looked up again. The chosen place keeps
        // the green pin and the others stay red.
        val again = act.shown<DashboardFragment>().map(4)
        assertEquals(R.drawable.ic_map_pin_green, again.place("Bilal Mosque").icon.resourceId)
        assertEquals(R.drawable.ic_map_pin_red, again.place("Al-Noor Mosque").icon.resourceId)
    }

    @Test
    fun markerTapSelectsItsPlaceAndTheNextTapDeselectsIt() {
        val act = openArea()
        // The second main category's first sub-category shows three places with the distribute pin
        // icons.
        val map = act.openSub<DashboardFragment>(1, 0).map(3)
        val a = map.place("Haram gate 79 point")
        val b = map.place("Ajyad tunnel point")
        // Each tap toggles a place. Two taps on two places give a count of 2, and a second tap on
        // a turns it red again.
        map.clickMarker(a)
        map.clickMarker(b)
        assertEquals(act.getString(R.string.placesHintText) + " : 2", act.hint())
        assertEquals(R.drawable.ic_distribute_map_pin_green, a.icon.resourceId)
        map.clickMarker(a)
        assertEquals(act.getString(R.string.placesHintText) + " : 1", act.hint())
        assertEquals(R.drawable.ic_distribute_map_pin_red, a.icon.resourceId)
        // After a is deselected, only b's place id stays in the shared selectedPlacesList.
        assertEquals(listOf("1202"), AppConstants.selectedPlacesList!!.map { it.id })
        map.clickMarker(b)
        // With no place left, the hint hides, so hint() returns "".
        assertEquals("", act.hint())
        assertEquals(R.drawable.ic_distribute_map_pin_red, b.icon.resourceId)
    }

    @Test
    fun productNeedsTheMinimumQuantityPerChosenPlace() {
        // The Madinah tile leads to a catalogue whose first main category has a cooler
        // sub-category second.
        val act = openArea(R.id.medinaImage)
        // The cooler takes no minimum from the settings, but one per place: 1 over 2 places is 0.
        val coolers = act.openSub<DashboardFragment>(0, 1).map(4)
        // Two places are chosen, so the cooler's minimum works out to 1, as in the comment above.
        coolers.clickMarker(coolers.place("Al-Ghamama Mosque"))
        coolers.clickMarker(coolers.place("Abu Bakr Mosque"))
        act.products(1).row(0).performClick()
        assertEquals(act.getString(R.string.minQuantityAlert) + " 1", alertText())

        act.onBackPressedDispatcher.onBackPressed()
        // Back from the dashboard to the sub list, then the first sub-category, water cartons.
        act.list(R.id.subCatList, 2).row(0).findViewById<View>(R.id.catImage).performClick()
        val cartons = act.shown<DashboardFragment>().map(4)
        // Selects every tagged marker, which is all four places, before the products are tapped.
        cartons.markers.filter { it.tag != null }.forEach { cartons.clickMarker(it) }
        assertEquals(listOf("Water carton 330 ml", "Zamzam carton"), act.names(R.id.dashboard_RV, 2, R.id.item_title))
        // The settings ask 2 per place: 6 cartons over 4 places give 1 each, 10 give 2 each.
        act.products(2).row(1).performClick()
        assertEquals(act.getString(R.string.minQuantityAlert) + " 2", alertText())
        act.products(2).row(0).performClick()
        // 10 cartons over 4 places meets the minimum of 2 per place, so the form opens with all
        // four places.
        assertEquals(4, act.shown<ShippingRecipientsFormFragment>().selectedPlaces.size)
    }

    @Test
    fun partnerPickedFromTheListIsShownOnTheNextScreen() {
        val act = openArea()
        // The third main category's first sub-category opens the partner screen, where the pickup
        // option stays hidden.
        act.openSub<PartnerFragment>(2, 0)
        assertEquals(View.GONE, act.findViewById<View>(R.id.RestaurantLayout).visibility)
        assertEquals(listOf("Ikram Charity", "Itaam Food Bank"), act.names(R.id.partnerList, 2, R.id.partnerName))

        // Next with no partner chosen only shows a toast and stays on the partner screen.
        act.findViewById<View>(R.id.nextBtn).performClick()
        assertEquals(act.getString(R.string.chooseDeliveryPartner), ShadowToast.getTextOfLatestToast())

        // Tapping the delivery option shows the partner list.
        act.findViewById<View>(R.id.deliveryPartnerLayout).performClick()
        val list = act.list(R.id.partnerList, 2)
        // Tapping row 0 and then row 1 leaves only row 1 checked, so the list holds a single
        // choice.
        list.row(0).performClick()
        list.row(1).performClick()
        assertEquals(listOf(R.drawable.unchecked, R.drawable.checked),
            (0..1).map { list.row(it).findViewById<ImageView>(R.id.checkedImage).resId() })
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.expiationReasonsList).visibility)
        // Choosing a partner shows the four expiation reasons.
        act.list(R.id.expiationReasonsList, 4)

        // Next opens the dashboard, whose partner block shows the chosen partner's name under the
        // selected-partner title.
        act.findViewById<View>(R.id.nextBtn).performClick()
        act.shown<DashboardFragment>()
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.partnerLayout).visibility)
        assertEquals(act.getString(R.string.selectedPartner), act.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("Itaam Food Bank", act.findViewById<TextView>(R.id.partnerName).text.toString())
    }

    @Test
    fun pickupGoesStraightToTheMapWhereOnePlaceIsKept() {
        val act = openArea()
        // In the second main category's second sub-category, the pickup option is shown, and
        // tapping it skips the partner list.
        act.openSub<PartnerFragment>(1, 1)
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.RestaurantLayout).visibility)
        act.findViewById<View>(R.id.RestaurantLayout).performClick()
        val dash = act.shown<DashboardFragment>()
        // Pickup sets place type 4, and the map shows two offices.
        assertEquals("4", dash.placeTypeId)
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.mapLayout).visibility)
        val map = dash.map(2)
        val a = map.place("Makkah family office")
        val b = map.place("Al-Hujun charity office")
        // Tapping b after a keeps only b. The hint stays at 1, a returns to red and only 1402
        // remains in selectedPlacesList.
        map.clickMarker(a)
        map.clickMarker(b)
        assertEquals(act.getString(R.string.placesHintText) + " : 1", act.hint())
        assertEquals(R.drawable.ic_restaurant_map_pin_red, a.icon.resourceId)
        assertEquals(R.drawable.ic_restaurant_map_pin_green, b.icon.resourceId)
        assertEquals(listOf("1402"), AppConstants.selectedPlacesList!!.map { it.id })
    }

    @Test
    fun categoryLoaderClosesWhenTheScreenGoesBeforeTheReply() {
        // Built without an intent and only created and started, so the latest dialog is the
        // main-category loader still waiting for its reply.
        val ctl = Robolectric.buildActivity(CategoriesActivity::class.java).create().start()
        val mainLoader = ShadowDialog.getLatestDialog()
        // Stopping and destroying before the reply must dismiss that loader.
        ctl.stop().destroy()
        assertFalse(mainLoader.isShowing)

        val act = openArea()
        // The third category lists no sub-categories, so tapping it fetches them.
        // executePendingTransactions commits the fragment so its loader is the latest dialog.
        act.list(R.id.catList, 3).row(2).findViewById<View>(R.id.catImage).performClick()
        act.supportFragmentManager.executePendingTransactions()
        val subLoader = ShadowDialog.getLatestDialog()
        // Back before the sub-category reply must close that loader too.
        act.onBackPressedDispatcher.onBackPressed()
        assertFalse(subLoader.isShowing)
    }

    @Test
    fun recreatedScreenKeepsTheSubCategoryAndTheDashboardShown() {
        openArea().list(R.id.catList, 3).row(0).findViewById<View>(R.id.catImage).performClick()
        // Recreating while the sub list is shown restores the same two sub-categories.
        screen.recreate()
        assertEquals(listOf("Water cartons", "Water coolers"), screen.get().names(R.id.subCatList, 2, R.id.catName))

        screen.get().list(R.id.subCatList, 2).row(1).findViewById<View>(R.id.catImage).performClick()
        screen.get().shown<DashboardFragment>()
        // Recreating on the cooler dashboard restores place type 1 and its single product.
        screen.recreate()
        val dash = screen.get().shown<DashboardFragment>()
        assertEquals("1", dash.placeTypeId)
        assertEquals(listOf("Water cooler"), screen.get().names(R.id.dashboard_RV, 1, R.id.item_title))
    }

    @Test
    fun partnerListAddsTheNextPageOnScrollAndKeepsItsPlace() {
        val act = openArea()
        act.openSub<PartnerFragment>(1, 1)
        // The first page of partners holds 25 rows, starting with the first partner name.
        val list = act.list(R.id.partnerList, 25)
        assertEquals("Al-Baik Makkah", list.row(0).findViewById<TextView>(R.id.partnerName).text.toString())
        // A height of 500 lays out only a few rows, so scrolling has room to move and the end of
        // the list can be reached.
        fun layOut() {
            list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 500)
        }
        layOut()
        // A scroll larger than the list reaches its end and requests the next page, which brings
        // the count to 27.
        list.scrollBy(0, 100_000)
        act.list(R.id.partnerList, 27)
        layOut()
        // A first visible position above zero after the rows are added shows that appending did
        // not reset the list to the top.
        assertTrue((list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() > 0)
        // The laid-out end of the list asks for a further page; its reply is let in before the test ends.
        waitFor("the next page's reply") { !ShadowDialog.getLatestDialog().isShowing }
    }
}
