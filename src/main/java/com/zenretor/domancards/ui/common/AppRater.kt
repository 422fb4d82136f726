/*
 * Decides on each launch whether to ask the user to rate the app, and shows that prompt.
 * appLaunched keeps a launch count, a first-launch time and a disabled flag in Settings, and calls
 * showRateDialog once both thresholds are met. Each dialog button writes back to those same keys.
 */
package com.zenretor.domancards.ui.common

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.zenretor.domancards.R
import com.zenretor.domancards.common.Settings

object AppRater {
    private const val LAUNCHES_UNTIL_PROMPT = 3
    private const val DAYS_UNTIL_PROMPT = 3

    /**
     * Each call counts as one launch, so starting from a stored count of 0 the third call is the
     * first that can prompt.
     */
    fun appLaunched(activity: Activity) {
        val settings = Settings(activity)
        if (settings.getBoolean("APP_RATE_DISABLED")) {
            return
        }

        // Increment launch counter
        val launchCount = settings.getLong("APP_RATE_LAUNCH_COUNT") + 1
        settings.setLong("APP_RATE_LAUNCH_COUNT", launchCount)

        // Get date of first launch
        var dateFirstLaunch = settings.getLong("APP_RATE_DATE_FIRST_LAUNCH")
        // A stored value of zero or below means no start time has been recorded yet, so the
        // waiting period starts now.
        if (dateFirstLaunch <= 0) {
            dateFirstLaunch = System.currentTimeMillis()
            settings.setLong("APP_RATE_DATE_FIRST_LAUNCH", dateFirstLaunch)
        }

        // Show the rate dialog if needed
        if (launchCount >= LAUNCHES_UNTIL_PROMPT) {
            // The wait is 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, so a first launch at time T
            // allows a prompt from T + 259,200,000 onward.
            if (System.currentTimeMillis() >= dateFirstLaunch +
                DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000) {
                showRateDialog(activity)
            }
        }
    }

    private fun showRateDialog(activity: Activity) {
        val context: Context = activity
        val settings = Settings(context)

        val tvTitle = TextView(context)
        tvTitle.text = settings.getTranslation("app_name")
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        tvTitle.setTypeface(null, Typeface.BOLD)
        tvTitle.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        tvTitle.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))

        val builder = AlertDialog.Builder(context, R.style.AppDialog)
        builder.setCustomTitle(tvTitle)
        builder.setMessage(settings.getTranslation("app_rate_message"))
        builder.setPositiveButton(
            settings.getTranslation("app_rate_rate")
        ) { dialog: DialogInterface, which: Int ->
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW, Uri.parse(
                        "market://details?id=com.zenretor.domancards"
                    )
                )
            )
            // Once this flag is set, appLaunched returns early on every later launch, before
            // counting.
            settings.setBoolean("APP_RATE_DISABLED", true)
            dialog.dismiss()
        }
        // Only the counter is reset and the first-launch time is kept, so the next prompt comes
        // after three more launches with no new wait.
        builder.setNegativeButton(
            settings.getTranslation("app_rate_remind_me_later")
        ) { dialog: DialogInterface, which: Int ->
            // Reset launch counter
            settings.setLong("APP_RATE_LAUNCH_COUNT", 0)
            dialog.dismiss()
        }
        // The dialog is shown by calling show() on the builder that setNeutralButton returns.
        builder.setNeutralButton(
            settings.getTranslation("app_rate_no_thanks")
        ) { dialog: DialogInterface, which: Int ->
            settings.setBoolean("APP_RATE_DISABLED", true)
            dialog.dismiss()
        }
            .show()
    }
}
