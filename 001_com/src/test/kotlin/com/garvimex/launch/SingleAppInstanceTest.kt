package com.garvimex.launch

import SingleAppInstance
import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * The running instance is always another JVM ([RunningInstance]); this JVM plays the second
 * launch, as main.kt does. It never holds the lock itself, so no shutdown hook of
 * SingleAppInstance is left here to touch the real user folder.
 */
class SingleAppInstanceTest {
    private lateinit var home: File
    private val realHome = System.getProperty("user.home")
    private val children = mutableListOf<Instance>()

    @BeforeTest
    fun tempHome() {
        home = Files.createTempDirectory("home").toFile()
        System.setProperty("user.home", home.path)
    }

    @AfterTest
    fun restoreHome() {
        children.forEach { it.process.destroyForcibly().waitFor(10, TimeUnit.SECONDS) }
        System.setProperty("user.home", realHome)
        home.deleteRecursively()
    }

    @Test
    fun aSecondLaunchIsRefusedAndWakesTheRunningOne() {
        val running = start()
        assertEquals("held", running.next())

        assertFalse(SingleAppInstance.acquire())
        assertTrue(SingleAppInstance.tryActivateExisting())
        assertEquals("activated", running.next())
    }

    @Test
    fun afterACrashTheLockIsFreeAndTheLeftPortIsNotTrusted() {
        val crashed = start()
        assertEquals("held", crashed.next())
        crashed.process.destroyForcibly().waitFor(10, TimeUnit.SECONDS)

        assertTrue(File(home, ".local/share/EClerk 2.0/instance.port").isFile)
        assertFalse(SingleAppInstance.tryActivateExisting())
        assertEquals("held", start().next())
    }

    private fun start(): Instance {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(
            java, "-Duser.home=${home.path}", "-cp", System.getProperty("java.class.path"),
            RunningInstance::class.java.name,
        ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        return Instance(process).also { children += it }
    }

    private class Instance(val process: Process) {
        private val lines = LinkedBlockingQueue<String>()

        init {
            thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { lines.put(it) } }
        }

        fun next(): String = lines.poll(20, TimeUnit.SECONDS) ?: "nothing"
    }
}

/** A launch of the app reduced to its single-instance part; it runs until its stdin closes. */
object RunningInstance {
    @JvmStatic
    fun main(args: Array<String>) {
        if (!SingleAppInstance.acquire()) {
            println("refused")
            return
        }
        SingleAppInstance.onActivateRequest = { println("activated") }
        println("held")
        System.`in`.read()
        SingleAppInstance.release()
    }
}
