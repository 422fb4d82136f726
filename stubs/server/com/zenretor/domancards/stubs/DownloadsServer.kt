/*
 * Stand-in for the downloads server (http://downloads.example/files/), which can't be reached
 * here: a small static file server on this machine's loopback. GET /files/<name>.zip answers
 * with the folder stubs/downloads/<name> packed as a zip archive; anything else is 404.
 * The app is pointed at it through the setting Settings.DOWNLOADS_URL = baseUrl.
 */
package com.zenretor.domancards.stubs

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class DownloadsServer(private val root: File = File("stubs/downloads")) : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String
        get() = "http://${server.address.hostString}:${server.address.port}/files/"

    init {
        server.createContext("/files/") { exchange ->
            val name = exchange.requestURI.path.removePrefix("/files/")
            val folder = File(root, name.removeSuffix(".zip"))
            if (!name.endsWith(".zip") || !folder.isDirectory) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                val archive = zip(folder)
                exchange.sendResponseHeaders(200, archive.size.toLong())
                exchange.responseBody.use { it.write(archive) }
            }
            exchange.close()
        }
        server.start()
    }

    private fun zip(folder: File): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            for (file in folder.listFiles().orEmpty().filter { it.isFile }.sortedBy { it.name }) {
                zip.putNextEntry(ZipEntry(file.name))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        return bytes.toByteArray()
    }

    override fun close() = server.stop(0)
}
