/*
 * Shows a dialog where the user records, plays back and clears a short voice clip for one card's
 * translation. The card is picked by list position from the activity-scoped view model. Any saved
 * clip in app files storage is first copied into the cache directory, and all recording and
 * playback work on that cache copy. Finishing a recording copies the cache file back to files
 * storage under the same name. Two flags track whether recording or playback is active, and each
 * button stops whichever one is running before acting; a chronometer counts up while either runs
 * and otherwise shows the clip length.
 */
package com.zenretor.domancards.ui.fragments

import android.Manifest
import android.app.Dialog
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.widget.Chronometer
import android.widget.ImageButton
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import com.zenretor.domancards.R
import com.zenretor.domancards.common.Settings
import com.zenretor.domancards.models.CardWithTranslation
import com.zenretor.domancards.ui.viewmodels.CardsViewModel
import com.zenretor.domancards.utils.formatDuration
import java.io.File

class RecordAudioFragment : DialogFragment() {

    /**
     * Shared with the host activity; its card list is indexed by the position passed to
     * newInstance.
     */
    private val model: CardsViewModel by activityViewModels()

    private lateinit var mCardWithTranslation: CardWithTranslation
    /**
     * Working copy in the cache directory. It is set in onCreateDialog before any handler can
     * touch it.
     */
    private lateinit var mRecordedAudioFile: File
    /**
     * Formatted length of the working clip, shown on the chronometer whenever nothing is running.
     */
    private lateinit var mDuration: String
    private lateinit var mMetadataRetriever: MediaMetadataRetriever
    private lateinit var mButtonRecord: ImageButton
    private lateinit var mButtonPlay: ImageButton
    private lateinit var mChronometerDuration: Chronometer

    private var mRecorder: MediaRecorder? = null
    private var mPlayer: MediaPlayer? = null

    private var mRecording: Boolean = false
    private var mPlaying = false

    private lateinit var settings: Settings

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the fragment is started. A grant starts recording at once; a denial does nothing.
     */
    private val checkRecordPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            if (isGranted) {
                startRecording()
            }
        }

    companion object {
        private const val ARG_POSITION = "ARG_POSITION"
        const val TAG = "RecordAudioFragment"
        /**
         * The position goes into the arguments bundle so onCreateDialog can look up the card again
         * after the fragment is recreated.
         */
        fun newInstance(position: Int): RecordAudioFragment {
            val args = Bundle()
            args.putInt(ARG_POSITION, position)
            val fragment = RecordAudioFragment()
            fragment.arguments = args
            return fragment
        }
    }


    /**
     * Starts from formatted zero and replaces it only when the file exists and the retriever
     * reports a duration. Any exception while reading leaves the zero value, so a missing or
     * unreadable clip shows as zero length.
     */
    private fun setSoundDuration() {
        mDuration = formatDuration(0)
        if (mRecordedAudioFile.exists()) {
            try {
                mMetadataRetriever
                    .setDataSource(requireActivity(), mRecordedAudioFile.toUri())
                val durationTime =
                    mMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                if (durationTime != null) {
                    mDuration = formatDuration(durationTime.toLong())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Does nothing when there is no clip. Any earlier player is released first. prepare() runs
     * synchronously, so start() follows only once the file is loaded.
     */
    private fun startPlaying() {
        if (mRecordedAudioFile.exists()) {
            mPlayer?.release()
            mPlayer = MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build()
                )
                setDataSource(requireActivity(), mRecordedAudioFile.toUri())
                // Natural end of playback resets the flag, label and icon the same way stopPlaying
                // does, but the player itself is kept until the next start or onStop.
                setOnCompletionListener {
                    mPlaying = false
                    mChronometerDuration.text = mDuration
                    mChronometerDuration.stop()
                    mButtonPlay.setImageResource(R.drawable.play_arrow)
                }
                prepare()
                start()
            }
            mPlaying = true
            mChronometerDuration.base = SystemClock.elapsedRealtime()
            mChronometerDuration.start()
            mButtonPlay.setImageResource(R.drawable.stop)
        }
    }

    private fun stopPlaying() {
        mPlayer?.apply {
            stop()
            release()
        }
        mPlaying = false
        mChronometerDuration.text = mDuration
        mChronometerDuration.stop()
        mButtonPlay.setImageResource(R.drawable.play_arrow)
    }


    /**
     * The context-taking constructor is used on Android 12 (API 31) and later, and the no-argument
     * one before that. The output file is the cache copy, so the saved clip is untouched while
     * recording.
     */
    private fun startRecording() {
        mRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(requireContext())
        } else {
            MediaRecorder()
        }.apply {
            setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
            setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
            setOutputFile(mRecordedAudioFile.absolutePath)
            setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            // Caps a clip at 5000 ms; the info listener below ends the recording through the
            // normal stop path when the cap is hit.
            setMaxDuration(5000)
            setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    stopRecording()
                }
            }
            prepare()
            start()
        }
        mRecording = true
        mChronometerDuration.base = SystemClock.elapsedRealtime()
        mChronometerDuration.start()
        mButtonRecord.setImageResource(R.drawable.record_circle)
    }

    private fun stopRecording() {
        try {
            mRecorder?.stop()
        } catch (e: Exception) {
            e.printStackTrace()
            // no valid recording: drop it and keep the saved one
            mRecordedAudioFile.delete()
        } finally {
            mRecorder?.release()
        }

        // Copies back to files storage only when the cache file survived, so a failed stop leaves
        // the previously saved clip as it was.
        if (mRecordedAudioFile.exists()) mRecordedAudioFile
            .copyTo(
                File(
                    requireActivity().filesDir,
                    mCardWithTranslation.translation.recordedAudioFile
                ),
                overwrite = true
            )

        mRecording = false
        // Recomputed from the new file so the label shows the real clip length rather than the
        // chronometer's last tick.
        setSoundDuration()
        mChronometerDuration.text = mDuration
        mChronometerDuration.stop()
        mButtonRecord.setImageResource(R.drawable.mic)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A single retriever is reused by every setSoundDuration call and is released in
        // onDestroy.
        mMetadataRetriever = MediaMetadataRetriever()
        settings = Settings(requireContext())
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        // Both the arguments and the list value must be present here; otherwise the lateinit card
        // is never set before it is read below.
        arguments?.getInt(ARG_POSITION)?.also { position ->
            model.cardsWithTranslations.value?.also { cardsWithTranslations ->
                mCardWithTranslation = cardsWithTranslations[position]
            }
        }

        mRecordedAudioFile =
            File(requireActivity().filesDir, mCardWithTranslation.translation.recordedAudioFile)
        // copyTo returns the target file, so either way the field ends up pointing at the cache
        // path. If nothing was saved, that path does not exist until a recording creates it.
        mRecordedAudioFile = if (mRecordedAudioFile.exists()) {
            mRecordedAudioFile.copyTo(
                File(
                    requireActivity().cacheDir,
                    mCardWithTranslation.translation.recordedAudioFile
                ),
                overwrite = true
            )
        } else {
            File(requireActivity().cacheDir, mCardWithTranslation.translation.recordedAudioFile)
        }

        setSoundDuration()

        val builder = AlertDialog.Builder(requireActivity(), R.style.AppDialog)

        val view = LayoutInflater.from(requireActivity()).inflate(R.layout.sound_dialog, null)

        mChronometerDuration = view.findViewById(R.id.chronometerDuration)
        mChronometerDuration.text = mDuration
        // The base is reset to the current time when recording or playback starts, so this shows
        // elapsed time for the current run.
        mChronometerDuration.setOnChronometerTickListener { chronometer ->
            val time = SystemClock.elapsedRealtime() - chronometer.base
            mChronometerDuration.text = formatDuration(time)
        }

        mButtonRecord = view.findViewById(R.id.buttonRecord)
        mButtonRecord.setOnClickListener {
            // Playback is stopped first so the player never reads the file while the recorder
            // rewrites it.
            if (mPlaying) {
                stopPlaying()
            }

            if (ContextCompat.checkSelfPermission(
                    requireActivity(),
                    Manifest.permission.RECORD_AUDIO
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // When a rationale is due, only an explanation dialog is shown and no request is
                // made, so the user has to tap again.
                if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    val dialogBuilder =
                        AlertDialog.Builder(requireContext(), R.style.AppDialog)
                            .setTitle(settings.getTranslation("record_sound_permission"))
                            .setMessage(settings.getTranslation("record_sound_message"))
                            .setPositiveButton(settings.getTranslation("ok"), null)
                    dialogBuilder.create().show()
                } else {
                    checkRecordPermission
                        .launch(Manifest.permission.RECORD_AUDIO)
                }
            } else {
                if (mRecording) {
                    stopRecording()
                } else {
                    startRecording()
                }
            }
        }

        mButtonPlay = view.findViewById(R.id.buttonPlay)
        mButtonPlay.setOnClickListener {
            // Stopping an active recording first saves the clip and refreshes its duration, so
            // playback below starts on the finished file.
            if (mRecording) {
                stopRecording()
            }

            if (mPlaying) {
                stopPlaying()
            } else {
                startPlaying()
            }
        }

        view.findViewById<ImageButton>(R.id.buttonClear).setOnClickListener {
            if (mRecording) {
                stopRecording()
            }

            if (mPlaying) {
                stopPlaying()
            }

            // Deletes both the cache copy and the saved copy, so the clear cannot be undone by
            // closing the dialog; setSoundDuration then yields zero.
            mRecordedAudioFile.delete()
            File(requireActivity().filesDir, mCardWithTranslation.translation.recordedAudioFile).delete()
            setSoundDuration()
            mChronometerDuration.text = mDuration
        }

        builder.setView(view)

        return builder.create()
    }

    /**
     * Ends any active recording, which also saves it, and any playback when the dialog is no
     * longer visible, so neither keeps running in the background.
     */
    override fun onStop() {
        super.onStop()
        if (mRecording) stopRecording()
        if (mPlaying) stopPlaying()
        mRecorder?.release()
        mPlayer?.release()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Released here rather than in onStop because onCreate creates the retriever only once per
        // fragment instance.
        mMetadataRetriever.release()
    }
}
