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
    private fun load(loader: AssetPackLoader, pack: String): Result<String> {
        val result = MainScope().async { runCatching { loader.loadAssetPack(pack) } }
        runUntil { result.isCompleted }
        return result.getCompleted()
    }

    @Test
    fun loadAssetPackReturnsTheDeliveredPathAndReportsProgress() {
        val loader = AssetPackLoader(app)

        val path = load(loader, AssetPackLoader.FREE_ASSET_PACK_NAME).getOrThrow()
        assertTrue(File(path, "cat.png").isFile)
        assertEquals(100, loader.progress.value)
    }

    @Test
    fun aPackThatIsNotThereFails() {
        assertTrue(load(AssetPackLoader(app), "no_such_pack").exceptionOrNull() is IOException)
    }
}
