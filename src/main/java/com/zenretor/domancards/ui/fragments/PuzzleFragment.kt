/*
 * Turns one card's image into a four-piece drag puzzle and moves the shared pager on once it is
 * solved. onViewCreated binds four Puzzle objects to the views card_view1..4, loads the card image
 * with Glide and splits it across image1..4. On resume, each piece waits 1500 ms, records where
 * layout put it as its target, and then shufflePuzzles scatters the pieces to random spots where
 * no two overlap. Dragging runs through Puzzle.onTouch, and a release that overlaps the target
 * snaps the piece home. When every piece is home, onPuzzleReachedTarget locks the pieces, plays a
 * sound and posts the next position.
 */
package com.zenretor.domancards.ui.fragments

import android.animation.Animator
import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.zenretor.domancards.R
import com.zenretor.domancards.common.Settings
import com.zenretor.domancards.models.CardWithTranslation
import com.zenretor.domancards.ui.viewmodels.PuzzleViewModel
import com.zenretor.domancards.utils.getFileFromAssetPack
import com.zenretor.domancards.utils.splitBitmap
import java.io.File
import java.util.Random

class PuzzleFragment : Fragment() {

    /**
     * Shared with the hosting activity; it supplies the card and the current-item LiveData that a
     * solved puzzle advances.
     */
    private val model: PuzzleViewModel by activityViewModels()

    private lateinit var mCardWithTranslation: CardWithTranslation

    /**
     * Piece at index i (0..3) pairs with card_view(i+1), image(i+1) and bitmap part i from
     * splitBitmap.
     */
    private val mPuzzles: MutableList<Puzzle> = mutableListOf()

    /**
     * Read from the arguments; a finished puzzle posts this plus one, or null if it was never set.
     */
    private var mPosition: Int? = null
    /**
     * Set once the shuffle has run, so the four delayed onResume callbacks shuffle only once.
     */
    private var mStarted: Boolean = false
    /**
     * Stays true after the first full completion, so later snaps do nothing.
     */
    private var mFinished: Boolean = false

    private var mediaPlayer: MediaPlayer? = null

    private lateinit var soundEffectPool: SoundPool
    private var soundEffectSuccess: Int? = null
    private lateinit var settings: Settings

    /**
     * x and y hold the shuffled destination, targetPosition holds the home spot from layout, and
     * dX and dY hold the offset from finger to view origin during a drag.
     */
    inner class Puzzle : View.OnTouchListener {

        lateinit var cardView: View
        var x: Int = 0
        var y: Int = 0
        var dX: Float = 0.0f
        var dY: Float = 0.0f
        var index: Int = 0
        var rendered: Boolean = false
        var targetPosition: IntArray = IntArray(2)
        var targetReached: Boolean = false

        /**
         * Uses the shuffled x and y, not the view's current position, so it only means something
         * during shuffling. Rect.intersect needs strict overlap: with 100 px pieces, A at (0,0)
         * and B at (100,0) merely touch and give false, while B at (50,50) gives true.
         */
        fun intersectsPuzzle(puzzle: Puzzle): Boolean {
            return Rect(x, y, x + cardView.measuredWidth, y + cardView.measuredHeight)
                .intersect(Rect(puzzle.x, puzzle.y,  puzzle.x + puzzle.cardView.measuredWidth, puzzle.y + puzzle.cardView.measuredHeight))
        }

        /**
         * Any overlap of the piece's current bounds with its home rectangle counts. For example,
         * with a 100 px piece whose home is (200,300), a drop at (290,300) overlaps by 10 px and
         * still snaps.
         */
        private fun intersectsTarget(): Boolean {
            val position = intArrayOf(cardView.x.toInt(), cardView.y.toInt())
            return Rect(targetPosition[0], targetPosition[1], targetPosition[0] + cardView.measuredWidth, targetPosition[1] + cardView.measuredHeight)
                .intersect(Rect(position[0], position[1],  position[0] + cardView.measuredWidth, position[1] + cardView.measuredHeight))
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            when (motionEvent.action) {
                // The piece snaps only on release. A release with no overlap leaves it where it
                // was dropped.
                MotionEvent.ACTION_UP -> {
                    view.performClick()
                    if (intersectsTarget()) {
                        cardView.clearAnimation()
                        cardView.animate()
                            .x(targetPosition[0].toFloat()).y(targetPosition[1].toFloat())
                            .setDuration(300)
                            .setListener(object : Animator.AnimatorListener {
                                override fun onAnimationStart(animator: Animator) {
                                }

                                // targetReached is set only once the snap animation ends; after
                                // that the fragment checks the whole board.
                                override fun onAnimationEnd(animator: Animator) {
                                    targetReached = true
                                    onPuzzleReachedTarget()
                                }

                                override fun onAnimationCancel(animator: Animator) {
                                }

                                override fun onAnimationRepeat(animator: Animator) {
                                }
                            })
                            .start()
                    }
                }
                // Stores the offset so the piece does not jump under the finger. With view x 200
                // and rawX 250, dX is -50, so a finger at 300 puts the view at 250.
                MotionEvent.ACTION_DOWN -> {
                    dX = cardView.x - motionEvent.rawX
                    dY = cardView.y - motionEvent.rawY
                }
                // A zero-length animation moves the piece straight away. Its end callback clears
                // targetReached, so dragging a piece off its home undoes its completion.
                MotionEvent.ACTION_MOVE -> {
                    cardView.clearAnimation()
                    cardView.animate()
                        .x(motionEvent.rawX + dX).y(motionEvent.rawY + dY)
                        .setDuration(0)
                        .setListener(object: Animator.AnimatorListener {
                            override fun onAnimationStart(animator: Animator) {
                            }

                            override fun onAnimationEnd(animator: Animator) {
                                targetReached = false
                            }

                            override fun onAnimationCancel(animator: Animator) {
                            }

                            override fun onAnimationRepeat(animator: Animator) {
                            }
                        })
                        .start()
                }
                else -> return false
            }
            return true
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout must provide card_view1..4 and image1..4, because they are looked up by name
        // below.
        return inflater.inflate(R.layout.puzzle_item, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        settings = Settings(requireContext())
        loadSoundEffectPool()

        // newInstance always sets arguments, so pieces and image are set up here.
        arguments?.let {
            mCardWithTranslation = model.getCardWithTranslation()
            mPosition = it.getInt(ARG_POSITION)

            for (index in 0 until 4) {
                val puzzle = Puzzle()
                puzzle.index = index
                // The view id is resolved from a built name, card_view plus index+1.
                puzzle.cardView = view.findViewById(resources.getIdentifier("card_view" + (puzzle.index + 1), "id", requireActivity().packageName))
                mPuzzles.add(puzzle)
            }

            // Requests the bitmap at the size of the shorter screen side.
            Glide.with(requireActivity()).asBitmap()
                .load(getFileFromAssetPack(requireActivity(), mCardWithTranslation.card.imageFile))
                .override(minOf(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels))
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
                        // Splits into as many parts as there are pieces, four here, and sends part
                        // i to image view i+1.
                        val partsBitmap = splitBitmap(bitmap, mPuzzles.count())
                        for (puzzle in mPuzzles) {
                            val imageView = view.findViewById<AppCompatImageView>(resources.getIdentifier("image" + (puzzle.index + 1), "id", requireActivity().packageName))
                            Glide.with(requireActivity())
                                .load(partsBitmap[puzzle.index]).into(imageView)
                        }
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
        }
    }

    /**
     * Assumes the puzzle is finished, then clears the flag if any piece has not reached home. On
     * completion it removes the touch listeners so the pieces freeze, plays the success sound and
     * advances the pager after 1500 ms.
     */
    internal fun onPuzzleReachedTarget() {
        if (!mFinished) {
            mFinished = true
            for (gamePuzzle in mPuzzles)
                if (!gamePuzzle.targetReached) mFinished = false
            if (mFinished) {
                for (gamePuzzle in mPuzzles)
                    gamePuzzle.cardView.setOnTouchListener(null)

                playSoundEffect(soundEffectSuccess)

                Handler(Looper.getMainLooper()).postDelayed({
                    model.getCurrentItem().postValue(mPosition?.plus(1))
                }, 1500)
            }
        }
    }

    private fun loadSoundEffectPool() {
        val audioAttributes: AudioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // Up to six success sounds can overlap.
        soundEffectPool = SoundPool.Builder().setMaxStreams(6).setAudioAttributes(audioAttributes).build()
        // The sample id is kept for playSoundEffect. Loading happens asynchronously inside
        // SoundPool.
        soundEffectSuccess = soundEffectPool.load(context, R.raw.correct, 1)
    }

    private fun playSoundEffect(soundEffectID: Int?) {
        // The sound plays only if game sounds are not disabled and a sample id exists.
        if (!settings.getBoolean("SOUNDS_GAMES_DISABLED") && soundEffectID != null) {
            soundEffectPool.play(soundEffectID, 1f, 1f, 0, 0, 1f)
        }
    }

    override fun onResume() {
        super.onResume()

        // The delay lets layout finish, so x and y are the laid-out home spots. Every callback
        // calls shufflePuzzles, but only the one that finds all pieces rendered actually shuffles.
        for (puzzle in mPuzzles) {
            if (!puzzle.rendered) {
                puzzle.cardView.postDelayed({
                    puzzle.targetPosition = intArrayOf(puzzle.cardView.x.toInt(), puzzle.cardView.y.toInt())
                    puzzle.rendered = true
                    shufflePuzzles()
                }, 1500)
            }
        }

        // The card's translation audio plays on every resume if the file exists in the asset pack.
        if (!settings.getBoolean("SOUNDS_GAMES_DISABLED")) {
            val audioFile = getFileFromAssetPack(requireActivity(), mCardWithTranslation.translation.audioFile)
            if (audioFile.exists()) {
                playAudioFile(audioFile)
            }
        }
    }

    private fun playAudioFile(audioFile: File) {
        // Any earlier player is released before a new one is made, so only one is active.
        mediaPlayer?.release()
        mediaPlayer = MediaPlayer().also {
            it.setAudioAttributes(AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build()
            )
            it.setDataSource(requireActivity(), Uri.fromFile(audioFile))
            // prepare runs synchronously, so start has a ready player.
            it.prepare()
            it.start()
        }
    }

    /**
     * Serialises the four delayed callbacks on the fragment instance.
     */
    @Synchronized
    private fun shufflePuzzles() {
        // isAdded skips the shuffle when the fragment is detached, since resources would be
        // unavailable.
        if (!mStarted && isAdded) {
            mStarted = true
            // mStarted is borrowed here as an "all pieces rendered" flag.
            for (gamePuzzle in mPuzzles)
                if (!gamePuzzle.rendered) mStarted = false

            if (mStarted) {
                val random = Random()
                // Try to set puzzle pieces on valid positions
                mStarted = false
                while (!mStarted) {
                    // Set random positions
                    for (puzzle in mPuzzles) {
                        // Keeps each piece fully on screen. With a 1080 px wide screen and a 400
                        // px piece, x falls in 0..679.
                        puzzle.x = random.nextInt(resources.displayMetrics.widthPixels - puzzle.cardView.measuredWidth)
                        puzzle.y = random.nextInt(resources.displayMetrics.heightPixels - puzzle.cardView.measuredHeight)
                    }
                    mStarted = true
                    // Every ordered pair is checked, so each overlap is seen twice; one hit forces
                    // another round.
                    for (puzzle in mPuzzles) {
                        for (otherPuzzle in mPuzzles) {
                            if (puzzle.index != otherPuzzle.index) {
                                // Check no two puzzle pieces overlap
                                if (puzzle.intersectsPuzzle(otherPuzzle)) mStarted = false
                            }
                        }
                    }
                }

                // Animate to the final shuffled positions
                for (gamePuzzle in mPuzzles) {
                    // mStarted is now true, so later calls skip the shuffle. The touch listener is
                    // attached only when the 1500 ms move ends, so pieces cannot be dragged
                    // mid-shuffle.
                    gamePuzzle.cardView.animate()
                        .x(gamePuzzle.x.toFloat()).y(gamePuzzle.y.toFloat())
                        .setDuration(1500)
                        .setListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animator: Animator) {
                            }

                            override fun onAnimationEnd(animator: Animator) {
                                gamePuzzle.cardView.setOnTouchListener(gamePuzzle)
                            }

                            override fun onAnimationCancel(animator: Animator) {
                            }

                            override fun onAnimationRepeat(animator: Animator) {
                            }
                        })
                        .start()
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // The player is only paused here; the next onResume replaces it with a fresh one.
        mediaPlayer?.pause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mediaPlayer?.release()
        mediaPlayer = null
        // A new pool is built in onViewCreated when the view is recreated.
        soundEffectPool.release()
    }

    companion object {
        private const val ARG_POSITION = "ARG_POSITION"

        /**
         * Stores the pager position in the arguments, where onViewCreated reads it.
         */
        fun newInstance(position: Int): PuzzleFragment {
            val fragment = PuzzleFragment()
            val args = Bundle()
            args.putInt(ARG_POSITION, position)
            fragment.arguments = args
            return fragment
        }
    }
}
