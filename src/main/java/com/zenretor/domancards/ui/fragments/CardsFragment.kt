/*
 * Shows one card page with its translation text, its image and an optional voice clip played when
 * the card is tapped. The card list comes from a view model shared with the activity, and the page
 * writes its own position back to that model's current item when auto mode is on. Every resume
 * plays the translation audio and may schedule that write. One MediaPlayer is shared by both play
 * paths; each new play releases the old one, onStop pauses it and onDestroyView releases it. Two
 * icons swap between idle and active to show voice playback.
 */
package com.zenretor.domancards.ui.fragments

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels

import com.zenretor.domancards.R
import com.zenretor.domancards.common.Settings
import com.zenretor.domancards.common.TimePeriod
import com.zenretor.domancards.common.ViewModeApp
import com.zenretor.domancards.models.CardWithTranslation
import com.zenretor.domancards.ui.viewmodels.CardsViewModel
import com.zenretor.domancards.utils.getFileFromAssetPack
import com.zenretor.domancards.utils.showCard

import java.io.File

class CardsFragment : Fragment() {
    /**
     * Set only when the view model's list is non-null, so playCard checks isInitialized before
     * using it.
     */
    private lateinit var cardWithTranslation: CardWithTranslation
    private lateinit var settings: Settings
    private lateinit var imageVoice: ImageView
    private lateinit var imageVoiceActive: ImageView
    private val model: CardsViewModel by activityViewModels()
    /**
     * Holds the one player used for both voice and translation audio; it is null until a play
     * succeeds and again after onDestroyView.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Stays null when there are no arguments or no card list, and moveToNextCard posts it
     * unchanged.
     */
    private var argumentPosition: Int? = null

    companion object {
        private const val ARG_POSITION = "ARG_POSITION"

        /**
         * Keeps the page index in the arguments bundle instead of a constructor parameter, so the
         * framework can re-create the fragment with it.
         */
        fun newInstance(position: Int): CardsFragment {
            val cardsFragment = CardsFragment()
            val bundle = Bundle()
            bundle.putInt(ARG_POSITION, position)
            cardsFragment.arguments = bundle
            return cardsFragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.page_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        settings = Settings(requireActivity())

        imageVoice = view.findViewById(R.id.image_voice)
        imageVoiceActive = view.findViewById(R.id.image_voice_active)

        arguments?.also { bundle ->
            val cards = model.cardsWithTranslations.value
            if (cards != null) {
                // Bundle.getInt gives 0 when the key is absent.
                argumentPosition = bundle.getInt(ARG_POSITION)
                cardWithTranslation = cards.get(argumentPosition!!)

                // Both icons start hidden, so a card with no usable voice file shows neither icon
                // and its card view gets no click listener.
                imageVoice.visibility = View.GONE
                imageVoiceActive.visibility = View.GONE

                if (!settings.getBoolean("SOUNDS_CARDS_DISABLED")) {
                    val voiceFileAsset = cardWithTranslation.card.voiceFile

                    if (!voiceFileAsset.isNullOrEmpty()) {
                        val voiceFile = getFileFromAssetPack(requireContext(), voiceFileAsset)
                        if (voiceFile.exists()) {
                            imageVoice.visibility = View.VISIBLE
                            imageVoiceActive.visibility = View.GONE

                            // The card is made tappable only when the voice file exists on disk.
                            val cardView = view.findViewById<CardView>(R.id.card_view)
                            val outValue = TypedValue()
                            // Resolves the theme's selectableItemBackground so the card shows
                            // standard touch feedback as its foreground.
                            requireContext().theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                            cardView.foreground = ContextCompat.getDrawable(requireContext(), outValue.resourceId)
                            cardView.isClickable = true
                            cardView.isFocusable = true
                            cardView.setOnClickListener {
                                playVoiceFile(voiceFile)
                            }
                        }
                    }
                } else {
                    imageVoice.visibility = View.GONE
                    imageVoiceActive.visibility = View.GONE
                }

                val imageView = view.findViewById<ImageView>(R.id.image)
                val textView = view.findViewById<AppCompatTextView>(R.id.textView)
                textView.text = cardWithTranslation.translation.value
                showCard(requireContext(), cardWithTranslation.card, imageView)
            }
        }
    }

    /**
     * Shows the active icon until the clip finishes or fails to start, and the completion listener
     * or the catch block then restores the idle icon.
     */
    private fun playVoiceFile(voiceFile: File) {
        imageVoice.visibility = View.GONE
        imageVoiceActive.visibility = View.VISIBLE

        try {
            // Releases any earlier player first, so taps never play two clips at once.
            mediaPlayer?.release()
            val player = MediaPlayer()
            // Play the file as regular media (music) audio.
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build()
            )
            player.setDataSource(requireActivity(), Uri.fromFile(voiceFile))
            player.setOnCompletionListener {
                imageVoice.visibility = View.VISIBLE
                imageVoiceActive.visibility = View.GONE
            }
            player.prepare()
            player.start()
            // The field is set only after start succeeds.
            mediaPlayer = player
        } catch (e: Exception) {
            e.printStackTrace()
            imageVoice.visibility = View.VISIBLE
            imageVoiceActive.visibility = View.GONE
        }
    }

    /**
     * Plays translation audio with no completion listener, so it never changes the voice icons
     * after it starts.
     */
    private fun playAudioFile(audioFile: File) {
        try {
            mediaPlayer?.release()
            // a voice cut short by the release shows its icon again
            if (imageVoiceActive.visibility == View.VISIBLE) {
                imageVoice.visibility = View.VISIBLE
                imageVoiceActive.visibility = View.GONE
            }
            val player = MediaPlayer()
            // Play the file as regular media (music) audio.
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build()
            )
            player.setDataSource(requireActivity(), Uri.fromFile(audioFile))
            player.prepare()
            player.start()
            mediaPlayer = player
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * With the defaults, MANUAL mode, nothing is scheduled; only AUTO posts this page's position
     * after the chosen period's millis.
     */
    private fun moveToNextCard() {
        val viewModeAppStr = settings.sharedPreferences.getString("VIEW_MODE_APP", ViewModeApp.MANUAL.name)
            ?: ViewModeApp.MANUAL.name
        val viewModeApp = ViewModeApp.valueOf(viewModeAppStr)
        if (viewModeApp == ViewModeApp.AUTO) {
            val timePeriodStr = settings.sharedPreferences.getString("TIME_PERIOD", TimePeriod.SECONDS_10.name)
                ?: TimePeriod.SECONDS_10.name
            val timePeriod = TimePeriod.valueOf(timePeriodStr)
            // The main-looper handler runs the post after the delay even if the user has moved to
            // another page.
            Handler(Looper.getMainLooper()).postDelayed({
                model.currentItem.postValue(argumentPosition)
            }, timePeriod.millis)
        }
    }

    /**
     * The advance is scheduled even when sounds are disabled or the audio file is missing.
     */
    private fun playCard() {
        if (!settings.getBoolean("SOUNDS_CARDS_DISABLED")) {
            if (::cardWithTranslation.isInitialized) {
                val audioFile = getFileFromAssetPack(requireContext(), cardWithTranslation.translation.audioFile)
                if (audioFile.exists()) {
                    playAudioFile(audioFile)
                }
            }
        }
        moveToNextCard()
    }

    override fun onStop() {
        super.onStop()
        // Pauses rather than releases; onResume then starts fresh audio through playCard, which
        // releases this paused player.
        mediaPlayer?.pause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mediaPlayer?.release()
        // Cleared so that later releases and pauses skip a player that is already released.
        mediaPlayer = null
    }

    override fun onResume() {
        super.onResume()
        // Each resume, including a return from the background, replays the audio and schedules
        // another advance.
        playCard()
    }
}
