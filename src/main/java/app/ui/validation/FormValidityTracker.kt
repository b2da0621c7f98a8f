/*
 * Keeps one validity flag per view, all starting false. Each update stores its flag, adding views
 * not seen before, and reports whether every tracked field is now valid.
 */
package app.ui.validation

import android.view.View

class FormValidityTracker(
    vararg fields: View,
    private val onFormValidityChange: (Boolean) -> Unit
) {
    private val fieldValidity = mutableMapOf<View, Boolean>()

    init {
        fields.forEach { view ->
            fieldValidity[view] = false
        }
    }

    fun updateFieldValidity(view: View, isValid: Boolean) {
        fieldValidity[view] = isValid
        onFormValidityChange.invoke(fieldValidity.all { it.value })
    }
}
