package com.garvimex.stubs

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/**
 * One of the stand-in servers of stubs/ (`java stubs/<source> --port <port> <args>`), started by a
 * test and stopped by [close]. Returns once the server accepts connections on 127.0.0.1:[port].
 */
class StandInServer(source: String, vararg args: String, val port: Int = freePort()) : AutoCloseable {
    private val log = Files.createTempFile("stand-in", ".log").toFile()
    private val process: Process

    init {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val builder = ProcessBuilder(listOf(java, File("stubs/$source").absolutePath, "--port", "$port") + args)
            .redirectErrorStream(true)
            .redirectOutput(log)
        // The servers also take options from UPDATE_SERVER_* / FGIS_* variables; only the arguments count here.
        builder.environment().keys.removeIf { it.startsWith("UPDATE_SERVER_") || it.startsWith("FGIS_") }
        process = builder.start()
        val end = System.currentTimeMillis() + 30_000
        while (!accepts(port)) {
            if (!process.isAlive || System.currentTimeMillis() > end) {
                close()
                error("$source did not start on port $port:\n${log.readText()}")
            }
            Thread.sleep(50)
        }
    }

    override fun close() {
        process.destroy()
        if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly().waitFor()
    }

    companion object {
        fun freePort(): Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

        private fun accepts(port: Int): Boolean = runCatching {
            Socket().use { it.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 200) }
        }.isSuccess
    }
}
