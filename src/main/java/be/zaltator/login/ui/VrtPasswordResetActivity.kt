/*
 * Shows a password-reset confirmation screen for the address passed in the "email" intent extra.
 * onCreate inflates the binding and wires three buttons: request again re-sends the
 * forgot-password call through VrtLogin and reports the outcome in a snackbar, return simply
 * finishes, and cancel finishes with RESULT_DONE. The page is tracked on every resume.
 */
package be.zaltator.login.ui

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.config.VrtLogin
import login.analytics.LoginPage
import login.analytics.LoginTracker
import be.zaltator.mobile.android.deredactie.R
import app.login.binding.PasswordResetBinding
import app.ui.helpers.gigyaErrorMessage
import app.ui.helpers.showErrorSnackbar
import app.ui.helpers.showValidationSnackbar
import be.zaltator.login.core.model.Result
import kotlinx.coroutines.launch

class VrtPasswordResetActivity : AppCompatActivity() {
    /**
     * Lazy, so the extra is read only when the first request runs; a missing "email" extra makes
     * the !! throw at that point.
     */
    private val emailAddress by lazy { intent.getStringExtra("email")!! }

    private lateinit var binding: PasswordResetBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = PasswordResetBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // performRequest only builds the click listener; no request is sent until the button is
        // tapped.
        val requestAgain = performRequest { VrtLogin.forgotPassword(emailAddress) }

        binding.buttonRequestAgain.setOnClickListener(requestAgain)
        binding.buttonReturn.setOnClickListener(::onReturnClick)
        binding.buttonCancel.setOnClickListener(::onCancelClick)
    }

    override fun onResume() {
        super.onResume()
        LoginTracker.trackPage(LoginPage.PASSWORD_WAS_RESET)
    }

    private fun onReturnClick(view: View) {
        finish()
    }

    private fun onCancelClick(view: View) {
        // RESULT_DONE lets the caller tell cancel from return, since return finishes without
        // setting a result and leaves the default RESULT_CANCELED.
        setResult(RESULT_DONE)
        finish()
    }

    /**
     * Each tap launches a new coroutine in lifecycleScope, so repeated taps send repeated requests
     * and any still running is cancelled when the activity is destroyed. GeneralSuccess gives a
     * confirmation snackbar, GigyaFailure its mapped Gigya message, and any other result a general
     * error.
     */
    private fun performRequest(request: suspend () -> Result): (view: View) -> Unit = {
        lifecycleScope.launch {
            val result = request()
            val layout = binding.vrtloginLayoutContainer
            if (result is Result.GeneralSuccess) {
                layout.showValidationSnackbar(getString(R.string.vrtlogin_forgot_requestsendagain))
            } else if (result is Result.GigyaFailure) {
                layout.showErrorSnackbar(gigyaErrorMessage(result))
            } else {
                layout.showErrorSnackbar(getString(R.string.vrtlogin_error_general))
            }
        }
    }

    companion object {
        const val RESULT_DONE = 1
    }
}
