// Stands in for Anko Commons (org.jetbrains.anko): the dialogs and View.backgroundColor this app calls.
package org.jetbrains.anko

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.view.View

/** Returns a spinner dialog that is already showing: callers hide it, some without ever showing it. */
fun Context.indeterminateProgressDialog(message: CharSequence? = null, title: CharSequence? = null): ProgressDialog =
    ProgressDialog(this).apply {
        isIndeterminate = true
        if (message != null) setMessage(message)
        if (title != null) setTitle(title)
        show()
    }

/** Collects an android.app.AlertDialog; a button handler gets the dialog, which the button click then dismisses. */
class AlertBuilder(context: Context) {
    internal val dialogBuilder = AlertDialog.Builder(context)
    fun positiveButton(text: CharSequence, onClicked: (DialogInterface) -> Unit) {
        dialogBuilder.setPositiveButton(text) { d, _ -> onClicked(d) }
    }
    fun negativeButton(text: CharSequence, onClicked: (DialogInterface) -> Unit) {
        dialogBuilder.setNegativeButton(text) { d, _ -> onClicked(d) }
    }
    fun show(): AlertDialog = dialogBuilder.show()
}

fun AlertBuilder.yesButton(onClicked: (DialogInterface) -> Unit) =
    positiveButton(dialogBuilder.context.getString(android.R.string.ok), onClicked)

fun AlertBuilder.noButton(onClicked: (DialogInterface) -> Unit) =
    negativeButton(dialogBuilder.context.getString(android.R.string.cancel), onClicked)

fun Context.alert(message: CharSequence?, title: CharSequence? = null, init: AlertBuilder.() -> Unit = {}) =
    AlertBuilder(this).apply {
        dialogBuilder.setMessage(message)
        if (title != null) dialogBuilder.setTitle(title)
        init()
    }

fun Context.alert(message: Int, title: Int? = null, init: AlertBuilder.() -> Unit = {}) =
    alert(getString(message), title?.let { getString(it) }, init)

/** Setting calls setBackgroundColor; reading gives the colour of a plain colour background, else 0. */
var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color ?: 0
    set(value) = setBackgroundColor(value)
