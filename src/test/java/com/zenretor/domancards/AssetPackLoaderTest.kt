/*
 * Calls AssetPackLoader.loadAssetPack from main-scope coroutines and runs the main looper until
 * each call finishes, keeping each outcome as a Result. The tests check that the returned path
 * holds the pack's files, that progress ends at 100, that an unknown pack fails with IOException,
 * and that two loads running together each get their own path.
 */
package com.zenretor.domancards

import com.zenretor.domancards.utils.AssetPackLoader
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.io.IOException

class AssetPackLoaderTest : HostedTest() {
    private fun load(loader: AssetPackLoader, vararg packs: String): List<Result<String>> {
        // Every pack's coroutine starts before any is awaited, so the loads overlap; runCatching
        // turns a thrown exception into a failed Result.
        val results = packs.map { pack -> MainScope().async { runCatching { loader.loadAssetPack(pack) } } }
        runUntil { results.all { it.isCompleted } }
        return results.map { it.getCompleted() }
    }

    @Test
    fun loadAssetPackReturnsTheDeliveredPathAndReportsProgress() {
        val loader = AssetPackLoader(app)

        val path = load(loader, AssetPackLoader.FREE_ASSET_PACK_NAME).single().getOrThrow()
        assertTrue(File(path, "cat.png").isFile)
        assertEquals(100, loader.progress.value)
    }

    @Test
    fun aPackThatIsNotThereFails() {
        assertTrue(load(AssetPackLoader(app), "no_such_pack").single().exceptionOrNull() is IOException)
    }

    @Test
    fun eachOfTwoPacksLoadedAtOnceAnswersWithItsOwnPath() {
        val (free, paid) = load(AssetPackLoader(app), AssetPackLoader.FREE_ASSET_PACK_NAME, AssetPackLoader.PAID_ASSET_PACK_NAME)
        assertTrue(File(free.getOrThrow(), "cat.png").isFile)
        assertTrue(File(paid.getOrThrow(), "owl.png").isFile)
    }
}
