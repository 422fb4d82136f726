/*
 * Shows a pager over the four_cards layout whose pages come from WhoUnneededAdapter, with swiping
 * turned off so that only the view model moves between pages. The adapter is attached, and
 * currentItem is observed, only once isLoaded reports true. On finish it plays the right-side
 * slide animation through overrideActivityTransition on API 34 and newer, and through the
 * deprecated overridePendingTransition below that.
 */
package com.zenretor.domancards.ui.activities

import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2

import com.zenretor.domancards.R
import com.zenretor.domancards.ui.adapters.WhoUnneededAdapter
import com.zenretor.domancards.ui.viewmodels.WhoUnneededViewModel

class WhoUnneededActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.four_cards)

        val pager = findViewById<ViewPager2>(R.id.pager)
        // With user swipes blocked, the page changes only when currentItem is set from the view
        // model.
        pager.isUserInputEnabled = false

        val viewModel = ViewModelProvider(this).get(WhoUnneededViewModel::class.java)

        viewModel.isLoaded.observe(this) {
            if(it == true) {
                pager.adapter = WhoUnneededAdapter(
                    this,
                    1000
                )

                // This is registered after the adapter is attached, so a currentItem value always
                // lands on a pager that already has pages.
                viewModel.currentItem.observe(this) {
                    pager.currentItem = it
                }

            }
        }
    }

    @Suppress("DEPRECATION")
    override fun finish() {
        super.finish()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, R.anim.trans_right_in, R.anim.trans_right_out)
        else
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out)
    }

}
