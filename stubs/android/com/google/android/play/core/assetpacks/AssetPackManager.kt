/*
 * Stand-in for Play Asset Delivery (com.google.android.play:asset-delivery), which no registry
 * here serves. fetch() delivers a pack from a local folder (the system property assetpacks.dir,
 * by default stubs/assetpacks/<pack>) into the app's storage and reports PENDING, DOWNLOADING and
 * COMPLETED to the listeners on the main thread; a pack that isn't there FAILS. A delivered pack
 * then answers getPackLocation() and packLocations.
 */
package com.google.android.play.core.assetpacks

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.play.core.assetpacks.model.AssetPackStatus
import java.io.File

object AssetPackManagerFactory {
    /**
     * A new manager is built on every call, so listeners registered on one instance hear only the
     * fetches made through that instance.
     */
    fun getInstance(context: Context) = AssetPackManager(context.applicationContext)
}

class AssetPackManager internal constructor(context: Context) {
    private val storage = File(context.filesDir, "assetpacks")
    private val listeners = mutableListOf<AssetPackStateUpdateListener>()
    private val mainHandler = Handler(Looper.getMainLooper())

    val packLocations: Map<String, AssetPackLocation>
        get() = storage.listFiles().orEmpty().associate { it.name to AssetPackLocation(File(it, "assets").path) }

    fun getPackLocation(packName: String): AssetPackLocation? = packLocations[packName]

    fun registerListener(listener: AssetPackStateUpdateListener) {
        listeners += listener
    }

    fun unregisterListener(listener: AssetPackStateUpdateListener) {
        listeners -= listener
    }

    /**
     * Unlike Play Asset Delivery, where fetch returns a Task with the pack states, this returns
     * nothing and never reports TRANSFERRING. Delivery also runs only when the main looper is
     * idled.
     */
    fun fetch(packNames: List<String>) {
        for (packName in packNames) {
            mainHandler.post { deliver(packName) }
        }
    }

    private fun deliver(packName: String) {
        val source = File(System.getProperty("assetpacks.dir", "stubs/assetpacks"), packName)
        if (!source.isDirectory) {
            report(AssetPackState(packName, AssetPackStatus.FAILED, 0, 0))
            return
        }
        val files = source.walk().filter { it.isFile }.toList()
        val total = files.sumOf { it.length() }
        report(AssetPackState(packName, AssetPackStatus.PENDING, 0, total))
        val delivering = File(storage, "$packName.part")
        var downloaded = 0L
        for (file in files) {
            file.copyTo(File(delivering, "assets/" + file.relativeTo(source).path), overwrite = true)
            downloaded += file.length()
            report(AssetPackState(packName, AssetPackStatus.DOWNLOADING, downloaded, total))
        }
        val delivered = File(storage, packName)
        delivered.deleteRecursively()
        delivering.renameTo(delivered)
        report(AssetPackState(packName, AssetPackStatus.COMPLETED, total, total))
    }

    private fun report(state: AssetPackState) {
        for (listener in listeners.toList()) {
            listener.onStateUpdate(state)
        }
    }
}

class AssetPackLocation internal constructor(private val assetsPath: String) {
    fun assetsPath(): String? = assetsPath
}

class AssetPackState internal constructor(
    private val name: String,
    private val status: Int,
    private val bytesDownloaded: Long,
    private val totalBytesToDownload: Long
) {
    fun name() = name

    fun status() = status

    fun bytesDownloaded() = bytesDownloaded

    fun totalBytesToDownload() = totalBytesToDownload

    fun transferProgressPercentage() =
        if (totalBytesToDownload == 0L) 0 else (bytesDownloaded * 100 / totalBytesToDownload).toInt()
}

interface AssetPackStateUpdateListener {
    fun onStateUpdate(assetPackState: AssetPackState)
}
