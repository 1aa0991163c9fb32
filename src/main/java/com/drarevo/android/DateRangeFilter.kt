/*
 * Keeps an optional inclusive range of days, shows it on a chooser button and a clear button, and
 * adds matching bounds on the "created" field to a Firestore query. The range survives recreation
 * through restore and save with a Bundle. A Material date range dialog, tagged so the child
 * fragment manager can find it again, sends picked days back through applyRange. applyRange
 * updates the buttons and calls onChange. Every path reads or writes the one shared range field,
 * and constrain returns the query unchanged while the range is null.
 */
package com.drarevo.android

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.DateValidatorPointBackward
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.firebase.firestore.Query
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Date

/** One day or an inclusive range of whole days on a master records query. */
internal class DateRangeFilter(
    private val fragment: Fragment,
) {
    // Inclusive first and last day; both dates are whole selectable days.
    private var range: Pair<LocalDate, LocalDate>? = null

    /**
     * Drives whether the clear button is shown in renderRange.
     */
    val isActive: Boolean get() = range != null

    fun restore(state: Bundle?) {
        // A missing key leaves the range as it was.
        val start = state?.getString(START_DATE) ?: return
        val end = state.getString(END_DATE) ?: return
        val endDate = LocalDate.parse(end)
        // A saved range ending after today's local date is dropped, because the picker cannot
        // select future days.
        if (!endDate.isAfter(LocalDate.now())) {
            range = LocalDate.parse(start) to endDate
        }
    }

    fun save(state: Bundle) {
        // Writes ISO dates only when a range exists, so restore finds no keys for an empty filter.
        range?.let { (start, end) ->
            state.putString(START_DATE, start.toString())
            state.putString(END_DATE, end.toString())
        }
    }

    /** Wires the date range controls; onChange runs only when the range changes. */
    fun bind(screen: View, onChange: () -> Unit) {
        val bar = screen.findViewById<View>(R.id.dateRangeFilter).apply {
            visibility = View.VISIBLE
        }
        val choose = bar.findViewById<Button>(R.id.dateRangeChoose)
        val clear = bar.findViewById<Button>(R.id.dateRangeClear)
        val manager = fragment.childFragmentManager
        choose.setOnClickListener { showPicker(manager, screen, onChange, choose, clear) }
        clear.setOnClickListener { applyRange(screen, onChange, choose, clear, null) }
        // A dialog that outlived the previous view is found by its tag, and its listener is
        // rebound to these buttons and this callback.
        @Suppress("UNCHECKED_CAST")
        manager.findFragmentByTag(PICKER_TAG)
            ?.let { it as? MaterialDatePicker<androidx.core.util.Pair<Long, Long>> }
            ?.let { bindPicker(it) { applyRange(screen, onChange, choose, clear, it) } }
        renderRange(choose, clear)
    }

    private fun renderRange(choose: Button, clear: Button) {
        // If start equals end, the button shows that one ISO date; otherwise it uses the two-date
        // string, and with no range it uses the all-dates text.
        choose.text = range?.let { (start, end) ->
            if (start == end) start.toString()
            else fragment.getString(R.string.date_filter_range, start, end)
        } ?: fragment.getString(R.string.date_filter_all_dates)
        clear.isVisible = isActive
    }

    // Skips screens that finished while the dialog was open and unchanged results.
    private fun applyRange(
        screen: View,
        onChange: () -> Unit,
        choose: Button,
        clear: Button,
        selected: Pair<LocalDate, LocalDate>?,
    ) {
        // A callback from an older view is ignored. Pair equality also makes choosing the same
        // range again, or clearing an empty filter, a no-op.
        if (fragment.view != screen || selected == range) return
        range = selected
        renderRange(choose, clear)
        onChange()
    }

    private fun showPicker(
        manager: FragmentManager,
        screen: View,
        onChange: () -> Unit,
        choose: Button,
        clear: Button,
    ) {
        // Showing a dialog after the state is saved would throw, and a second tap while the dialog
        // is open does nothing.
        if (manager.isStateSaved ||
            manager.findFragmentByTag(PICKER_TAG) != null) return
        val today = LocalDate.now()
        // The picker works in UTC midnight milliseconds, so local date D becomes D at 00:00 UTC.
        val todayUtc = today.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        // Keeps calendar months from running past today and rejects days after todayUtc.
        val constraints = CalendarConstraints.Builder()
            .setEnd(todayUtc)
            .setValidator(DateValidatorPointBackward.before(todayUtc))
            .build()
        val picker = MaterialDatePicker.Builder.dateRangePicker()
            .setTitleText(R.string.date_filter_choose_dates)
            .setPositiveButtonText("")
            .setPositiveButtonContentDescription(R.string.date_filter_apply)
            .setCalendarConstraints(constraints)
            .apply {
                // Preselects the current range only if it ends no later than today, matching the
                // constraints.
                range?.takeIf { it.second <= today }?.let { (start, end) ->
                    setSelection(androidx.core.util.Pair(
                        start.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
                        end.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
                    ))
                }
            }
            .build()
        // Binding happens before show, so confirming reaches this screen's applyRange.
        bindPicker(picker) { applyRange(screen, onChange, choose, clear, it) }
        // Render calendars inside the view-owned dialog, not an Activity host.
        picker.show(manager, PICKER_TAG)
    }

    /** Constrains an already-scoped master records query, without touching pagination. */
    fun constrain(query: Query): Query {
        // A null range returns the query untouched.
        val (start, end) = range ?: return query
        // The bounds form a half-open local-time window: start=end=D gives D 00:00 up to but not
        // including D+1 00:00.
        val zone = ZoneId.systemDefault()
        return query
            .whereGreaterThanOrEqualTo(
                "created", Date.from(start.atStartOfDay(zone).toInstant())
            )
            .whereLessThan(
                "created", Date.from(end.plusDays(1).atStartOfDay(zone).toInstant())
            )
    }

    @Suppress("DEPRECATION")
    private fun bindPicker(
        picker: MaterialDatePicker<androidx.core.util.Pair<Long, Long>>,
        applyRange: (Pair<LocalDate, LocalDate>) -> Unit,
    ) {
        // Runs arrangeActions each time the dialog creates its view, observed only while the host
        // view lives.
        picker.viewLifecycleOwnerLiveData.observe(fragment.viewLifecycleOwner) { owner ->
            if (owner != null) arrangeActions(picker.requireView())
        }
        // Clearing first keeps a rebind from stacking a second listener.
        picker.clearOnPositiveButtonClickListeners()
        picker.addOnPositiveButtonClickListener { selection ->
            val start = selection.first ?: return@addOnPositiveButtonClickListener
            val end = selection.second ?: return@addOnPositiveButtonClickListener
            // Decodes through UTC, mirroring the encoding in showPicker, so the chosen calendar
            // day comes back unchanged.
            applyRange(pickerDay(start) to pickerDay(end))
        }
    }

    private fun arrangeActions(view: View) {
        // Each lookup returns early if the view is absent, leaving the dialog layout unchanged.
        val apply = view.findViewById<Button>(
            com.google.android.material.R.id.confirm_button
        ) ?: return
        if (apply is MaterialButton) {
            apply.setIconResource(R.drawable.ic_date_filter_apply)
            // Tinting with the text colors keeps the icon in step with the button's enabled and
            // pressed colors.
            apply.iconTint = apply.textColors
            apply.iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
            apply.iconPadding = 0
        } else {
            apply.setCompoundDrawablesRelativeWithIntrinsicBounds(
                R.drawable.ic_date_filter_apply, 0, 0, 0
            )
            apply.compoundDrawableTintList = apply.textColors
        }
        val header = view.findViewById<LinearLayout>(com.google.android.material.R.id.fullscreen_header)
            ?: return
        val edit = view.findViewById<View>(com.google.android.material.R.id.mtrl_picker_header_toggle)
            ?: return
        val actions = apply.parent as? LinearLayout ?: return
        // Reordering is only possible when both buttons share one row.
        if (edit.parent != actions) return
        // Apply trails the text entry toggle.
        if (actions.indexOfChild(apply) < actions.indexOfChild(edit)) {
            // Example: in [apply, edit], removing apply moves edit to index 0, so adding at 1
            // gives [edit, apply].
            val params = apply.layoutParams
            actions.removeView(apply)
            actions.addView(apply, actions.indexOfChild(edit) + 1, params)
        }

        // Zeroes the vertical padding and centres the header content, so buttons and label line up
        // on one axis.
        header.gravity = Gravity.CENTER_VERTICAL
        header.setPaddingRelative(header.paddingStart, 0, header.paddingEnd, 0)
        actions.gravity = Gravity.CENTER_VERTICAL
        val buttons = listOfNotNull(
            view.findViewById<View>(com.google.android.material.R.id.cancel_button),
            edit,
            apply,
        )
        // Top and bottom margins are cleared, so only vertical centring places each button.
        buttons.forEach { button ->
            (button.layoutParams as LinearLayout.LayoutParams).apply {
                gravity = Gravity.CENTER_VERTICAL
                topMargin = 0
                bottomMargin = 0
            }.also(button::setLayoutParams)
        }
        view.findViewById<TextView>(
            com.google.android.material.R.id.mtrl_picker_header_selection_text
        )?.let { label ->
            label.setPaddingRelative(label.paddingStart, 0, label.paddingEnd, 0)
            (label.layoutParams as FrameLayout.LayoutParams).apply {
                gravity = Gravity.CENTER_VERTICAL or Gravity.START
            }.also(label::setLayoutParams)
        }
    }

    /**
     * Turns picker milliseconds into the UTC calendar day they begin.
     */
    private fun pickerDay(utcMillis: Long): LocalDate =
        Instant.ofEpochMilli(utcMillis).atOffset(ZoneOffset.UTC).toLocalDate()

    /**
     * Bundle keys for restore and save, plus the fragment tag that bind and showPicker use to find
     * the dialog.
     */
    private companion object {
        const val START_DATE = "eventsStartDate"
        const val END_DATE = "eventsEndDate"
        const val PICKER_TAG = "eventsDatePicker"
    }
}
