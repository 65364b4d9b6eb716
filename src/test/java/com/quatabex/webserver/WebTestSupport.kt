package com.quatabex.webserver

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.quatabex.webserver.common.Encoder
import com.quatabex.webserver.database.DBConnector
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.net.Socket

/** A running CoreService for each test, and a plain HTTP/1.1 client for it. */
abstract class WebTestSupport {

    /**
     * status is taken from the response status line, and body is the payload decoded as UTF-8
     * after chunks are joined.
     */
    class Reply(val status: Int, val body: String)

    lateinit var service: ServiceController<CoreService>
    lateinit var activity: MainActivity
    /**
     * This map is kept in insertion order and sent whole with every request; Set-Cookie replies
     * overwrite entries by name, and tests clear or seed it directly.
     */
    var cookies = linkedMapOf<String, String>()

    @Before
    fun startService() {
        val app = RuntimeEnvironment.getApplication()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()   // the screen the service reports to
        service = Robolectric.buildService(CoreService::class.java, Intent(app, CoreService::class.java))
            .create().startCommand(0, 1)
        val running = activity.getString(R.string.service_running)
        waitFor(10000) {        // both servers have announced their start, and the screen shows it
            announced(ServiceBroadcastSender.CMD_START) == 2 && activity.findViewById<TextView>(R.id.txtState).text.toString() == running
        }
    }

    /** How many broadcasts with this command the service has sent in this test. */
    private fun announced(cmd: Int) = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
        .count { it.action == ServiceBroadcastSender.ACTION && it.getIntExtra(ServiceBroadcastSender.CMD, 0) == cmd }

    /** Runs what is queued on the main thread (broadcasts, AndServer's callbacks) until the condition holds. */
    fun waitFor(millis: Long = 5000, condition: () -> Boolean): Boolean {
        // Polls every 20 ms, running the main looper each time; the result is the condition as it
        // stands at the end, true or not.
        val deadline = System.currentTimeMillis() + millis
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return condition()
    }

    /** Destroys the service once, as Android does; a test that destroyed it itself sets this. */
    var destroyed = false

    @After
    fun stopService() {
        // Skipped when a test destroyed the service itself, so onDestroy never runs twice.
        if (!destroyed) service.destroy()
        // AndServer posts each server's stop to the main thread after it has stopped; run both
        // here, or the next test's start runs them without an application
        waitFor { announced(ServiceBroadcastSender.CMD_STOP) == 2 }
    }

    /** Keeps the connection open while reading: AndServer closes its sockets with a reset. */
    fun request(method: String, path: String, body: String? = null, host: String = "127.0.0.1:8080",
                contentType: String = "application/json"): Reply {
        Socket("127.0.0.1", 8080).use { socket ->
            socket.soTimeout = 20000
            // A null body sends no Content-Type or Content-Length; post() defaults to "{}", so it
            // always sends both.
            val bytes = body?.toByteArray() ?: ByteArray(0)
            val head = StringBuilder("$method $path HTTP/1.1\r\nHost: $host\r\n")
            // All cookies travel in one header, as name=value pairs joined by "; ".
            if (cookies.isNotEmpty()) head.append("Cookie: ${cookies.entries.joinToString("; ") { "${it.key}=${it.value}" }}\r\n")
            if (body != null) head.append("Content-Type: $contentType\r\nContent-Length: ${bytes.size}\r\n")
            socket.getOutputStream().apply { write(head.append("\r\n").toString().toByteArray()); write(bytes); flush() }
            val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
            // Reads header lines up to the empty line that ends the head, or up to end of stream,
            // which also yields an empty line; the first line is the status line.
            val lines = generateSequence { readLine(input) }.takeWhile { it.isNotEmpty() }.toList()
            lines.filter { it.startsWith("Set-Cookie:", true) }.forEach {
                // Only name=value before the first ';' is kept, and attributes such as Path or
                // Max-Age are dropped; the name ends at the first '='.
                val pair = it.substringAfter(':').trim().substringBefore(';')
                cookies[pair.substringBefore('=')] = pair.substringAfter('=')
            }
            val header = { name: String -> lines.firstOrNull { it.startsWith("$name:", true) }?.substringAfter(':')?.trim() }
            val content = ByteArrayOutputStream()
            // Each chunk starts with a hex size line, so "1a" means 26 bytes; readLine then
            // consumes the CRLF after the data, and size 0 ends the body.
            if (header("Transfer-Encoding").equals("chunked", true)) {
                while (true) {
                    val size = readLine(input).substringBefore(';').trim().toInt(16)
                    if (size == 0) break
                    content.write(ByteArray(size).also { input.readFully(it) })
                    readLine(input)
                }
            } else {
                // Without chunking, exactly Content-Length bytes are read, or none when the header
                // is absent; readFully throws EOFException if the stream ends early.
                content.write(ByteArray(header("Content-Length")?.toInt() ?: 0).also { input.readFully(it) })
            }
            // The status is the second space-separated token, so "HTTP/1.1 500 Internal Server
            // Error" gives 500.
            return Reply(lines[0].split(" ")[1].toInt(), content.toString("UTF-8"))
        }
    }

    /**
     * Reads one byte at a time from the same buffered stream, so the bytes after the head stay
     * there for the body. Decoding as UTF-8 only at the end keeps multi-byte characters whole, and
     * a trailing CR is trimmed.
     */
    private fun readLine(input: DataInputStream): String {
        val line = ByteArrayOutputStream()
        while (true) {
            val c = input.read()
            if (c < 0 || c == '\n'.code) return line.toString("UTF-8").trimEnd('\r')
            line.write(c)
        }
    }

    fun get(path: String) = request("GET", path)
    fun post(path: String, body: String = "{}") = request("POST", path, body)

    /** Inserts a user of its own (tests start behind the activation check) and logs in. */
    fun login(account: String = "nurse", password: String = "secret") {
        // The row holds only what Encoder gives for account and password, while the plain password
        // goes in the login query; Role_ID 1 is what the tests later see as the administrator
        // role.
        DBConnector.execute("insert or replace into User(Role_ID, Account, Password, Name) values(1, ?, ?, ?)",
            account, Encoder("Up-real").encode(account, password), account)
        val reply = get("/Login/Login?Account=$account&Password=$password&Expiry=3600")
        // A failed login stops the test at once with an IllegalStateException that carries the
        // server's reply.
        check(reply.status == 200) { reply.body }
    }
}
