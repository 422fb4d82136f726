/*
 * Shows a splash layout and then either waits two seconds and opens the main menu, when the stored
 * CURRENT_APP_VERSION equals 77, or first seeds settings and runs a one-time LoadingWorker job. In
 * the loading path, settings are written before the unique work "loadFreeData" is enqueued, and
 * its WorkInfo LiveData is then observed with the activity as lifecycle owner. RUNNING drives the
 * progress bar, SUCCEEDED opens the main menu, and FAILED shows an error dialog whose button
 * closes the activity. startMainMenuActivity is the exit to MainMenuActivity in both paths.
 */
package com.zenretor.domancards.ui.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.ContentLoadingProgressBar
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.zenretor.domancards.R
import com.zenretor.domancards.common.CardsSort
import com.zenretor.domancards.common.LocaleApp
import com.zenretor.domancards.common.Settings
import com.zenretor.domancards.common.TimePeriod
import com.zenretor.domancards.common.ViewModeApp
import com.zenretor.domancards.utils.alertDialog
import com.zenretor.domancards.workers.LoadingWorker

import java.util.Locale

class SplashScreenActivity : AppCompatActivity() {
    private lateinit var settings: Settings
    private lateinit var progressBar: ContentLoadingProgressBar
    private lateinit var textInfo: AppCompatTextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash)

        settings = Settings(this)

        progressBar = findViewById(R.id.progress_bar)
        textInfo = findViewById(R.id.text_info)

        // Both views start hidden. The progress bar appears only once the worker reports RUNNING,
        // and this code never makes textInfo visible.
        progressBar.visibility = View.GONE
        textInfo.visibility = View.GONE

        // Data for this app version is already loaded: just show the splash briefly
        if (settings.getInt("CURRENT_APP_VERSION") == 77) {
            // The delayed runnable is posted to the main looper, so startMainMenuActivity runs on
            // the UI thread 2000 ms later.
            Handler(Looper.getMainLooper()).postDelayed({
                startMainMenuActivity()
            }, 2000L)
        } else {
            // The device language only chooses the default handed to getEnum. For example, "pt"
            // gives PORTUGUESE as the default, and any language other than en, uk or pt gives
            // RUSSIAN.
            val localeApp = when (Locale.getDefault().language) {
                "en" -> settings.getEnum("LOCALE_APP", LocaleApp.ENGLISH)
                "uk" -> settings.getEnum("LOCALE_APP", LocaleApp.UKRAINIAN)
                "pt" -> settings.getEnum("LOCALE_APP", LocaleApp.PORTUGUESE)
                else -> settings.getEnum("LOCALE_APP", LocaleApp.RUSSIAN)
            }

            settings.setString("LOCALE_APP", localeApp.name)
            // Each getEnum and setString pair reads the value with a default and writes its name
            // back, so the key ends up holding an enum name.
            settings.setString(
                "CARDS_SORT",
                settings.getEnum("CARDS_SORT", CardsSort.DEFAULT).name
            )
            settings.setString(
                "TIME_PERIOD",
                settings.getEnum("TIME_PERIOD", TimePeriod.SECONDS_10).name
            )
            settings.setString(
                "VIEW_MODE_APP",
                settings.getEnum("VIEW_MODE_APP", ViewModeApp.AUTO).name
            )
            // These three flags are set to false every time this branch runs, whatever they held
            // before.
            settings.setBoolean("FULL_VERSION", false)
            settings.setBoolean("ADS_DISABLED", false)
            settings.setBoolean("FULL_VERSION_PURCHASED", false)

            val loadingWorkRequest: OneTimeWorkRequest =
                OneTimeWorkRequestBuilder<LoadingWorker>()
                    .setInputData(
                        Data.Builder().putInt(
                            LoadingWorker.LOAD_DATA_TYPE,
                            LoadingWorker.LOAD_FREE_DATA
                        ).build()
                    )
                    .build()

            // With KEEP, if work named loadFreeData is already pending or running, this new
            // request is ignored. This means recreating the activity does not start a second load.
            WorkManager.getInstance(this).enqueueUniqueWork(
                "loadFreeData",
                ExistingWorkPolicy.KEEP,
                loadingWorkRequest
            )

            // Observing by the unique name reports whichever request WorkManager kept. Passing
            // this as owner ties delivery to the activity lifecycle.
            WorkManager.getInstance(this)
                .getWorkInfosForUniqueWorkLiveData("loadFreeData")
                .observe(this) { workInfos ->
                    for (workInfo in workInfos) {
                        // ENQUEUED, BLOCKED, CANCELLED and null fall to the empty branch and leave
                        // the views unchanged.
                        when (workInfo?.state) {
                            WorkInfo.State.RUNNING -> {
                                progressBar.visibility = View.VISIBLE
                                // The value is read from the worker's progress Data under
                                // "PROGRESS", and it is 0 until the worker sets that key.
                                progressBar.progress =
                                    workInfo.progress.getInt("PROGRESS", 0)
                            }
                            WorkInfo.State.SUCCEEDED -> {
                                progressBar.visibility = View.GONE
                                textInfo.visibility = View.GONE
                                startMainMenuActivity()
                            }
                            WorkInfo.State.FAILED -> {
                                progressBar.visibility = View.GONE
                                textInfo.visibility = View.GONE
                                alertDialog(
                                    this, settings.getTranslation("data_loading_error")
                                ) { _, _ ->
                                    finish()
                                }
                            }
                            else -> {
                            }
                        }
                    }
                }
        }
    }

    private fun startMainMenuActivity() {
        startActivity(
            Intent(
                this, MainMenuActivity::class.java
            )
        )
        // Calling finish takes the splash off the back stack, so Back from the main menu does not
        // return here.
        finish()
    }
}
