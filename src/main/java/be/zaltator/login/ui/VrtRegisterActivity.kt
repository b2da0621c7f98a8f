/*
 * Registration screen for creating an account with an e-mail and password or through a social
 * provider. onCreate inflates the layout, then, in one coroutine, adds a button for each fetched
 * provider and wires the register, cancel and "has profile" buttons. Only then does it fetch the
 * rules config and attach the field validators, the password strength meter and the requirements
 * label. Every login or register call goes through runSuspendAction, which either finishes the
 * activity with a result for the caller or shows an error snackbar. The lazily built
 * FormValidityTracker turns the register button on or off as the three fields change validity.
 */
package be.zaltator.login.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.config.VrtLogin
import login.analytics.LoginPage
import login.analytics.LoginTracker
import be.zaltator.mobile.android.deredactie.R
import app.resources.SocialButtonInflater
import app.login.binding.RegisterBinding
import app.ui.helpers.gigyaErrorMessage
import app.ui.helpers.showErrorSnackbar
import app.ui.validation.FormValidityTracker
import app.ui.validation.InputValidation.attachStrengthMeter
import app.ui.validation.InputValidation.attachValidators
import app.ui.validation.ValidationRules
import be.zaltator.login.core.model.Result
import be.zaltator.login.userservices.model.SocialProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class VrtRegisterActivity : AppCompatActivity() {
    private lateinit var binding: RegisterBinding

    /**
     * Created on first use of validators::updateFieldValidity, which happens inside onCreate's
     * coroutine after binding is assigned. When the rules config is missing, the tracker is never
     * built and nothing toggles the register button.
     */
    private val validators by lazy {
        FormValidityTracker(
            binding.vrtloginInputEmail, binding.vrtloginInputPassword, binding.vrtloginInputConfirmpassword
        ) { validated -> binding.buttonRegister.isEnabled = validated }
    }

    /**
     * The provider's click runs through runSuspendAction, so a social login ends the screen the
     * same way an e-mail registration does.
     */
    private fun setupSocialButtons(provider: SocialProvider) {
        SocialButtonInflater.addSocialButton(
            binding.vrtloginLayoutButtons,
            provider
        ) {
            runSuspendAction {
                VrtLogin.loginWithProvider(provider.id)
            }
        }
    }

    /**
     * Does nothing for input that fails the e-mail regex, so no availability request is sent for a
     * partial address.
     */
    private fun checkEmailRegistered(emailRegex: Regex) {
        lifecycleScope.launch {
            val email = binding.vrtloginEditEmail.text.toString()
            if (!ValidationRules.regexPredicate(emailRegex)(email)) return@launch

            val emailAvailable = VrtLogin.isEmailAvailable(email)
            // An available address needs no prompt; only a taken one opens the dialog below.
            if (emailAvailable) return@launch

            MaterialAlertDialogBuilder(this@VrtRegisterActivity)
                .setTitle(R.string.vrtlogin_register_existing_knownemail)
                .setMessage(R.string.vrtlogin_register_existing_explain)
                .setNegativeButton(R.string.vrtlogin_register_existing_createnew) { _, _ ->
                    binding.vrtloginEditEmail.setText("")
                    // Clearing the field and refocusing it lets the user type a different address.
                    binding.vrtloginEditEmail.requestFocus()
                }
                .setPositiveButton(R.string.vrtlogin_register_existing_login) { _, _ ->
                    // result code 2: the caller continues with a login for this e-mail
                    setResult(2, Intent().putExtra("email", email))
                    finish()
                }.show()
        }
    }

    /**
     * Runs in lifecycleScope, so a pending call is cancelled if the activity is destroyed.
     * Success, an accounts conflict and a failure carrying code 400003 all return RESULT_OK with
     * the Result in the "result" extra. Other failures keep the screen open with a snackbar, and
     * any other Result kind is ignored.
     */
    private fun runSuspendAction(action: suspend () -> Result) {
        lifecycleScope.launch {
            when(val result = action()) {
                is Result.GigyaLoginSuccess -> {
                    setResult(RESULT_OK, Intent().putExtra("result", result))
                    finish()
                }
                is Result.GigyaFailure -> {
                    // Treated like a success: the caller receives the failure object and handles
                    // it.
                    if (400003 in result.gigyaValidationCodes) {
                        setResult(RESULT_OK, Intent().putExtra("result", result))
                        finish()
                    } else {
                        binding.vrtloginLayoutContainer.showErrorSnackbar(
                            this@VrtRegisterActivity.gigyaErrorMessage(result)
                        )
                    }
                }
                is Result.GeneralFailure -> {
                    binding.vrtloginLayoutContainer.showErrorSnackbar(
                        getString(R.string.vrtlogin_error_general)
                    )
                }
                is Result.GigyaAccountsConflict -> {
                    setResult(RESULT_OK, Intent().putExtra("result", result))
                    finish()
                }
                else -> {}
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = RegisterBinding.inflate(layoutInflater)
        setContentView(binding.root)

        lifecycleScope.launch {
            // A null provider list means no social buttons are added. Registration still works.
            VrtLogin.getProviders()?.forEach { setupSocialButtons(it) }

            // The buttons are set up first, so they also work when the rules can't be fetched.
            binding.buttonRegister.setOnClickListener {
                runSuspendAction {
                    VrtLogin.register(
                        loginID = binding.vrtloginEditEmail.text.toString(),
                        password = binding.vrtloginEditPassword.text.toString(),
                    )
                }
            }

            // result code 1: the caller handles the cancelled registration
            binding.buttonCancel.setOnClickListener { setResult(RESULT_FIRST_USER); finish() }
            // No result is set here, so the caller gets the activity's default result,
            // RESULT_CANCELED.
            binding.buttonHasProfileAlready.setOnClickListener { finish() }

            // Without a rules config the function stops here. No validators, strength meter or
            // requirements text are attached.
            val rules = VrtLogin.getRulesConfig() ?: return@launch

            binding.vrtloginInputEmail.attachValidators(
                binding.vrtloginEditEmail,
                arrayOf(
                    ValidationRules::isNotBlankText to R.string.vrtlogin_error_required,
                    ValidationRules.regexPredicate(Regex(rules.emailRules.regex)) to R.string.vrtlogin_error_email
                ),
                validators::updateFieldValidity
            ) { checkEmailRegistered(Regex(rules.emailRules.regex)) }

            // Falls back to 8 characters when the config gives no minimum length. The same value
            // feeds both the validator and the requirements label, so the two always agree.
            val minPasswordLength = rules.passwordRules.minLength ?: 8
            binding.vrtloginInputPassword.attachValidators(
                binding.vrtloginEditPassword,
                arrayOf(
                    ValidationRules::isNotBlankText to R.string.vrtlogin_error_required,
                    ValidationRules.minLengthPredicate(minPasswordLength) to R.string.vrtlogin_error_passwordlength,
                    ValidationRules.regexPredicate(Regex(rules.passwordRules.regex)) to R.string.vrtlogin_error_passwordcharacters,
                ),
                validators::updateFieldValidity
            )

            binding.labelPasswordRequirements.text = getString(
                R.string.vrtlogin_register_passwordrequirements,
                minPasswordLength
            )
            // Scales the strength score to a 0–5 progress value. For example, with max 4 and score
            // 3, 5 × 3 / 4 = 3.75, which rounds to 4.
            binding.vrtloginEditPassword.attachStrengthMeter(rules.passwordStrengthRules.values) { max, score ->
                binding.stepProgressPasswordStrength.progress =
                    (5 * score.toFloat() / max).roundToInt()
            }

            // The confirmation is required and must match the password.
            binding.vrtloginInputConfirmpassword.attachValidators(
                binding.vrtloginEditConfirmpassword,
                arrayOf(
                    ValidationRules::isNotBlankText to R.string.vrtlogin_error_required,
                    { input: CharSequence -> input.toString() == binding.vrtloginEditPassword.text.toString() } to R.string.vrtlogin_error_passwordmatch,
                ),
                validators::updateFieldValidity
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Tracked on every resume, so coming back to this screen from another app counts again.
        LoginTracker.trackPage(LoginPage.REGISTRATION)
    }
}
