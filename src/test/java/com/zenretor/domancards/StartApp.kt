/*
 * Start example: the host's part of starting Doman Cards under Robolectric. It starts the
 * downloads stand-in, launches SplashScreenActivity, runs the looper until the main menu shows,
 * and prints the menu's rows. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.zenretor.domancards

import androidx.recyclerview.widget.RecyclerView
import com.zenretor.domancards.common.Settings
import com.zenretor.domancards.stubs.DownloadsServer
import com.zenretor.domancards.ui.activities.MainMenuActivity
import com.zenretor.domancards.ui.activities.SplashScreenActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        DownloadsServer().use { server ->
            startHost()
            Settings(RuntimeEnvironment.getApplication()).setString(Settings.DOWNLOADS_URL, server.baseUrl)
            val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
            // The menu is built from the intent the splash started, so it receives the same
            // extras.
            val menu = Robolectric.buildActivity(MainMenuActivity::class.java, nextStartedActivity(splash)).setup().get()
            val list = menu.findViewById<RecyclerView>(R.id.recycler_view)
            // The rows fill in after loading, so printing waits until there is at least one.
            runUntil { (list.adapter?.itemCount ?: 0) > 0 }
            println(menu.supportActionBar?.title)
            menuRows(list).forEach(::println)
        }
    }
}
