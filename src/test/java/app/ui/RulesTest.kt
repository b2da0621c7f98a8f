/*
 * Drives InputValidation.runValidators with an ordered array of predicate-to-message pairs and
 * checks that the message of the first failing rule lands on a TextInputLayout. Then it checks
 * which string resource gigyaErrorMessage picks for a GigyaFailure.
 */
package app.ui

import android.view.ContextThemeWrapper
import app.ui.helpers.gigyaErrorMessage
import app.ui.validation.InputValidation
import app.ui.validation.ValidationRules
import be.zaltator.login.core.model.Result
import be.zaltator.mobile.android.deredactie.R
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun validatorsInOrderOfPriority() {
        // The first rule that fails sets the error. For example, "12" is not blank but is shorter
        // than 4, so the length message shows before the digits rule is ever reached.
        val rules = arrayOf(
            ValidationRules::isNotBlankText to R.string.vrtlogin_error_required,
            ValidationRules.minLengthPredicate(4) to R.string.vrtlogin_error_passwordlength,
            ValidationRules.regexPredicate(Regex("\\d+")) to R.string.vrtlogin_error_passwordcharacters,
        )
        // TextInputLayout checks for a Material theme when it is built, so the application context
        // is wrapped in the login theme.
        val layout = TextInputLayout(ContextThemeWrapper(app, R.style.Theme_VrtLogin))
        var valid: Boolean? = null
        // The callback keeps the latest validity in valid, and alreadyInError defaults to true so
        // each run shows its error.
        fun run(value: String, alreadyInError: Boolean = true) =
            InputValidation.runValidators(layout, rules, { _, ok -> valid = ok }, value, alreadyInError)

        run(" ")
        assertEquals(app.getString(R.string.vrtlogin_error_required), layout.error)
        run("12")
        assertEquals(app.getString(R.string.vrtlogin_error_passwordlength), layout.error)
        // The regex must match the whole input, not a part of it.
        run("12ab")
        assertEquals(app.getString(R.string.vrtlogin_error_passwordcharacters), layout.error)
        assertFalse(valid!!)
        run("1234")
        assertNull(layout.error)
        assertTrue(valid!!)
        // Not yet in error: validity is reported, but no error is shown.
        run("", alreadyInError = false)
        assertNull(layout.error)
    }

    @Test
    fun gigyaErrorMessageLookup() {
        fun message(code: Int, validation: List<Int>) = app.gigyaErrorMessage(Result.GigyaFailure("{}", code, validation))
        // The validation code wins, then the error code, then the general message.
        assertEquals(app.getString(R.string.vrtlogin_error_gigya_400003), message(400009, listOf(400003)))
        // 999999 has no message of its own, so the message for error code 403120 is used.
        assertEquals(app.getString(R.string.vrtlogin_error_gigya_403120), message(403120, listOf(999999)))
        // Neither 400009 nor an empty validation list gives a message, so the general text is
        // used.
        assertEquals(app.getString(R.string.vrtlogin_error_general), message(400009, emptyList()))
    }
}
