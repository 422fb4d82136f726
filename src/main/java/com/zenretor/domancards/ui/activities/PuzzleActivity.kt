/*
 * Hosts one game screen as a ViewPager2 whose pages are switched only by the view model, never by
 * swiping. onCreate waits for the view model's loaded flag before attaching the adapter, then
 * follows its current-item value to move the pager. finish plays a right-side slide on close,
 * picking the transition API by platform version.
 */
package com.zenretor.domancards.ui.activities

import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.zenretor.domancards.R
import com.zenretor.domancards.ui.adapters.PuzzleAdapter
import com.zenretor.domancards.ui.viewmodels.PuzzleViewModel

class PuzzleActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.puzzle_game)

        val pager = findViewById<ViewPager2>(R.id.pager)
        // Swiping is off so the page index comes only from the view model.
        pager.isUserInputEnabled = false

        val viewModel = ViewModelProvider(this)[PuzzleViewModel::class.java]
        viewModel.isLoaded().observe(this) { loaded ->
            if (loaded) {
                pager.adapter = PuzzleAdapter(this, 1000)
                viewModel.getCurrentItem().observe(this@PuzzleActivity) { currentItem ->
                    pager.currentItem = currentItem
                }
            }
        }
    }

    override fun finish() {
        super.finish()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, R.anim.trans_right_in, R.anim.trans_right_out)
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out)
        }
    }
}
