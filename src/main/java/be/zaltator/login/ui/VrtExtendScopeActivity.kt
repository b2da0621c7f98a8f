/*
 * Extends the signed-in user's token scopes to a comma-joined list passed in the scopes extra, in
 * the format extendScopeIntent builds. onCreate asks VrtLogin to extend the scopes. A success or
 * an unhandled failure goes back at once as a Result in the result extra, with RESULT_OK. A
 * login-required failure starts the login screen, and an interaction-required failure starts
 * VrtFinishLogin in extend mode. Either child's outcome arrives in onActivityResult, which
 * forwards it or finishes.
 */
package be.zaltator.login.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.config.VrtLogin
import app.login.binding.ExtendScopeBinding
import be.zaltator.login.core.model.InteractionRequiredException
import be.zaltator.login.core.model.LoginRequiredException
import be.zaltator.login.core.model.Result
import kotlinx.coroutines.launch

/**
 * Activity to handle scope extension
 */
class VrtExtendScopeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ExtendScopeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // split always yields at least one element, so the check below fires only when the extra
        // is absent.
        val scopes = intent?.getStringExtra("scopes")?.split(",")
        if (scopes.isNullOrEmpty()) {
            throw IllegalArgumentException(
                "No scopes provided in the intent extras; use VrtExtendScopeActivity.extendScopeIntent(context, listOf(\"scope_name\")",
            )
        }

        lifecycleScope.launch {
            val result = VrtLogin.extendScope(scopes)
            // Only GeneralFailure is inspected further; every other Result goes straight back to
            // the caller.
            if (result is Result.GeneralFailure) {
                onScopeExtendFailure(result, scopes)
            } else {
                deliverResult(result)
            }
        }
    }

    private fun onScopeExtendFailure(result: Result.GeneralFailure, scopes: List<String>) {
        when (result.exception) {
            is LoginRequiredException -> {
                // Start the VrtLoginActivity to authenticate the user
                val intent = VrtLoginActivity.createIntent(context = this, scopes = scopes)
                startActivityForResult(intent, 1)
            }
            is InteractionRequiredException -> {
                lifecycleScope.launch {
                    // If the current tokens cannot be obtained, the caller receives the original
                    // interaction-required failure, not loginResult.
                    val loginResult = VrtLogin.getUserAndTokens()
                    if (loginResult is Result.LoginComplete) {
                        // Ask for the already granted scopes together with the requested ones
                        val extendedScopes = (loginResult.tokens.scopes() + scopes).distinct()
                        val intent = Intent(this@VrtExtendScopeActivity, VrtFinishLogin::class.java)
                            .putExtra("mode_extend_scope", true)
                            .putExtra("id_token", loginResult.tokens.idToken)
                            .putExtra("scopes", extendedScopes.joinToString(","))
                        startActivityForResult(intent, 2)
                    } else {
                        deliverResult(result)
                    }
                }
            }
            else -> deliverResult(result)
        }
    }

    private fun deliverResult(result: Result) {
        // The caller reads the outcome from the result extra. RESULT_OK here only means this
        // screen completed; the Result itself can be a failure.
        setResult(RESULT_OK, Intent().putExtra("result", result))
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // This compares the result code, not the request code. A child that did not finish with
        // RESULT_OK (1, or a cancel) finishes this screen without setting a result; RESULT_OK
        // forwards the child's data.
        if (resultCode != RESULT_OK) {
            finish()
            return
        }

        setResult(RESULT_OK, data)
        finish()
    }

    companion object {
        /**
         * Joins the scopes with commas, the format onCreate splits on, so a scope name that
         * contains a comma comes back as two scopes.
         */
        fun extendScopeIntent(context: Context, scopes: List<String>): Intent =
            Intent(context, VrtExtendScopeActivity::class.java)
                .putExtra("scopes", scopes.joinToString(","))
    }
}
