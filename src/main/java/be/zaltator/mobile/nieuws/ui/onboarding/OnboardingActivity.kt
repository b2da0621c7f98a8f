/*
 * Works as a pass-through activity that routes an incoming link and then closes. If the link's
 * "ndl" query parameter is true, it finds every installed activity that handles a fixed https link
 * and opens the original intent in it. It opens the handler directly when there is one, shows a
 * chooser when there are several, and falls back to MainActivity when there are none. Otherwise it
 * forwards the link's data and action to MainActivity.
 */
package be.zaltator.mobile.nieuws.ui.onboarding

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import be.zaltator.mobile.android.deredactie.MainActivity

class OnboardingActivity : Activity() {

    private fun createMainActivityIntent(): Intent {
        return Intent(this, MainActivity::class.java).apply {
            // Captures the activity's launch intent. Inside apply, bare data and action set the
            // new Intent, while intent.data reads the incoming link.
            val intent = intent
            data = intent.data
            action = intent.action
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
    }

    private fun createChooserIntent() : Intent {
        // mapNotNull drops any handler whose package or class name is missing.
        val intents = queryNdlActivities().mapNotNull {
            createComponentIntent(it)
        }.toMutableList()

        // With three handlers, removeAt takes the first one as the chooser target and the other
        // two go into EXTRA_INITIAL_INTENTS, so no handler is listed twice.
        return (when (intents.size) {
            0 -> createMainActivityIntent()
            1 -> intents.single()
            else -> Intent.createChooser(
                    intents.removeAt(0),
                    "Open"
            ).apply {
                putExtra(
                        Intent.EXTRA_INITIAL_INTENTS,
                        intents.toTypedArray()
                )
            }
        })
    }

    @SuppressLint("InlinedApi")
    private fun queryNdlActivities(): List<ResolveInfo> {
        // Copies the launch intent's action, categories and extras, but clears the component and
        // swaps the data so that resolution matches on the fixed link.
        val queryIntent = Intent(intent).apply {
            component = null
            data = Uri.parse("https://ndl.broadcaster.example")
        }
        // Match every handler of the link, not only the default ones
        return packageManager.queryIntentActivities(queryIntent, PackageManager.MATCH_ALL) ?: emptyList()
    }

    private fun createComponentIntent(resolveInfo: ResolveInfo): Intent? {
        return resolveInfo.activityInfo.run {
            // Each candidate is a copy of the launch intent, with its original data, pinned to one
            // resolved activity.
            if (packageName != null && name != null) Intent(intent).apply {
                component = ComponentName(
                    packageName,
                    name
                )
            } else {
                null
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // toBoolean accepts only "true", in any letter case. A missing intent, a missing parameter
        // or any other value goes to MainActivity.
        when(intent?.data?.getQueryParameter("ndl")?.toBoolean()) {
            true -> startActivity(createChooserIntent())
            else -> startActivity(createMainActivityIntent())
        }

        // Finishing right after the launch keeps this activity out of the back stack.
        finish()
    }
}
