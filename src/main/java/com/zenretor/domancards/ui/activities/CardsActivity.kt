package com.zenretor.domancards.ui.activities

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.zenretor.domancards.R
import com.zenretor.domancards.common.Settings
import com.zenretor.domancards.common.ViewModeApp
import com.zenretor.domancards.ui.adapters.CardsAdapter
import com.zenretor.domancards.ui.viewmodels.CardsViewModel

class CardsActivity : AppCompatActivity() {
    private lateinit var viewPager: ViewPager2
    private lateinit var viewModel: CardsViewModel
    private lateinit var settings: Settings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.main)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        settings = Settings(this)
        viewPager = findViewById(R.id.pager)

        // Create a new ViewModel the first time the system calls an activity's onCreate()
        // method. Re-created activities receive the same CardsViewModel instance created
        // by the first activity.
        viewModel = ViewModelProvider(this).get(CardsViewModel::class.java)
        viewModel.cardsWithTranslations.observe(
            this
        ) { cards ->
            // The pager adapter, which provides the pages to the view pager widget.
            val pagerAdapter = CardsAdapter(this, cards.size)
            viewPager.adapter = pagerAdapter
        }

        viewModel.currentItem.observe(this) { currentItem ->
            // Move on to the next card when the shown card is reported as the current one
            if (currentItem == viewPager.currentItem) {
                viewPager.currentItem = viewPager.currentItem + 1
            }
        }

        val viewModeApp = ViewModeApp.valueOf(
            settings.sharedPreferences.getString(
                "VIEW_MODE_APP",
                ViewModeApp.MANUAL.name
            ) ?: ViewModeApp.MANUAL.name
        )

        if (viewModeApp == ViewModeApp.AUTO)
            Toast.makeText(this, settings.getTranslation("auto_view_mode"), Toast.LENGTH_SHORT)
                .show()
        else
            Toast.makeText(this, settings.getTranslation("manual_view_mode"), Toast.LENGTH_SHORT)
                .show()
    }

    override fun finish() {
        super.finish()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(
                Activity.OVERRIDE_TRANSITION_CLOSE,
                R.anim.trans_right_in,
                R.anim.trans_right_out
            )
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(
                R.anim.trans_right_in,
                R.anim.trans_right_out
            )
        }
    }
}
