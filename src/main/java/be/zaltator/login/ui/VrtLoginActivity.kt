/*
 * Shows an email/password login form with a button per social provider, runs each login attempt in
 * a coroutine, and sends the outcome on to follow-up screens. runWithProgress hides the form,
 * awaits the login call and hands its Result to handleLoginResult. That method either starts a
 * follow-up activity and returns true, which leaves the form hidden, or shows an error and returns
 * false so the form comes back. onActivityResult takes what those screens and the register screen
 * return. handleLoginResult and onResume share awaitingResult to decide page tracking.
 */
package be.zaltator.login.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import be.zaltator.login.core.model.Result
import be.zaltator.login.userservices.model.SocialProvider
import kotlinx.coroutines.launch
import app.config.VrtLogin
import login.analytics.LoginPage
import login.analytics.LoginTracker
import be.zaltator.mobile.android.deredactie.R
import app.resources.SocialButtonInflater
import app.login.binding.LoginBinding
import app.ui.helpers.gigyaErrorMessage
import app.ui.helpers.showErrorSnackbar
import app.ui.validation.InputValidation
import app.ui.validation.ValidationRules

class VrtLoginActivity : AppCompatActivity() {
    private lateinit var binding: LoginBinding

    /**
     * Set once a follow-up activity has been started to handle a login result
     */
    private var awaitingResult = false

    companion object {
        /**
         * Scopes are stored as one comma-joined string, for example listOf("a", "b") becomes
         * "a,b"; a null list stores a null extra. handleLoginResult passes the string unchanged to
         * VrtFinishLogin.
         */
        fun createIntent(context: Context, scopes: List<String>?): Intent {
            return Intent(context, VrtLoginActivity::class.java)
                    .putExtra("scopes", scopes?.joinToString(","))
        }
    }

    private fun addSocialButton(provider: SocialProvider) {
        // A click goes through runWithProgress, so a social login hides the form and routes its
        // Result the same way as the password login.
        SocialButtonInflater.addSocialButton(binding.vrtloginLayoutButtons, provider) {
            runWithProgress {
                VrtLogin.loginWithProvider(it.id)
            }
        }
    }

    private fun setEmail(email: String) {
        binding.vrtloginEditEmail.setText(email)
    }

    /**
     * Returns true only when a follow-up activity was started. The request codes used here (2, 3)
     * select the branches in onActivityResult.
     */
    private fun handleLoginResult(result: Result): Boolean {
        when (result) {
            is Result.GigyaLoginSuccess -> {
                // Request code 2: when VrtFinishLogin returns, this activity passes its data on to
                // the caller and finishes.
                startActivityForResult(
                    Intent(this, VrtFinishLogin::class.java)
                        .putExtra("result", result)
                        .putExtra("scopes", intent.getStringExtra("scopes")),
                    2
                )
                awaitingResult = true
                return true
            }
            is Result.GigyaAccountsConflict -> {
                // Request code 3 shares the register branch: a returned email pre-fills the form,
                // otherwise a returned result is run through this method again.
                startActivityForResult(
                    Intent(this, VrtLinkSocialAccount::class.java)
                        .putExtra("result", result),
                    3
                )
                awaitingResult = true
                return true
            }
            is Result.GigyaFailure -> {
                binding.vrtloginLayoutContainer.showErrorSnackbar(
                    message = gigyaErrorMessage(result))
            }
            is Result.UserCanceled -> {
                // Do nothing, the user canceled a login operation
            }
            else -> {
                binding.vrtloginLayoutContainer.showErrorSnackbar(
                    message = getString(R.string.vrtlogin_error_general))
            }
        }
        // Failure, cancel and unknown results all end here, which makes runWithProgress show the
        // form again.
        return false
    }

    /**
     * The coroutine runs in lifecycleScope, so the block is cancelled if the activity is
     * destroyed. INVISIBLE keeps each view's layout space, so the screen does not jump while the
     * spinner shows.
     */
    private fun runWithProgress(block: suspend () -> Result) {
        lifecycleScope.launch {
            binding.loginProgress.visibility = View.VISIBLE
            binding.buttonNoprofileyet.visibility = View.INVISIBLE
            binding.labelEmail.visibility = View.INVISIBLE
            binding.vrtloginInputEmail.visibility = View.INVISIBLE
            binding.labelPassword.visibility = View.INVISIBLE
            binding.buttonPasswordforgotten.visibility = View.INVISIBLE
            binding.vrtloginInputPassword.visibility = View.INVISIBLE
            binding.buttonEmailpass.visibility = View.INVISIBLE
            binding.lineOr.visibility = View.INVISIBLE
            binding.labelOr.visibility = View.INVISIBLE
            binding.vrtloginLayoutButtons.visibility = View.INVISIBLE

            val result = block()
            // After a successful hand-off the form stays hidden behind the progress indicator.
            if (!handleLoginResult(result)) {
                // Only the spinner is set to GONE; every other view goes back to VISIBLE.
                binding.loginProgress.visibility = View.GONE
                binding.buttonNoprofileyet.visibility = View.VISIBLE
                binding.labelEmail.visibility = View.VISIBLE
                binding.vrtloginInputEmail.visibility = View.VISIBLE
                binding.labelPassword.visibility = View.VISIBLE
                binding.buttonPasswordforgotten.visibility = View.VISIBLE
                binding.vrtloginInputPassword.visibility = View.VISIBLE
                binding.buttonEmailpass.visibility = View.VISIBLE
                binding.lineOr.visibility = View.VISIBLE
                binding.labelOr.visibility = View.VISIBLE
                binding.vrtloginLayoutButtons.visibility = View.VISIBLE
            }
        }
    }

    // region Button listeners
    private fun onLoginClick(view: View) {
        runWithProgress {
            // The fields are read when the coroutine runs. The text is passed on as typed, without
            // trimming.
            val email = binding.vrtloginEditEmail.text.toString()
            val password = binding.vrtloginEditPassword.text.toString()
            VrtLogin.loginWithPassword(email, password)
        }
    }

    private fun onRegisterClick(view: View) {
        // Request code 1: onActivityResult uses a returned email or login result from this screen.
        startActivityForResult(
            Intent(this, VrtRegisterActivity::class.java),
            1
        )
    }

    private fun onForgotPasswordClick(view: View) {
        // Request code 4 has no branch in onActivityResult, so only RESULT_FIRST_USER has an
        // effect when this screen returns.
        startActivityForResult(
            Intent(this, VrtForgotPasswordActivity::class.java),
            4
        )
    }

    private fun onCloseClick(view: View) {
        setResult(RESULT_CANCELED)
        finish()
    }
    // endregion

    // region Activity override & utility functions

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // This check runs before the request code is looked at, so any child screen can close this
        // activity by returning RESULT_FIRST_USER.
        if (resultCode == RESULT_FIRST_USER) {
            finish()
            return
        }

        when (requestCode) {
            1, 3 -> {
                // An email address handed back pre-fills the form
                if (resultCode == 2 &&
                    data != null &&
                    data.hasExtra("email")
                ) {
                    setEmail(data.getStringExtra("email")!!)
                }
                else {
                    // If we have a result object, process it. Otherwise, do nothing.
                    if (data != null && data.hasExtra("result")) {
                        // A result returned here can start another follow-up. For example, a
                        // GigyaLoginSuccess from registration opens VrtFinishLogin with request
                        // code 2. The return value is ignored because the form is already visible.
                        handleLoginResult(data.getParcelableExtra("result")!!)
                    }
                }
            }
            2 -> {
                // Every result code other than RESULT_FIRST_USER becomes RESULT_OK here, together
                // with the finish screen's data.
                setResult(RESULT_OK, data)
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The click listeners are set inside this coroutine, after the provider and rules lookups.
        // Until then the buttons do nothing.
        lifecycleScope.launch {
            // Add social buttons
            VrtLogin.getProviders()?.forEach {
                addSocialButton(it)
            }

            // Without rules the e-mail check is left out; the other validator and the buttons
            // are still set up.
            val rules = VrtLogin.getRulesConfig()
            if (rules != null) InputValidation.attachValidators(
                binding.vrtloginInputEmail, binding.vrtloginEditEmail, arrayOf(
                ValidationRules::isNotBlankText to R.string.vrtlogin_error_required,
                ValidationRules.regexPredicate(rules.emailRules.regex.toRegex()) to R.string.vrtlogin_error_email
            ))
            InputValidation.attachValidators(
                binding.vrtloginInputPassword, binding.vrtloginEditPassword, arrayOf(
                ValidationRules::isNotBlankText to R.string.vrtlogin_error_required
            ))

            // Add button click listeners
            binding.buttonEmailpass.setOnClickListener { onLoginClick(it) }
            binding.buttonNoprofileyet.setOnClickListener { onRegisterClick(it) }
            binding.buttonPasswordforgotten.setOnClickListener { onForgotPasswordClick(it) }
            binding.buttonCancel.setOnClickListener { onCloseClick(it) }
        }
    }

    override fun onResume() {
        super.onResume()
        // The LOGIN page is tracked on the first resume and when returning from register or
        // forgot-password. It is not tracked on the resume right after a login follow-up is
        // launched.
        if (!awaitingResult) {
            LoginTracker.trackPage(LoginPage.LOGIN)
        }
        awaitingResult = false
    }
    // endregion
}
