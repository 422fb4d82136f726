/*
 * Runs a four-card screen whose ViewPager2 ignores swipes and follows the view model instead.
 * Nothing is paged in until the view model's loaded flag turns true; then the adapter is set and
 * each later current-item value jumps the pager to that index. finish swaps in a right-side slide
 * on close.
 */
package com.zenretor.domancards.ui.activities

import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.zenretor.domancards.R
import com.zenretor.domancards.ui.adapters.WhereIsAdapter
import com.zenretor.domancards.ui.viewmodels.WhereIsViewModel

class WhereIsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.four_cards)

        val pager = findViewById<ViewPager2>(R.id.pager)
        pager.isUserInputEnabled = false

        val viewModel = ViewModelProvider(this)[WhereIsViewModel::class.java]
        viewModel.isLoaded.observe(this) { loaded ->
            if (loaded) {
                pager.adapter = WhereIsAdapter(this, 1000)
                // Registered after the adapter is set, so each index it applies has pages to land
                // on.
                viewModel.currentItem.observe(this@WhereIsActivity) { currentItem ->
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
