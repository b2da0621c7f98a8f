/*
 * Lets the user request a password reset for an email address and, on success, hands off to the
 * reset screen with that address. The email field is validated with rules from the login config,
 * and the resulting validity enables or disables the request button. Clicks run the reset call on
 * the lifecycle scope and turn its Result into navigation or an error snackbar.
 */
package be.zaltator.login.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.config.VrtLogin
import login.analytics.LoginPage
import login.analytics.LoginTracker
import be.zaltator.mobile.android.deredactie.R
import app.login.binding.ForgotPasswordBinding
import app.ui.helpers.gigyaErrorMessage
import app.ui.helpers.showErrorSnackbar
import app.ui.validation.FormValidityTracker
import app.ui.validation.InputValidation
import app.ui.validation.ValidationRules
import be.zaltator.login.core.model.Result
import kotlinx.coroutines.launch

/**
 * request a password reset.
 */
class VrtForgotPasswordActivity : AppCompatActivity() {

    private lateinit var binding: ForgotPasswordBinding

    /**
     * Lazy because binding is only assigned in onCreate; its callback switches the request
     * button's enabled state.
     */
    private val validator by lazy {
        FormValidityTracker(
            binding.vrtloginInputEmail
        ) { binding.buttonRequestreset.isEnabled = it }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ForgotPasswordBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // All listeners are set inside this coroutine, so the buttons do nothing until
        // getRulesConfig returns.
        lifecycleScope.launch {
            // Without a rules config no validator is attached; the buttons are still set up.
            val rules = VrtLogin.getRulesConfig()
            // Each rule pairs a predicate with the error string shown when it fails; validity
            // changes are forwarded to the tracker.
            if (rules != null) InputValidation.attachValidators(
                inputLayout = binding.vrtloginInputEmail,
                editText = binding.vrtloginEditEmail,
                rules = arrayOf(
                    ValidationRules::isNotBlankText to R.string.vrtlogin_error_required,
                    ValidationRules.regexPredicate(Regex(rules.emailRules.regex)) to R.string.vrtlogin_error_email
                ),
                onStateChanged = validator::updateFieldValidity,
            )

            // The email is read when the button is clicked, not when the listener is attached.
            binding.buttonRequestreset.setOnClickListener(
                performRequest {
                    VrtLogin.forgotPassword(
                        binding.vrtloginEditEmail.text.toString()
                    )
                }
            )

            // Finishing without setResult leaves the default RESULT_CANCELED for the caller.
            binding.buttonReturn.setOnClickListener {
                finish()
            }

            binding.buttonCancel.setOnClickListener {
                // RESULT_FIRST_USER lets the caller tell an explicit cancel apart from return or
                // back.
                setResult(RESULT_FIRST_USER)
                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back to this screen logs the page again.
        LoginTracker.trackPage(LoginPage.FORGOT_PASSWORD)
    }

    /**
     * Adapts a suspend request into a click listener; each click launches a coroutine that is
     * cancelled if the activity is destroyed.
     */
    fun performRequest(block: suspend () -> Result): (View) -> Unit {
        return {
            lifecycleScope.launch {
                when (val result = block()) {
                    is Result.GeneralSuccess -> {
                        // Finishing keeps this screen out of the back stack behind the reset screen;
                        // the reset screen's result goes to this screen's caller.
                        startActivity(
                            Intent(this@VrtForgotPasswordActivity, VrtPasswordResetActivity::class.java)
                                .putExtra("email", binding.vrtloginEditEmail.text.toString())
                                .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                        )
                        finish() //close this activity
                    }
                    is Result.GigyaFailure -> {
                        // Gigya failures carry their own message.
                        binding.vrtloginLayoutContainer.showErrorSnackbar(
                            gigyaErrorMessage(result)
                        )
                    }
                    else -> {
                        // Any other non-success Result gets the generic error text.
                        binding.vrtloginLayoutContainer.showErrorSnackbar(
                            getString(
                                R.string.vrtlogin_error_general
                            )
                        )
                    }
                }
            }
        }
    }

}
