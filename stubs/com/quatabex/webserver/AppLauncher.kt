/*
 * Stand-in for the part of the Android system that starts the app: Robolectric leaves it to the
 * test runner. It opens App and MainActivity, then reads one action a line from standard input,
 * plays it on the screen, runs the services the app asked to start, and prints what the screen
 * shows. The hub stand-in (hub/UsbHubStandIn) is plugged in, with permission, before the screen
 * opens. Run it with the README's start command.
 */
package com.quatabex.webserver

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import com.quatabex.webserver.hub.ShadowHubConnection
import com.quatabex.webserver.hub.UsbHubStandIn
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowHubConnection::class])
class AppLauncher {

    private lateinit var controller: ActivityController<MainActivity>
    private val services = mutableListOf<ServiceController<CoreService>>()

    @Test
    fun run() {
        val hub = UsbHubStandIn(listOf(1, 2, 3), reportEveryMillis = 1000)
        hub.attach(RuntimeEnvironment.getApplication(), true)
        println("hub plugged in: pumps ${hub.pumps.keys}")
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        println(HELP)
        while (true) {
            print("> ")
            System.out.flush()
            val line = readLine()?.trim() ?: break
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            val activity = controller.get()
            when (word) {
                "code" -> {
                    activity.findViewById<TextView>(R.id.edtActivationCode).text = rest
                    activity.findViewById<View>(R.id.btnActivate).performClick()
                }
                "start" -> activity.findViewById<View>(R.id.btnStartServer).performClick()
                "back" -> activity.findViewById<View>(R.id.btnMoveToBack).performClick()
                "shot" -> screenshot(activity, File(rest.ifEmpty { "screen.png" }))
                "quit", "exit" -> break
                "" -> {}
                else -> println(HELP)
            }
            settle()
        }
        services.forEach { it.destroy() }
        hub.detach(RuntimeEnvironment.getApplication())
        controller.pause().stop().destroy()
        settle()
    }

    /** Runs what is queued on the main thread and starts each service the app asked for. */
    private fun settle() {
        val app = shadowOf(controller.get().application)
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            while (true) {
                val intent = app.nextStartedService ?: break
                // Each started intent builds a new CoreService with startId services.size + 1.
                // Android instead keeps one running instance of a service and calls onStartCommand
                // on it again.
                services += Robolectric.buildService(CoreService::class.java, intent).create()
                    .startCommand(0, services.size + 1)
            }
            Thread.sleep(25)
        }
        shadowOf(Looper.getMainLooper()).idle()
        show(controller.get().window.decorView, "")
    }

    private fun show(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val name = if (view.id > 0) view.resources.getResourceEntryName(view.id) else null
        if (view is TextView && name != null) println("$indent$name: ${view.text}")
        else if (name != null && view is ViewGroup) println("$indent[$name]")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), if (name != null) "$indent  " else indent)
    }

    private fun screenshot(activity: MainActivity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath} (${bitmap.width}x${bitmap.height})")
    }

    companion object {
        const val HELP = "actions: code <activation code> | start | back | shot <file.png> | quit"

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
