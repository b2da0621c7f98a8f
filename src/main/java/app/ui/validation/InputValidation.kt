/*
 * Checks Material text fields against ordered pairs of predicate and message resource, and scores
 * passwords against weighted regex rules. attachValidators runs the checks when focus is lost and
 * on each text change. Focus loss always shows the error; typing updates it only while an error is
 * already shown. The optional callback receives the layout and a pass flag, even when the shown
 * error is left unchanged.
 */
package app.ui.validation

import android.view.View
import app.ui.helpers.addTextChangeListener
import app.ui.helpers.setOnFocusLostListener
import be.zaltator.login.userservices.model.StrengthRule
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

object InputValidation {

    fun validateLayout(
        layout: TextInputLayout,
        validators: Array<Pair<(CharSequence) -> Boolean, Int>>,
        onValidationCompleted: ((View, Boolean) -> Unit)?,
        value: CharSequence,
        alreadyInError: Boolean
    ) {
        runValidators(layout, validators, onValidationCompleted, value, alreadyInError)
    }

    fun runValidators(
        layout: TextInputLayout,
        validators: Array<Pair<(CharSequence) -> Boolean, Int>>,
        onValidationCompleted: ((View, Boolean) -> Unit)?,
        value: CharSequence,
        alreadyInError: Boolean = true
    ) {
        // find stops at the first failing pair, so array order decides which message appears; an
        // empty array always passes.
        val failedValidator = validators.find { (test, _) -> !test.invoke(value) }

        // The typed value is passed as the format argument of the message string.
        val validationError = failedValidator?.let { layout.resources.getString(failedValidator.second, value) }

        // When false, the displayed error keeps its previous state, but the callback still gets
        // the current result.
        if (alreadyInError) {
            layout.error = validationError
        }
        onValidationCompleted?.invoke(layout, validationError == null)
    }

    fun TextInputEditText.attachStrengthMeter(
        rules: Collection<StrengthRule>,
        onStrengthChanged: ((Int, Int) -> Unit)?
    ) {
        // For weights 1, 2 and 3 the total is 6, and a password matching only the last two rules
        // reports (6, 5).
        val totalWeight = rules.sumOf { it.weight }

        addTextChangeListener { password ->
            var score = 0
            // An empty password scores 0 without checking any rule; each rule's regex is compiled
            // again on every change.
            if (password.isNotEmpty()) {
                for (rule in rules) {
                    if (rule.regex.toRegex().containsMatchIn(password)) {
                        score += rule.weight
                    }
                }
            }
            onStrengthChanged?.invoke(totalWeight, score)
        }
    }

    /**
     * The same as the extension below, for callers that pass the layout as an argument.
     */
    fun attachValidators(
        inputLayout: TextInputLayout,
        editText: TextInputEditText,
        rules: Array<Pair<(CharSequence) -> Boolean, Int>>,
        onStateChanged: ((View, Boolean) -> Unit)? = null
    ) = inputLayout.attachValidators(editText, rules, onStateChanged)

    fun TextInputLayout.attachValidators(
        editText: TextInputEditText,
        validators: Array<Pair<(CharSequence) -> Boolean, Int>>,
        onValidationCompleted: ((View, Boolean) -> Unit)? = null,
        onEditorActionHandler: (() -> Unit)? = null
    ) {
        editText.setOnFocusLostListener {
            // alreadyInError defaults to true here, so leaving the field always sets or clears the
            // error.
            runValidators(this, validators, onValidationCompleted, editText.text.toString())
            onEditorActionHandler?.invoke()
        }
        // error != null means a field never left while invalid shows no error during typing.
        editText.addTextChangeListener { text ->
            validateLayout(this, validators, onValidationCompleted, text, error != null)
        }
    }
}
