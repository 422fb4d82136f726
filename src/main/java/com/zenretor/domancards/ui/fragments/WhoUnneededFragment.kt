/*
 * Runs one round of a pick-the-card game. It takes a WhoUnneededItem from the activity-scoped
 * WhoUnneededViewModel and draws each of its cards into a numbered image button. Tapping the
 * item's winner marks it correct, plays a sound and, 1.5 seconds later, posts the next position to
 * the shared model's currentItem. A wrong tap only marks the card and plays the error sound. The
 * SoundPool is built in onViewCreated and released in onDestroyView, so the sounds last only as
 * long as the view.
 */
package com.zenretor.domancards.ui.fragments

import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.zenretor.domancards.R
import com.zenretor.domancards.common.Settings
import com.zenretor.domancards.models.WhoUnneededItem
import com.zenretor.domancards.ui.viewmodels.WhoUnneededViewModel
import com.zenretor.domancards.utils.showCard

class WhoUnneededFragment : Fragment() {

    /**
     * Scoped to the activity, so every page of this game shares one model and one currentItem.
     */
    private val model: WhoUnneededViewModel by activityViewModels()
    private lateinit var whoUnneededItem: WhoUnneededItem

    /**
     * Sample ids returned by SoundPool.load; they stay null until loadSoundEffectPool runs, and
     * playSoundEffect skips a null id.
     */
    private var soundEffectSuccess: Int? = null
    private var soundEffectError: Int? = null
    private lateinit var soundEffectPool: SoundPool
    private lateinit var settings: Settings

    override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.four_cards_item, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Settings and the pool must exist before any click listener below can fire, because
        // playSoundEffect reads both.
        settings = Settings(requireContext())
        loadSoundEffectPool()

        whoUnneededItem = model.getWhoUnneededItem()

        val args = arguments

        // Without an arguments bundle no card is drawn and no listener is set, so use newInstance
        // to create this fragment.
        if (args != null) {
            whoUnneededItem.cardsWithTranslations.forEachIndexed { index, cardWithTranslation ->
                val buttonImageId = index + 1
                val imageId  = resources.getIdentifier("image$buttonImageId", "id", requireActivity().packageName)
                val image = view.findViewById<ImageButton>(imageId)
                val resultImageId  = resources.getIdentifier("imageResult$buttonImageId", "id", requireActivity().packageName)
                val resultImage = view.findViewById<ImageView>(resultImageId)

                image.setOnClickListener {
                    if (whoUnneededItem.winner == cardWithTranslation) {
                        // positive
                        resultImage.setImageResource(R.drawable.correct)

                        playSoundEffect(soundEffectSuccess)

                        // The delay lets the correct mark and sound show before moving on; if the
                        // arguments hold position 2, this posts 3.
                        Handler(Looper.getMainLooper()).postDelayed({
                            val position = args.getInt(ARG_POSITION) + 1
                            model.currentItem.postValue(position)
                        }, 1500)
                    }
                    else {
                        // negative
                        resultImage.setImageResource(R.drawable.error)
                        playSoundEffect(soundEffectError)
                    }
                }

                image.contentDescription = cardWithTranslation.translation.value
                showCard(requireContext(), cardWithTranslation.card, image)
            }
        }
    }

    private fun loadSoundEffectPool() {
        val audioAttributes =
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

        soundEffectPool =
            SoundPool.Builder()
                .setMaxStreams(6)
                .setAudioAttributes(audioAttributes)
                .build()

        // These are the ids that play expects, not the raw resource ids.
        soundEffectSuccess = soundEffectPool.load(context, R.raw.correct, 1)
        soundEffectError = soundEffectPool.load(context, R.raw.error, 1)
    }

    private fun playSoundEffect(soundEffectId: Int?) {
        // Plays at full volume on both channels, with priority 0, no loop and normal rate. Nothing
        // plays while the SOUNDS_GAMES_DISABLED setting is true.
        if (!settings.getBoolean("SOUNDS_GAMES_DISABLED") && soundEffectId != null) {
            soundEffectPool.play(soundEffectId, 1f, 1f, 0, 0, 1f)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The check avoids reading the lateinit pool if onViewCreated never built it.
        if (::soundEffectPool.isInitialized) {
            soundEffectPool.release()
        }
    }

    companion object {
        private const val ARG_POSITION = "ARG_POSITION"

        /**
         * The position is stored so that a tap on the winner can post position + 1.
         */
        fun newInstance(position: Int): WhoUnneededFragment {
            val fragment = WhoUnneededFragment()
            val args = Bundle()
            args.putInt(ARG_POSITION, position)
            fragment.arguments = args
            return fragment
        }
    }
}
