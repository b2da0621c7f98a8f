/*
 * Resolves an account conflict by linking the pending login to an existing account, either through
 * that account's original social provider or through its email and password. onCreate reads the
 * conflict passed in the "result" extra and chooses one of the two branches. Both branches hand a
 * suspend linking call to performLinking, which shows progress and either returns RESULT_OK with
 * the success result or restores the button and shows an error. Cancel returns RESULT_FIRST_USER,
 * while the forgot-password and create-password routes pass their result on to this activity's
 * caller.
 */
package be.zaltator.login.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.config.VrtLogin
import login.analytics.LoginPage
import login.analytics.LoginTracker
import app.resources.SocialButtonInflater
import app.resources.StringResourceIds
import app.login.binding.LinkSocialAccountBinding
import app.ui.helpers.gigyaErrorMessage
import app.ui.helpers.showSnackbar
import app.ui.validation.FormValidityTracker
import app.ui.validation.InputValidation
import app.ui.validation.ValidationRules
import be.zaltator.login.core.model.Result
import kotlinx.coroutines.launch

class VrtLinkSocialAccount : AppCompatActivity() {
    lateinit var binding: LinkSocialAccountBinding

    /**
     * Lazy, so it is built on first use, after onCreate has assigned binding; it enables the
     * email/password button only while the password field is valid.
     */
    private val formValidator by lazy {
        FormValidityTracker(binding.vrtloginInputPassword) { isValid ->
            binding.vrtloginButtonEmailpass.isEnabled = isValid
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = LinkSocialAccountBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The caller must always supply the conflict under "result", otherwise the activity fails
        // on creation.
        val result = intent?.getParcelableExtra<Result.GigyaAccountsConflict>("result") ?: throw IllegalArgumentException("Activity requires a GigyaAccountsConflict extra")
        binding.textExplain.text = getString(StringResourceIds.vrtlogin_explain_linking, result.email)

        // Return finishes without setting a result, so the caller gets the platform default
        // RESULT_CANCELED, which differs from Cancel's RESULT_FIRST_USER.
        binding.buttonReturn.setOnClickListener { finish() }
        binding.buttonCancel.setOnClickListener {
            setResult(RESULT_FIRST_USER)
            finish()
        }

        when {
            result.isSocialAccountConflict() -> setupSocialButton(result)
            else -> setupEmailPasswordForm(result)
        }
    }

    /**
     * Hides the triggering button during the call so it cannot be pressed twice, and runs the
     * callback in lifecycleScope so the work is cancelled if the activity is destroyed.
     */
    private fun performLinking(buttonToHide: View, callback: suspend () -> Result) {
        buttonToHide.visibility = View.INVISIBLE
        binding.linkProgress.visibility = View.VISIBLE

        lifecycleScope.launch {
            when (val result = callback.invoke()) {
                is Result.GigyaLoginSuccess -> {
                    // The success result goes back under the same "result" key used for the
                    // incoming conflict.
                    setResult(RESULT_OK, Intent().putExtra("result", result))
                    finish()
                }
                is Result.GigyaFailure -> {
                    buttonToHide.visibility = View.VISIBLE
                    binding.linkProgress.visibility = View.GONE
                    binding.vrtloginLayoutContainer.showSnackbar(gigyaErrorMessage(result))
                }
                else -> {
                    buttonToHide.visibility = View.VISIBLE
                    binding.linkProgress.visibility = View.GONE
                    binding.vrtloginLayoutContainer.showSnackbar(getString(StringResourceIds.vrtlogin_error_general))
                }
            }
        }
    }

    private fun setupEmailPasswordForm(result: Result.GigyaAccountsConflict) {
        binding.siteForm.visibility = View.VISIBLE
        binding.editEmail.setText(result.email)

        /* Do some standard validation */
        lifecycleScope.launch {
            // With no rules config no validator is attached; the buttons are still set up.
            val config = VrtLogin.getRulesConfig()
            // Falls back to 8 when the config gives no minimum length.
            val minLength = config?.passwordRules?.minLength ?: 8
            // The rules are listed as required, then minimum length, then allowed characters, and
            // each outcome feeds formValidator.
            if (config != null) InputValidation.attachValidators(
                binding.vrtloginInputPassword, binding.vrtloginEditPassword,
                arrayOf(
                    ValidationRules::isNotBlankText to StringResourceIds.vrtlogin_error_required,
                    ValidationRules.minLengthPredicate(minLength) to StringResourceIds.vrtlogin_error_passwordlength,
                    ValidationRules.regexPredicate(Regex(config.passwordRules.regex)) to StringResourceIds.vrtlogin_error_passwordcharacters
                ), formValidator::updateFieldValidity
            )

            // These listeners are attached inside the coroutine, so the buttons do nothing until
            // getRulesConfig has returned.
            binding.vrtloginButtonEmailpass.setOnClickListener {
                performLinking(binding.vrtloginButtonEmailpass) {
                    VrtLogin.linkSiteToSocialAccount(result.email, binding.vrtloginEditPassword.text.toString(), result.accountLinkRegistrationToken)
                }
            }

            binding.buttonPasswordforgotton.setOnClickListener {
                // FLAG_ACTIVITY_FORWARD_RESULT makes the forgot-password screen answer this
                // activity's caller, and finish removes this screen from the back stack.
                startActivity(Intent(this@VrtLinkSocialAccount, VrtForgotPasswordActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT))
                finish()
            }
        }
    }

    private fun setupSocialButton(result: Result.GigyaAccountsConflict) {
        binding.vrtloginSocialButton.visibility = View.VISIBLE

        /* Check if the linked social provider is one of the ones we support */
        lifecycleScope.launch {
            val knownProviders = VrtLogin.getProviders(false)
            // Matches by provider id. A null list, no match, or a provider not enabled for Android
            // all lead to the unsupported branch.
            val supportedProvider = knownProviders?.firstOrNull { it.id == result.originalProvider }
            if(supportedProvider != null && supportedProvider.enableAndroid) {
                SocialButtonInflater.addSocialButton(binding.vrtloginSocialButton, supportedProvider) {
                    performLinking(binding.vrtloginSocialButton) {
                        VrtLogin.linkSocialToSocialAccount(result.originalProvider, result.accountLinkRegistrationToken)
                    }
                }
            } else {
                // For an unsupported provider, the social button and explanation are replaced by a
                // message and a create-password route.
                binding.vrtloginSocialButton.visibility = View.INVISIBLE
                binding.textExplain.visibility = View.INVISIBLE
                binding.unsupportedaccountText.visibility = View.VISIBLE
                binding.unsupportedaccountText.text = getString(StringResourceIds.vrtlogin_link_unsupported, result.email)
                binding.buttonCreatepassword.visibility = View.VISIBLE
                binding.buttonCreatepassword.setOnClickListener {
                    startActivity(Intent(this@VrtLinkSocialAccount, VrtForgotPasswordActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT))
                    finish()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Tracked on every resume, so returning to this screen records the page again.
        LoginTracker.trackPage(LoginPage.LINK_ACCOUNTS)
    }
}
