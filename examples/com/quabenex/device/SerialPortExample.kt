/*
 * Example of the app library's serial-port and file calls. Run through Robolectric (the library
 * logs through Android), started by the README's example command:
 * lists the serial ports, opens the port given as first argument at 115200, prints what arrives and
 * sends each line typed, then lists the folder given as second argument.
 */
package com.quabenex.device

import com.quabenex.device.files.FileFinder
import com.quabenex.device.uart.IDataReceiver
import com.quabenex.device.uart.SerialPortController
import com.quabenex.device.uart.SerialPortFinder
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SerialPortExample {

    @Test
    fun run() {
        println("serial ports:")
        SerialPortFinder().find().forEach { println("  ${it.driver}\t${it.path}") }

        // This property is set only by main, from the first argument; without it the run goes
        // straight to the folder listing.
        System.getProperty(PORT)?.let { path ->
            val port = SerialPortController(path, 115200, object : IDataReceiver {
                // Only the first size bytes of buffer hold new data, so they are copied and shown
                // both as two-digit hex and as text in the platform charset.
                override fun receive(buffer: ByteArray, size: Int): Int {
                    val bytes = buffer.copyOf(size)
                    println("received ${bytes.joinToString(" ") { "%02X".format(it) }}  \"${String(bytes)}\"")
                    return size
                }
            })
            println("$path open: ${port.available()}; type lines to send, an empty line ends")
            // The loop ends when the controller reports the port unavailable, on an empty line, or
            // at end of input, where readLine gives null.
            while (port.available()) {
                val line = readLine()
                if (line.isNullOrEmpty()) break
                // Each line goes out as UTF-8 with a newline added; the printed value is
                // sendData's own result.
                println("sent: ${port.sendData((line + "\n").toByteArray())}")
            }
            port.close()
        }

        val folder = System.getProperty(FOLDER, ".")
        println("files in $folder:")
        FileFinder().list(folder).forEach { println("  ${if (it.directory) "d" else "-"} ${it.accessibility}\t${it.length}\t${it.name}") }
    }

    companion object {
        private const val PORT = "example.port"
        private const val FOLDER = "example.folder"

        @JvmStatic
        fun main(args: Array<String>) {
            // run takes no parameters, so the arguments travel as JVM system properties; JUnitCore
            // runs the class in this same process, where run reads them.
            args.getOrNull(0)?.let { System.setProperty(PORT, it) }
            args.getOrNull(1)?.let { System.setProperty(FOLDER, it) }
            val result = JUnitCore.runClasses(SerialPortExample::class.java)
            result.failures.forEach { println(it.trace) }
            // The exit status is 0 only when every test passed.
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
