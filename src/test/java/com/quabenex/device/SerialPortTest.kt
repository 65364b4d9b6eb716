/*
 * Tests SerialPortController, SerialPortFinder and FileFinder against the real system. Before each
 * test, wire starts socat with two linked pseudo-terminals in a fresh temp folder, and cut stops
 * it and deletes the folder. The controller opens the app end, while the test plays the far end
 * with plain file streams. ReaderThread instances are counted before and after, which shows that
 * closing the port ends its reader.
 */
package com.quabenex.device

import com.quabenex.device.files.FileFinder
import com.quabenex.device.uart.IDataReceiver
import com.quabenex.device.uart.ReaderThread
import com.quabenex.device.uart.SerialPortController
import com.quabenex.device.uart.SerialPortFinder
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files

/** A pseudo-terminal pair from socat stands for the wire between two serial ports. */
@RunWith(RobolectricTestRunner::class)
class SerialPortTest {

    private lateinit var dir: File
    private lateinit var socat: Process
    /**
     * Written by the reader thread, so every write synchronizes on it.
     */
    private val received = ByteArrayOutputStream()
    private val receiver = object : IDataReceiver {
        override fun receive(buffer: ByteArray, size: Int): Int {
            synchronized(received) { received.write(buffer, 0, size) }
            return size
        }
    }

    @Before
    fun wire() {
        dir = Files.createTempDirectory("wire").toFile()
        // raw and echo=0 pass bytes through unchanged and without echoing them back; link gives
        // both ends fixed names inside dir.
        socat = ProcessBuilder("socat", "pty,raw,echo=0,link=${dir}/app", "pty,raw,echo=0,link=${dir}/far").start()
        val deadline = System.currentTimeMillis() + 5000
        // Polls for up to 5 s for both links and carries on either way.
        while (!(File(dir, "app").exists() && File(dir, "far").exists()) && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    @After
    fun cut() {
        socat.destroy()
        dir.deleteRecursively()
    }

    @Test
    fun bytesCrossTheWireBothWays() {
        // Readers already alive are remembered, so that only the one this port starts is judged
        // after close.
        val before = readers()
        val port = SerialPortController(File(dir, "app").path, 115200, receiver)
        assertTrue(port.available())
        FileOutputStream(File(dir, "far")).use { it.write(byteArrayOf(0xFE.toByte(), 0xEE.toByte(), 1, 2)) }
        val deadline = System.currentTimeMillis() + 5000
        // Delivery is asynchronous, so this polls for up to 5 s until all 4 bytes have arrived.
        while (received.size() < 4 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertArrayEquals(byteArrayOf(0xFE.toByte(), 0xEE.toByte(), 1, 2), received.toByteArray())

        FileInputStream(File(dir, "far")).use { far ->
            assertTrue(port.sendData(byteArrayOf(0xFD.toByte(), 0xDD.toByte(), 9)))
            val back = ByteArray(3)
            var n = 0
            // read may return fewer bytes than asked for, so the offset advances until all 3 are
            // in.
            while (n < 3) n += far.read(back, n, 3 - n)
            assertArrayEquals(byteArrayOf(0xFD.toByte(), 0xDD.toByte(), 9), back)
        }
        port.close()
        assertFalse(port.available())
        val deadline2 = System.currentTimeMillis() + 2000
        // The reader may end shortly after close, so this waits up to 2 s for every reader not in
        // the snapshot to die.
        while ((readers() - before).isNotEmpty() && System.currentTimeMillis() < deadline2) Thread.sleep(20)
        assertEquals(emptySet<Thread>(), readers() - before)
    }

    private fun readers() = Thread.getAllStackTraces().keys.filter { it is ReaderThread && it.isAlive }.toSet()

    @Test
    fun pathThatIsNoTtyLeavesControllerUnavailable() {
        val plain = File(dir, "plain.txt").apply { writeText("x") }
        // A regular file and a missing path both leave the controller unavailable.
        assertFalse(SerialPortController(plain.path, 115200, receiver).available())
        assertFalse(SerialPortController(File(dir, "missing").path, 115200, receiver).available())
    }

    @Test
    fun finderListsSerialPorts() {
        val all = SerialPortFinder().find()
        val drivers = File("/proc/tty/drivers").readLines().filter { it.trim().endsWith("serial") }
        // Ports are required only when some line of /proc/tty/drivers ends in serial.
        if (drivers.isNotEmpty()) assertTrue(all.isNotEmpty())
        all.forEach { assertTrue(it.path.startsWith("/dev/")) }
        assertEquals(0, SerialPortFinder().find("no-such-port-name").size)
        all.firstOrNull()?.let { first -> assertTrue(SerialPortFinder().find(first.path).any { it.path == first.path }) }
    }

    @Test
    fun fileFinderMatchesPattern() {
        File(dir, "a.log").writeText("1")
        File(dir, "b.txt").writeText("22")
        assertEquals(listOf("a.log"), FileFinder().find(dir.path, ".*\\.log").map { it.name })
        // The socat links app and far share this folder, so they are listed too.
        assertEquals(setOf("a.log", "b.txt", "app", "far"), FileFinder().list(dir.path).map { it.name }.toSet())
        File(dir, "run.sh").apply { writeText("#!/bin/sh\n"); setExecutable(true) }
        val access = FileFinder().list(dir.path).associate { it.name to it.accessibility }
        assertEquals("RWX", access["run.sh"])
        assertEquals("RW", access["b.txt"])
        assertEquals(emptyList<Any>(), FileFinder().list(File(dir, "missing").path))
    }
}
