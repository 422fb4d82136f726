package com.zenretor.domancards

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.bumptech.glide.Glide
import com.google.android.play.core.assetpacks.AssetPackManagerFactory
import com.zenretor.domancards.common.Settings
import com.zenretor.domancards.data.DomanCardsDatabase
import com.zenretor.domancards.ui.activities.MainMenuActivity
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.time.Duration

// A test of the app in a new process of its host, with its settings at hand.
@RunWith(RobolectricTestRunner::class)
abstract class HostedTest {
    /**
     * Robolectric gives each test a new application, so this is read once per test instance.
     */
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected lateinit var settings: Settings

    @Before
    fun startHostedApp() {
        // The host is reset first, so Settings is built on the new application and not on
        // singletons left by the last test.
        startHost()
        settings = Settings(app)
    }
}

// The host's part that a device does by itself: a new process (Robolectric gives each test a new
// application but keeps the singletons that hold the last one), the manifest's
// InitializationProvider (WorkManager), and media that MediaPlayer knows.
fun startHost() {
    (forget(DomanCardsDatabase::class.java, "INSTANCE") as DomanCardsDatabase?)?.close()
    // The delegated instance is only dropped. The default one also has its database closed, so the
    // next test opens a fresh one.
    forget(WorkManagerImpl::class.java, "sDelegatedInstance")
    (forget(WorkManagerImpl::class.java, "sDefaultInstance") as WorkManagerImpl?)?.workDatabase?.close()
    forget(AppInitializer::class.java, "sInstance")
    // This factory caches the application it was built with. Without this reset, ViewModels would
    // get the previous test's application.
    forget(ViewModelProvider.AndroidViewModelFactory::class.java, "sInstance")
    // Glide keeps a process-wide instance tied to the old context.
    Glide.tearDown()
    // This runs after the forgets, so WorkManager initialises on the new application, as the
    // manifest's provider would on a device.
    Robolectric.setupContentProvider(InitializationProvider::class.java)
    // Every media source is reported as 1000 ms long and prepares with no delay. Without this, the
    // shadow player cannot play an unknown source.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
}

// What the menu does on a new version, for tests that start past it.
fun loadBundledDeck() {
    val app = RuntimeEnvironment.getApplication()
    runBlocking { DomanCardsDatabase.getInstance(app).initDatabase(app) }
}

/**
 * Reads the static field and then nulls it. It returns the old value, or null if none, so the
 * caller can close it. It throws NoSuchFieldException if the field is renamed.
 */
private fun forget(holder: Class<*>, singleton: String): Any? =
    holder.getDeclaredField(singleton).apply { isAccessible = true }.run { get(null).also { set(null, null) } }

// Runs the main looper, its clock moving with real time, until the condition holds.
fun runUntil(timeoutMillis: Long = 30_000, condition: () -> Boolean) {
    // Uses wall time, not the looper's clock, because background work such as database or pack
    // loading runs in real time.
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // Advancing the looper clock by 10 ms also fires delayed main-thread posts, while the
        // sleep gives background threads time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

// Delivers an asset pack as the menu's fetch does, and returns where its files are.
fun deliverPack(name: String): File {
    val packs = AssetPackManagerFactory.getInstance(RuntimeEnvironment.getApplication())
    // fetch returns before the pack is delivered. Its location stays null until delivery ends.
    packs.fetch(listOf(name))
    runUntil { packs.getPackLocation(name) != null }
    // Assumes a delivered pack always has an assets path. If it does not, the !! throws.
    return File(packs.getPackLocation(name)!!.assetsPath()!!)
}

// Opens the main menu and waits until its list is filled.
fun openMenu(): Pair<MainMenuActivity, RecyclerView> {
    val menu = Robolectric.buildActivity(MainMenuActivity::class.java).setup().get()
    val list = menu.findViewById<RecyclerView>(R.id.recycler_view)
    // The adapter may be null or empty while the menu loads in the background. This waits for at
    // least one row.
    runUntil { (list.adapter?.itemCount ?: 0) > 0 }
    return menu to list
}

// Clicks the menu's row at position and returns the activity it starts, if any.
fun MainMenuActivity.clickRow(position: Int): Intent? {
    val list = findViewById<RecyclerView>(R.id.recycler_view)
    // RecyclerView only has holders for laid-out rows, so the row is scrolled in before it is
    // looked up.
    list.scrollToPosition(position)
    runUntil { list.findViewHolderForAdapterPosition(position) != null }
    list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    // Runs the work the click posted, so a started activity is recorded before it is read.
    shadowOf(Looper.getMainLooper()).idle()
    // Null when the click started no activity, for example when it showed a dialog instead.
    return shadowOf(this).nextStartedActivity
}

fun nextStartedActivity(activity: Activity): Intent {
    var intent: Intent? = null
    // nextStartedActivity removes the intent it returns, so it is kept on the same read that ends
    // the wait.
    runUntil { shadowOf(activity).nextStartedActivity.also { intent = it } != null }
    return intent!!
}

// The player that a page's fragment holds in its field mediaPlayer.
fun Fragment.mediaPlayer(): MediaPlayer? =
    javaClass.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(this) as MediaPlayer?

fun latestAlert(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

/**
 * Throws if the dialog has no message view.
 */
fun AlertDialog.message(): String = findViewById<TextView>(android.R.id.message)!!.text.toString()

// The rows of the main menu as its adapter binds them: texts, and "(voice)" for the voice icon.
fun menuRows(list: RecyclerView): List<String> {
    // Each row is bound into a fresh holder, not the list's own, so rows off the screen are read
    // too.
    val adapter = list.adapter!!
    return (0 until adapter.itemCount).map { position ->
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
        adapter.bindViewHolder(holder, position)
        // Each view type has only some of these ids. mapNotNull keeps those present, in this
        // order.
        val texts = listOf(R.id.header, R.id.category_name, R.id.cards_count, R.id.game_name)
            .mapNotNull { holder.itemView.findViewById<TextView>(it)?.text }
        val voice = holder.itemView.findViewById<ImageView>(R.id.image_voice)?.visibility == View.VISIBLE
        texts.joinToString(" ") + if (voice) " (voice)" else ""
    }
}
