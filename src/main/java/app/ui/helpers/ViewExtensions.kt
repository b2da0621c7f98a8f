/*
 * Kotlin extensions for the login screens' views: a text watcher reduced to its after-change
 * callback, a focus listener that fires only on loss, and snackbar helpers whose variants differ
 * only in the colour resource passed to showSnackbar.
 */
package app.ui.helpers

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.core.content.ContextCompat
import be.zaltator.mobile.android.deredactie.R
import com.google.android.material.snackbar.Snackbar

/**
 * f gets the full text after each change. The before and during callbacks are ignored.
 */
fun EditText.addTextChangeListener(f: (CharSequence) -> Unit) {
    // The watcher is never removed, so each call adds one more that keeps firing.
    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) = f(editable!!)
        override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) = Unit
    })
}

/**
 * f runs only when focus is lost, never when it is gained.
 */
fun View.setOnFocusLostListener(f: () -> Unit) =
    setOnFocusChangeListener { _, hasFocus ->
        if (!hasFocus) f()
    }

/**
 * A null colorRes keeps the default snackbar colours. Otherwise it must be a colour resource id.
 */
fun View.showSnackbar(message: String, duration: Int = Snackbar.LENGTH_SHORT, colorRes: Int? = null) {
    val snackbar = Snackbar.make(this, message, duration)
    // ContextCompat.getColor resolves the resource against the snackbar's own context, so a
    // theme-dependent colour follows the snackbar's theme.
    colorRes?.let {
        // Applies the resolved colour to the snackbar
        snackbar.setBackgroundTint(ContextCompat.getColor(snackbar.context, colorRes))
    }
    snackbar.show()
}

/**
 * Validation and error snackbars differ only in colour. Both default to a short duration.
 */
fun View.showValidationSnackbar(message: String, duration: Int = Snackbar.LENGTH_SHORT) {
    showSnackbar(message, duration, R.color.vrtlogin_validation)
}

fun View.showErrorSnackbar(message: String, duration: Int = Snackbar.LENGTH_SHORT) {
    showSnackbar(message, duration, R.color.vrtlogin_error)
}
