// Stand-in for the dialog helpers of Anko (org.jetbrains.anko: alert, AlertBuilder, okButton,
// yesButton, noButton). Anko is not served by any registry reachable here, so only the members the
// app calls are written, on top of android.app.AlertDialog.Builder.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View

/** Collects a dialog's content and buttons, then shows it. */
interface AlertBuilder<out D : DialogInterface> {
    var customView: View

    fun positiveButton(textResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)
    fun negativeButton(textResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)

    /** Builds and shows the dialog, returning it. */
    fun show(): D
}

/** AlertBuilder backed by android.app.AlertDialog.Builder; show() returns the shown AlertDialog. */
class AndroidAlertBuilder(ctx: Context, message: CharSequence, title: CharSequence?) : AlertBuilder<AlertDialog> {
    /**
     * Message and title come in through the constructor, whereas Anko's AndroidAlertBuilder takes
     * only the context and sets them as properties, which this interface lacks.
     */
    private val builder = AlertDialog.Builder(ctx).setMessage(message)
    private var view: View? = null

    init {
        if (title != null) {
            builder.setTitle(title)
        }
    }

    /**
     * Returns the view once it is set; Anko's getter is deprecated at error level and always
     * throws.
     */
    override var customView: View
        get() = view ?: throw IllegalStateException("customView has not been set")
        set(value) {
            view = value
            builder.setView(value)
        }

    override fun positiveButton(textResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(textResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    override fun negativeButton(textResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(textResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    override fun show(): AlertDialog = builder.show()
}

/** Prepares (but does not show) an alert with the message, optional title and init block. */
fun Context.alert(
    message: CharSequence,
    title: CharSequence? = null,
    init: (AlertBuilder<DialogInterface>.() -> Unit)? = null
): AlertBuilder<DialogInterface> {
    val builder = AndroidAlertBuilder(this, message, title)
    if (init != null) {
        builder.init()
    }
    return builder
}

/** Positive button labelled android.R.string.ok. */
fun AlertBuilder<*>.okButton(handler: (dialog: DialogInterface) -> Unit) =
    positiveButton(android.R.string.ok, handler)

/** Positive button labelled android.R.string.yes. */
fun AlertBuilder<*>.yesButton(handler: (dialog: DialogInterface) -> Unit) =
    positiveButton(android.R.string.yes, handler)

/** Negative button labelled android.R.string.no. */
fun AlertBuilder<*>.noButton(handler: (dialog: DialogInterface) -> Unit) =
    negativeButton(android.R.string.no, handler)
