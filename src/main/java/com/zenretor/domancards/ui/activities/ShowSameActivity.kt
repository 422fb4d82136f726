/*
 * Shows a card screen in a ViewPager2 with swiping disabled, so only the view model's current-item
 * value changes the page. The adapter is attached once the view model reports loaded, and only
 * then is the current-item observer registered. On closing, finish applies a right-side slide
 * animation through the API the running Android version supports.
 */
package com.zenretor.domancards.ui.activities

import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.zenretor.domancards.R
import com.zenretor.domancards.ui.adapters.ShowSameAdapter
import com.zenretor.domancards.ui.viewmodels.ShowSameViewModel

class ShowSameActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.six_cards)

        val pager = findViewById<ViewPager2>(R.id.pager)
        pager.isUserInputEnabled = false

        val viewModel = ViewModelProvider(this)[ShowSameViewModel::class.java]
        viewModel.isLoaded().observe(this) { loaded ->
            if (loaded) {
                // Until this runs the pager has no adapter, so no pages show while loaded is
                // false.
                pager.adapter = ShowSameAdapter(this, 1000)
                viewModel.getCurrentItem().observe(this@ShowSameActivity) { currentItem ->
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
