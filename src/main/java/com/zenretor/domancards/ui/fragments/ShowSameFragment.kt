/*
 * Shows one page of cards from the shared view model's current item, one image button per card,
 * and judges each tap against the item's winner. onViewCreated first builds Settings and the sound
 * pool, because the click handlers play sounds through them. It then binds each card to the
 * layout's numbered image and result views. A correct tap marks the card and can schedule a move
 * to the next page through the shared current-item value; a wrong tap shows an error mark. The
 * sound pool lives from view creation until onDestroyView releases it.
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
import com.zenretor.domancards.models.ShowSameItem
import com.zenretor.domancards.ui.viewmodels.ShowSameViewModel
import com.zenretor.domancards.utils.showCard

class ShowSameFragment : Fragment() {
    companion object {
        private const val ARG_POSITION = "ARG_POSITION"

        /**
         * The stored position is read only when advancing, so a page created with position 3 posts
         * 4.
         */
        fun newInstance(position: Int): ShowSameFragment {
            return ShowSameFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_POSITION, position)
                }
            }
        }
    }

    /**
     * Scoped to the activity, so every page and the host share one view model and its current-item
     * value.
     */
    private val model: ShowSameViewModel by activityViewModels()

    private lateinit var soundEffectPool: SoundPool
    /**
     * Sample IDs returned by SoundPool.load; while one is null, playSoundEffect plays nothing.
     */
    private var soundEffectSuccess: Int? = null
    private var soundEffectError: Int? = null
    private lateinit var settings: Settings
    private lateinit var showSameItem: ShowSameItem

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.six_cards_item, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        settings = Settings(requireContext())
        loadSoundEffectPool()

        // Taken once at view creation; every click handler compares against and writes into this
        // same instance.
        showSameItem = model.getShowSameItem()

        // Without an arguments bundle, no card is bound and the buttons get no listeners.
        arguments?.let { bundle ->
            showSameItem.cardsWithTranslations.forEachIndexed { index, cardWithTranslations ->
                // Views are named image1..imageN / imageResult1..imageResultN in the layout
                val button = view.findViewById<ImageButton>(
                    resources.getIdentifier(
                        "image${index + 1}",
                        "id",
                        requireActivity().packageName
                    )
                )
                // Each card's tick or cross appears in this result view at the same number as its
                // button.
                val resultImage = view.findViewById<ImageView>(
                    resources.getIdentifier(
                        "imageResult${index + 1}",
                        "id",
                        requireActivity().packageName
                    )
                )

                button.setOnClickListener {
                    // Compared with equals, so any card equal to the winner counts as a correct
                    // tap.
                    if (showSameItem.winner == cardWithTranslations) {
                        // Records the correct card under its button position; the size of indexes
                        // then decides whether to advance.
                        showSameItem.indexes[index] = cardWithTranslations

                        resultImage.setImageResource(R.drawable.correct)
                        playSoundEffect(soundEffectSuccess)

                        // Once more than one matching card is found, move on to the next page
                        if (showSameItem.indexes.size > 1) {
                            // Waits 1.5 seconds so the tick and sound are seen before the page
                            // changes; postValue delivers the change on the main thread.
                            Handler(Looper.getMainLooper()).postDelayed({
                                model.getCurrentItem().postValue(bundle.getInt(ARG_POSITION) + 1)
                            }, 1500)
                        }
                    } else {
                        resultImage.setImageResource(R.drawable.error)
                        playSoundEffect(soundEffectError)
                    }
                }

                // The translation serves as the button's accessibility label, since the card
                // itself is only an image.
                button.contentDescription =
                    cardWithTranslations.translation.value

                showCard(requireContext(), cardWithTranslations.card, button)
            }
        }
    }

    private fun loadSoundEffectPool() {
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // At most six sounds can play at once; further plays are limited by the pool.
        soundEffectPool = SoundPool.Builder()
            .setMaxStreams(6)
            .setAudioAttributes(audioAttributes)
            .build()
        soundEffectSuccess = soundEffectPool.load(context, R.raw.correct, 1)
        soundEffectError = soundEffectPool.load(context, R.raw.error, 1)
    }

    private fun playSoundEffect(soundEffectID: Int?) {
        // Plays nothing when SOUNDS_GAMES_DISABLED is true; otherwise it plays at full volume on
        // both channels, priority 0, no loop, normal rate.
        if (!settings.getBoolean("SOUNDS_GAMES_DISABLED")) {
            soundEffectID?.let { soundEffectPool.play(it, 1F, 1F, 0, 0, 1F) }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The pool is only assigned in onViewCreated, so this check keeps release from touching an
        // unset lateinit.
        if (this::soundEffectPool.isInitialized) {
            soundEffectPool.release()
        }
    }
}
