/*
 * Lets the user choose between a one-time order and a monthly subscription and, for a
 * subscription, pick a period of 1 to 12 months and a first due date. Choices are shared with the
 * rest of the app through global fields on AppConstants. They are read back when the view is
 * created. The order type is written as soon as the radio selection changes. The period and date
 * are written only when submit passes validation. Submitting pops this fragment off the back
 * stack, so the caller sees the result only through AppConstants.
 */
package com.dd.thawab.ui.cart.ui.shoppingfragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.DatePicker
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.dd.thawab.R
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.models.PlacesResult

import java.text.SimpleDateFormat
import java.util.Date

import org.jetbrains.anko.sdk27.coroutines.onCheckedChange

class SubscriptionFormFragment : Fragment() {
    companion object {
        /**
         * No arguments are passed in; earlier choices are picked up from AppConstants in
         * onViewCreated instead.
         */
        fun newInstance(): SubscriptionFormFragment {
            return SubscriptionFormFragment()
        }
    }

    lateinit var rootView: View

    var selectedPlaces = ArrayList<PlacesResult>()
    var productTotalQuantity = 0
    var productTotalQuantityCost = 0.0
    var totalCartCost = 0.0
    lateinit var subscriptionPeriodList: Array<String>
    /**
     * Tells which phase btnSelectDate is in: false means the next press opens the picker, and true
     * means the next press confirms the date.
     */
    var isDatePickerVisible = false
    /**
     * Holds the spinner position as text, "1" to "12", which is also the number of months. It is
     * an empty string when the placeholder row 0 is chosen, and null until a choice or restore
     * happens.
     */
    var subscriptionPeriodId: String? = null
    /**
     * Holds the chosen date as Unix seconds in text form. It is set only when the picker is
     * confirmed, or restored from AppConstants.
     */
    var firstOrderDueDateUnixTime: String? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_subscription_form, container, false)
        return rootView // We have to return this view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When the saved type is 1, the pending period and date are restored as well, so submit
        // can pass validation without choosing them again. These checks run before the listener
        // below is registered, so they do not trigger it.
        if (AppConstants.orderTypeCheck != null) {
            if (AppConstants.orderTypeCheck == 0) {
                requireView().findViewById<RadioGroup>(R.id.orderTypeRadioGroup)
                        .check(R.id.one_time_check)
            } else if (AppConstants.orderTypeCheck == 1) {
                requireView().findViewById<RadioGroup>(R.id.orderTypeRadioGroup)
                        .check(R.id.monthly_subscription_check)
                subscriptionPeriodId = AppConstants.subscriptionPeriodId
                firstOrderDueDateUnixTime = AppConstants.firstOrderDueDateUnixTime
            }
        }

        // Each branch reads which button is actually checked. It writes orderTypeCheck at once,
        // before any submit, and shows or hides the subscription controls to match.
        requireView().findViewById<RadioGroup>(R.id.orderTypeRadioGroup)
                .onCheckedChange { _, _ ->
                    if (requireView().findViewById<RadioGroup>(R.id.orderTypeRadioGroup)
                                    .findViewById<RadioButton>(R.id.one_time_check).isChecked) {
                        AppConstants.orderTypeCheck = 0
                        requireView().findViewById<TextView>(R.id.subscriptionHintText).visibility =
                                View.GONE
                        requireView().findViewById<ConstraintLayout>(R.id.subscriptionLayout)
                                .visibility = View.GONE
                        requireView().findViewById<Button>(R.id.btnSelectDate).visibility =
                                View.GONE
                    }

                    if (requireView().findViewById<RadioGroup>(R.id.orderTypeRadioGroup)
                                    .findViewById<RadioButton>(R.id.monthly_subscription_check).isChecked) {
                        AppConstants.orderTypeCheck = 1
                        requireView().findViewById<TextView>(R.id.subscriptionHintText).visibility =
                                View.VISIBLE
                        requireView().findViewById<ConstraintLayout>(R.id.subscriptionLayout)
                                .visibility = View.VISIBLE
                        requireView().findViewById<Button>(R.id.btnSelectDate).visibility =
                                View.VISIBLE
                    }

                }

        requireView().findViewById<Button>(R.id.btnSubmit).setOnClickListener {
            // A null type counts as a one-time order, and leaving skips all validation.
            if (AppConstants.orderTypeCheck == null || AppConstants.orderTypeCheck == 0) {
                fragmentManager?.popBackStack()
            } else {
// check subscription period and due date fields
                if (subscriptionPeriodId.isNullOrEmpty()) {
                    // The period is checked before the date, so only the first missing field is
                    // reported per press.
                    Toast.makeText(requireActivity(), R.string.subscriptionPeriodRequired, Toast.LENGTH_LONG)
                            .show()
                } else if (firstOrderDueDateUnixTime.isNullOrEmpty()) {
                    Toast.makeText(requireActivity(), R.string.subscriptionDueDateRequired, Toast.LENGTH_LONG)
                            .show()
                } else {
                    // The !! operators cannot throw here because isNullOrEmpty was false for both
                    // values. The globals are updated only when both are present.
                    AppConstants.subscriptionPeriodId = subscriptionPeriodId!!
                    AppConstants.firstOrderDueDateUnixTime = firstOrderDueDateUnixTime!!
                    fragmentManager?.popBackStack()
                }
            }
        }

        // The minimum is now plus 86,400,000 ms, which is 24 hours. As a result, the earliest
        // selectable day is tomorrow.
        requireView().findViewById<DatePicker>(R.id.dueDatePicker).minDate =
                System.currentTimeMillis() + 1000 * 60 * 60 * 24

        requireView().findViewById<Button>(R.id.btnSelectDate).setOnClickListener {
            setFirstOrderDate()
        }
        setSubscriptionPeriodSpinner()

    }

    /**
     * The second press hides the picker and formats its day, month and year into the button label.
     * It then parses that label back to get the timestamp.
     */
    fun setFirstOrderDate() {
        if (!isDatePickerVisible) {
            isDatePickerVisible = true
            requireView().findViewById<DatePicker>(R.id.dueDatePicker).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.btnSelectDate).setText(R.string.confirm_date_selection)
        } else {
            isDatePickerVisible = false
            requireView().findViewById<DatePicker>(R.id.dueDatePicker).visibility = View.GONE
            // DatePicker months are zero-based, hence the +1. For example, day 5 with month index
            // 2 produces the label "5-3-" followed by the year.
            requireView().findViewById<Button>(R.id.btnSelectDate).text =
                    "${requireView().findViewById<DatePicker>(R.id.dueDatePicker).dayOfMonth}-${requireView().findViewById<DatePicker>(
                            R.id.dueDatePicker
                    ).month + 1}-${requireView().findViewById<DatePicker>(R.id.dueDatePicker).year}"
            //find the unix time for this date and store it to add to order
            val df = SimpleDateFormat("dd-MM-yyyy")
            // The label has no zero padding, but SimpleDateFormat's default lenient parsing still
            // accepts single digits. The parsed Date is midnight in the device's default time
            // zone.
            val d1: Date = df.parse(requireView().findViewById<Button>(R.id.btnSelectDate).text.toString())
            // Integer division turns milliseconds into whole seconds.
            val unixTime = (d1.time) / 1000
            firstOrderDueDateUnixTime = unixTime.toString()

        }
    }

    /**
     * Reports only a missing period and returns nothing, so the caller cannot tell whether
     * validation passed.
     */
    private fun validateData() {
        if (subscriptionPeriodId.isNullOrEmpty()) {
            Toast.makeText(requireActivity(), R.string.subscriptionPeriodRequired, Toast.LENGTH_LONG)
                    .show()
        }

    }

    /**
     * Builds 13 entries: row 0 is a placeholder title and rows 1 to 12 read "n month". Because of
     * this, a row's index equals its number of months.
     */
    fun setSubscriptionPeriodSpinner() {
        var subscriptionPeriod: Array<String> =
                arrayOf(" ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ")
        subscriptionPeriod[0] = resources.getString(R.string.subscriptionPeriod)
        subscriptionPeriod[1] = "1  ${resources.getString(R.string.month)}"
        subscriptionPeriod[2] = "2  ${resources.getString(R.string.month)}"
        subscriptionPeriod[3] = "3  ${resources.getString(R.string.month)}"
        subscriptionPeriod[4] = "4  ${resources.getString(R.string.month)}"
        subscriptionPeriod[5] = "5  ${resources.getString(R.string.month)}"
        subscriptionPeriod[6] = "6  ${resources.getString(R.string.month)}"
        subscriptionPeriod[7] = "7  ${resources.getString(R.string.month)}"
        subscriptionPeriod[8] = "8  ${resources.getString(R.string.month)}"
        subscriptionPeriod[9] = "9  ${resources.getString(R.string.month)}"
        subscriptionPeriod[10] = "10 ${resources.getString(R.string.month)}"
        subscriptionPeriod[11] = "11 ${resources.getString(R.string.month)}"
        subscriptionPeriod[12] = "12 ${resources.getString(R.string.month)}"

        // The list is kept in the field as well as being handed to the adapter.
        subscriptionPeriodList = subscriptionPeriod

        // subscription period spinner
        requireView().findViewById<Spinner>(R.id.subscriptionPeriodSpinner).adapter =
                ArrayAdapter(
                        activity!!,
                        android.R.layout.simple_spinner_dropdown_item,
                        subscriptionPeriodList
                )
        // Shows a restored period, so the spinner's first selection keeps it instead of clearing it.
        requireView().findViewById<Spinner>(R.id.subscriptionPeriodSpinner).setSelection(subscriptionPeriodId?.toIntOrNull() ?: 0)
        // The listener keeps subscriptionPeriodId in step with the spinner, including the
        // selection the spinner reports when it is first laid out.
        requireView().findViewById<Spinner>(R.id.subscriptionPeriodSpinner).onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                            parent: AdapterView<*>?,
                            view: View?,
                            position: Int,
                            id: Long
                    ) {
                        // Choosing the placeholder row clears the id to an empty string, so submit
                        // then reports the period as missing.
                        if (position != 0) {
                            subscriptionPeriodId = position.toString()
                        } else {
                            subscriptionPeriodId = ""
                        }
                    }

                    // Leaves the previous id unchanged.
                    override fun onNothingSelected(parent: AdapterView<*>?) {
                    }

                }
    }


}
