/*
 * Wraps Play asset pack delivery in a suspend call. loadAssetPack registers a state listener,
 * requests the pack, then stays suspended until the listener sees a final status for that pack
 * name. It resumes with the pack's assets path, or throws an IOException. While the pack downloads
 * or transfers, the listener posts percentages to the progress LiveData for observers to show.
 * fetch only requests the pack and does not wait.
 */
package com.zenretor.domancards.utils

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.google.android.play.core.assetpacks.AssetPackManager
import com.google.android.play.core.assetpacks.AssetPackManagerFactory
import com.google.android.play.core.assetpacks.AssetPackState
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener
import com.google.android.play.core.assetpacks.model.AssetPackStatus
import java.io.IOException
import kotlin.collections.listOf
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class AssetPackLoader(context: Context) {

    private val assetPackManager: AssetPackManager = AssetPackManagerFactory.getInstance(context)
    /**
     * Written with postValue, so updates may come from the listener's thread; values run from 0 to
     * 100.
     */
    val progress = MutableLiveData<Int>()

    suspend fun loadAssetPack(assetPackName: String): String {
        return suspendCoroutine { continuation ->
            val assetPackStateUpdateListener: AssetPackStateUpdateListener =
                object : AssetPackStateUpdateListener {
                    override fun onStateUpdate(assetPackState: AssetPackState) {
                        // The listener gets updates for every pack, so it ignores any other pack
                        // name.
                        if (assetPackState.name() != assetPackName) return
                        when (assetPackState.status()) {
                            // Pending, waiting-for-wifi and not-installed states leave the
                            // coroutine suspended and the listener registered.
                            AssetPackStatus.PENDING -> {
                            }
                            AssetPackStatus.DOWNLOADING -> {
                                val downloaded = assetPackState.bytesDownloaded()
                                val total = assetPackState.totalBytesToDownload()
                                // The guard for a zero total avoids dividing by zero. For example,
                                // 25 of 200 bytes gives 12.5, posted as 12.
                                val percent = if (total == 0L) 0.0 else downloaded * 100.0 / total
                                progress.postValue(percent.toInt())
                            }
                            AssetPackStatus.TRANSFERRING -> {
                                progress.postValue(assetPackState.transferProgressPercentage())
                            }
                            AssetPackStatus.COMPLETED -> {
                                progress.postValue(100)
                                // The listener is removed before resuming, so a later update
                                // cannot resume the continuation a second time.
                                assetPackManager.unregisterListener(this)
                                // Asset pack is ready
                                val location = assetPackManager.getPackLocation(assetPackName)!!
                                val path = location.assetsPath()!!
                                continuation.resume(path)
                            }
                            AssetPackStatus.FAILED -> {
                                assetPackManager.unregisterListener(this)
                                // Request failed
                                continuation.resumeWithException(IOException())
                            }
                            AssetPackStatus.CANCELED -> {
                                assetPackManager.unregisterListener(this)
                                continuation.resumeWithException(IOException())
                            }
                            AssetPackStatus.WAITING_FOR_WIFI, AssetPackStatus.NOT_INSTALLED -> {
                            }
                            else -> {
                                // Any status not matched above ends the wait as a failure.
                                assetPackManager.unregisterListener(this)
                                continuation.resumeWithException(IOException())
                            }
                        }
                    }
                }
            // The listener is registered before the fetch, so no update is missed between the two
            // calls.
            assetPackManager.registerListener(assetPackStateUpdateListener)
            assetPackManager.fetch(listOf(assetPackName))
        }
    }

    fun fetch(assetPackName: String) {
        assetPackManager.fetch(listOf(assetPackName))
    }

    companion object {
        const val FREE_ASSET_PACK_NAME = "asset_pack_cards"
        const val PAID_ASSET_PACK_NAME = "asset_pack_paid_cards"
    }
}
