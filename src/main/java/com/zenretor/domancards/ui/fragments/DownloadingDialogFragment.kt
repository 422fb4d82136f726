/*
 * Shows a progress dialog that cannot be cancelled while a background worker loads paid data, then
 * closes itself. onViewCreated enqueues unique work named loadPaidData and observes every work
 * info under that name. RUNNING updates the bar and the percentage text. FAILED or SUCCEEDED posts
 * a translated alert to the activity-scoped MainMenuViewModel and dismisses the dialog. Settings
 * supplies all displayed text and is created before the observer is registered.
 */
package com.zenretor.domancards.ui.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.zenretor.domancards.R
import com.zenretor.domancards.common.Settings
import com.zenretor.domancards.ui.viewmodels.MainMenuViewModel
import com.zenretor.domancards.workers.LoadingWorker

class DownloadingDialogFragment: DialogFragment()  {
    companion object { const val TAG = "DownloadingDialogFragment" }
    private lateinit var settings: Settings
    /**
     * Scoped to the activity, so alerts posted here and the reloaded menu items outlive this
     * dialog once it is dismissed.
     */
    private val model: MainMenuViewModel by activityViewModels()
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            = inflater.inflate(R.layout.task_dialog, container, false)


    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Back presses and outside taps cannot close the dialog while the work runs; it closes
        // only on FAILED or SUCCEEDED.
        isCancelable = false

        settings = Settings(requireContext())
        val progressBar=view.findViewById<ProgressBar>(R.id.progress_bar)
        // The worker reports progress as a percentage, so the bar spans 0 to 100.
        progressBar.max=100
        view.findViewById<TextView>(R.id.text_progress_title).text = settings.getTranslation("task_downloading_title")
        val percentageText=view.findViewById<TextView>(R.id.text_progress_percentage)


        val loadingPaidDataRequest = OneTimeWorkRequestBuilder<LoadingWorker>().apply {
            setInputData(Data.Builder().putInt(LoadingWorker.LOAD_DATA_TYPE, LoadingWorker.LOAD_PAID_DATA).build())
        }.build()
        val workManager = WorkManager.getInstance(requireContext())
        // With KEEP, this request is dropped if work under this name is still pending or running,
        // so showing the dialog again attaches to that download instead of restarting it.
        workManager.enqueueUniqueWork("loadPaidData", ExistingWorkPolicy.KEEP, loadingPaidDataRequest)


        // Observing by unique name rather than request id means the dialog follows whichever
        // request KEEP retained.
        WorkManager.getInstance(requireContext()).getWorkInfosForUniqueWorkLiveData("loadPaidData")
            .observe(this) { workInfos ->
            for (workInfo in workInfos) {
                if (workInfo != null) {
                    when (workInfo.state) {
                        WorkInfo.State.FAILED -> {
                            model.alertMessage.postValue(settings.getTranslation("error_downloading"))
                            dismiss()
                        }
                        WorkInfo.State.SUCCEEDED -> {
                            // Menu items are reloaded so the menu can pick up the newly loaded
                            // data before the thank-you alert is posted.
                            model.loadMenuItems()
                            model.alertMessage.postValue(settings.getTranslation("purchasing_thank_you"))
                            dismiss()
                        }
                        WorkInfo.State.RUNNING -> {
                            // Falls back to 0 until the worker sets PROGRESS; a reported 35 shows
                            // as "35%".
                            progressBar.progress= workInfo.progress.getInt("PROGRESS", 0)
                            percentageText.text=progressBar.progress.toString()+'%'
                        }
                        else -> {}
                    }
                }
            }
        }
    }
}
