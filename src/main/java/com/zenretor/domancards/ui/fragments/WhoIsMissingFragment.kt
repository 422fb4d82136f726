/*
 * Runs one round of a find-the-missing-card game from the item held in the activity-scoped view
 * model. The first card equal to the item's winner is hidden behind a question mark and its index
 * is stored on the item. A later card equal to the winner is shown face up, and tapping it reveals
 * the hidden slot, marks success and advances the shared position after a delay. Every other card
 * shows an error mark when tapped. A sound pool is built in onViewCreated and released in
 * onDestroyView, and both result sounds play through it.
 */
package com.zenretor.domancards.ui.fragments

import android.graphics.drawable.Drawable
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
import com.zenretor.domancards.ui.viewmodels.WhoIsMissingViewModel
import com.zenretor.domancards.utils.showCard
import com.zenretor.domancards.models.WhoIsMissingItem

class WhoIsMissingFragment : Fragment() {
    /**
     * Scoped to the activity, so the item and currentItem are shared with the host; changing
     * currentItem is how this fragment moves the game to the next position.
     */
    private val model: WhoIsMissingViewModel by activityViewModels()

    private lateinit var settings: Settings
    private var soundEffectPool: SoundPool? = null
    private lateinit var whoIsMissingItem: WhoIsMissingItem
    /**
     * Stays null until loadSoundEffectPool runs; playSoundEffect skips null IDs.
     */
    private var soundEffectSuccess: Int?=null
    private var soundEffectError: Int?=null

    companion object {
        private const val ARG_POSITION = "ARG_POSITION"

        /**
         * The position stored here is read back on a correct tap to post position + 1.
         */
        fun newInstance(position: Int): WhoIsMissingFragment {
            val fragment = WhoIsMissingFragment()
            val args = Bundle()
            args.putInt(ARG_POSITION, position)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout must contain views named image1, image2… and imageResult1, imageResult2…, one
        // pair per card, because onViewCreated finds them by name.
        return inflater.inflate(R.layout.six_cards_item, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        settings = Settings(requireContext())

        loadSoundEffectPool()

        // onViewCreated writes winnerIndex onto this shared item, so the same object is changed,
        // not a copy.
        whoIsMissingItem = model.getWhoIsMissingItem()

        val args = arguments

        // Without arguments no card is bound and the views keep their layout defaults.
        if (args != null) {

            for ((index, cardWithTranslation) in whoIsMissingItem.cardsWithTranslations.withIndex()) {
                // Card index is zero-based and view names one-based: index 0 looks up image1 and
                // imageResult1.
                val cardImage = view.findViewById<ImageButton>(resources.getIdentifier("image${index + 1}", "id", requireActivity().packageName))
                val cardResultImage = view.findViewById<ImageView>(resources.getIdentifier("imageResult${index + 1}", "id", requireActivity().packageName))

                cardImage.contentDescription = cardWithTranslation.translation.value

                if (whoIsMissingItem.winner == cardWithTranslation) {

                    // A non-null winnerIndex means an earlier card already matched the winner and
                    // was hidden, so this card is the visible duplicate the player must pick.
                    if (whoIsMissingItem.winnerIndex != null) {
                        cardImage.setOnClickListener {
                            // Reveal the missing card in the slot that was hidden behind the question mark
                            showCard(requireContext(),
                                cardWithTranslation.card,
                                view.findViewById(
                                    resources.getIdentifier(
                                        "image${(whoIsMissingItem.winnerIndex!! + 1)}",
                                        "id",
                                        requireActivity().packageName
                                    )
                                )!!,
                            )

                            // With a stored position of 3, the handler below posts 4 after 1500
                            // ms, letting the success mark and sound play first.
                            cardResultImage.setImageResource(R.drawable.correct)
                            playSoundEffect(soundEffectSuccess)
                            Handler(Looper.getMainLooper()).postDelayed({
                                model.currentItem.postValue(args.getInt(ARG_POSITION) + 1)
                            }, 1500)

                        }
                        cardImage.contentDescription = cardWithTranslation.translation.value
                        showCard(requireContext(),
                            cardWithTranslation.card,
                            cardImage)

                    } else {
                        // First occurrence of the winner: hide it behind a question mark
                        whoIsMissingItem.winnerIndex = index
                        cardImage.contentDescription = settings.getTranslation("question_mark")
                        // The hidden slot has no tap action; the round is answered only by tapping
                        // the visible duplicate.
                        cardImage.setOnClickListener(null)
                        cardImage.scaleType = ImageView.ScaleType.FIT_CENTER
                        cardImage.setImageDrawable(
                            requireContext().assets.open("question_mark.png").use {
                                Drawable.createFromStream(it, null)
                            }
                        )


                    }
                } else {
                    // Tapping a wrong card only shows the error mark and sound; the position does
                    // not change.
                    cardImage.setOnClickListener {
                        cardResultImage.setImageResource(R.drawable.error)
                        playSoundEffect(soundEffectError)
                    }

                    showCard(requireContext(),
                        cardWithTranslation.card,
                        cardImage
                    )


                }
            }
        }

    }

    private fun loadSoundEffectPool() {
        val audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        // Allows up to six sounds at once.
        soundEffectPool = SoundPool.Builder().setMaxStreams(6).setAudioAttributes(audioAttributes).build()
        // load returns a sound ID right away while loading goes on in the background.
        soundEffectSuccess = soundEffectPool?.load(context, R.raw.correct, 1)
        soundEffectError = soundEffectPool?.load(context, R.raw.error, 1)
    }

    private fun playSoundEffect(soundEffectID: Int?) {
        // Sounds play only when the SOUNDS_GAMES_DISABLED setting is false.
        if (!settings.getBoolean("SOUNDS_GAMES_DISABLED") && soundEffectID != null) {
            soundEffectPool?.play(soundEffectID, 1f, 1f, 0, 0, 1f)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The pool is rebuilt in the next onViewCreated, so it is released with each view.
        soundEffectPool?.release()
    }
}
