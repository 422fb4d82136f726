/*
 * One page of a matching game: it shows a target word and a set of card images, and tapping a card
 * marks it right or wrong with an icon and a sound. The item comes from a view model scoped to the
 * activity, so the pages share it. A correct tap posts the next page index to the model's
 * currentItem. Short effects use a SoundPool loaded when the view is created, the winner's
 * pronunciation plays through a MediaPlayer on each resume and pauses on stop, and both are
 * released with the view.
 */
package com.zenretor.domancards.ui.fragments

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.zenretor.domancards.R
import com.zenretor.domancards.common.Settings
import com.zenretor.domancards.models.WhereIsItem
import com.zenretor.domancards.ui.viewmodels.WhereIsViewModel
import com.zenretor.domancards.utils.getFileFromAssetPack
import com.zenretor.domancards.utils.showCard
import java.io.File

class WhereIsFragment : Fragment() {
    companion object {
        private const val ARG_POSITION = "ARG_POSITION"

        /**
         * The position stored here is later read back and posted plus one as the next item;
         * without arguments, onViewCreated wires no views at all.
         */
        fun newInstance(position: Int): WhereIsFragment {
            val fragment = WhereIsFragment()
            val args = Bundle()
            args.putInt(ARG_POSITION, position)
            fragment.arguments = args

            return fragment
        }
    }

    private val model: WhereIsViewModel by activityViewModels()
    private lateinit var settings: Settings
    private lateinit var whereIsItem: WhereIsItem
    private lateinit var soundEffectPool: SoundPool
    /**
     * These hold SoundPool sound IDs, and playSoundEffect skips a null one.
     */
    private var soundEffectSuccess: Int? = null
    private var soundEffectError: Int? = null
    private lateinit var mediaPlayer: MediaPlayer

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.four_cards_name_item, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        settings = Settings(requireContext())
        loadSoundEffectPool()
        // Set here so that onResume, which runs after onViewCreated, can read the winner.
        whereIsItem = model.getWhereIsItem()

        arguments?.let { args ->
            view.findViewById<AppCompatTextView>(R.id.textView).text = whereIsItem.winner?.translation?.value

            whereIsItem.cardsWithTranslations.forEachIndexed { index, cardWithTranslation ->
                // Views are resolved by name: image1, imageResult1, image2, ...
                val imageButton = view.findViewById<ImageButton>(resources.getIdentifier("image${index + 1}", "id", requireActivity().packageName))
                // Index 0 maps to image1 and imageResult1, so the layout needs one such pair per
                // card.
                val imageResult = view.findViewById<ImageView>(resources.getIdentifier("imageResult${index + 1}", "id", requireActivity().packageName))

                imageButton.setOnClickListener {
                    // The tapped entry is compared with the winner by ==.
                    if (whereIsItem.winner == cardWithTranslation) {
                        imageResult.setImageResource(R.drawable.correct)
                        playSoundEffect(soundEffectSuccess)

                        // The 1500 ms delay leaves the result icon and sound visible before the
                        // page changes; at position 3, for example, it posts 4.
                        Handler(Looper.getMainLooper()).postDelayed({
                            model.currentItem.postValue(args.getInt(ARG_POSITION) + 1)
                        }, 1500)
                    } else {
                        imageResult.setImageResource(R.drawable.error)
                        playSoundEffect(soundEffectError)
                    }
                }

                showCard(requireContext(), cardWithTranslation.card, imageButton)
            }
        }
    }

    private fun playAudioFile(audioFile: File) {
        // The old player is released before it is replaced, so only one player is held at a time.
        if (::mediaPlayer.isInitialized) mediaPlayer.release()
        mediaPlayer = MediaPlayer().apply {
            setAudioAttributes(AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build())
            setDataSource(requireActivity(), Uri.fromFile(audioFile))
            // prepare() is synchronous and blocks until the file is ready to play.
            prepare()
            start()
        }
    }

    private fun loadSoundEffectPool() {
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        // Up to six effects can sound at once.
        soundEffectPool = SoundPool.Builder()
            .setMaxStreams(6)
            .setAudioAttributes(audioAttributes)
            .build()

        // load() returns an ID at once while decoding goes on in the background, so a play that
        // comes before loading ends may be silent.
        soundEffectSuccess = soundEffectPool.load(context, R.raw.correct, 1)
        soundEffectError = soundEffectPool.load(context, R.raw.error, 1)
    }

    private fun playSoundEffect(soundEffectID: Int?) {
        if (!settings.getBoolean("SOUNDS_GAMES_DISABLED") && soundEffectID != null) {
            // Both channels play at full volume with priority 0, loop 0 (no repeat) and rate 1
            // (normal speed).
            soundEffectPool.play(soundEffectID, 1F, 1F, 0, 0, 1F)
        }
    }

    /**
     * Runs on every resume, so coming back to this page plays the word again.
     */
    override fun onResume() {
        super.onResume()
        if (!settings.getBoolean("SOUNDS_GAMES_DISABLED")) {
            if (whereIsItem.winner != null) {
                val audioFile = getFileFromAssetPack(requireActivity(), whereIsItem.winner!!.translation.audioFile)
                // A missing audio file is skipped without any sound.
                if (audioFile.exists()) {
                    playAudioFile(audioFile)
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        if (::mediaPlayer.isInitialized) {
            // Paused rather than released; the next resume builds a new player in playAudioFile.
            mediaPlayer.pause()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The checks cover a view destroyed before these fields were assigned.
        if (::soundEffectPool.isInitialized) {
            soundEffectPool.release()
        }

        if (::mediaPlayer.isInitialized) {
            mediaPlayer.release()
        }
    }
}
