/*
 * Shows the title with the version and the device code, and gates everything else on
 * Activator.validate. When validation passes, the activation panel is hidden, CoreService is
 * started and a USB connection is tried; otherwise the state reads not activated. The service
 * answers through ServiceBroadcastReceiver, and handleServiceCommand puts its reports on screen.
 */
package com.quatabex.webserver

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.quatabex.webserver.common.Activator
import com.quatabex.webserver.databinding.ActivityMainBinding

/**
 * The launcher screen: device code, activation panel, and the web service's state.
 */
class MainActivity : Activity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var receiver: ServiceBroadcastReceiver
    private val usbConnectionManager = UsbConnectionManager(this)

    /**
     * Falls back to the build's version name when the package manager gives none.
     */
    val appVersion: String
        get() = packageManager.getPackageInfo(packageName, 0).versionName ?: BuildConfig.VERSION_NAME

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.txtTitle.text = "${getString(R.string.app_name)} $appVersion"
        binding.txtDeviceCode.text = "${getString(R.string.device_code)}: ${Activator.getDeviceCode()}"
        binding.btnActivate.setOnClickListener { activate() }
        binding.btnStartServer.setOnClickListener { startServer() }
        binding.btnMoveToBack.setOnClickListener { moveTaskToBack(true) }

        receiver = ServiceBroadcastReceiver(this)
        // The receiver is registered before showActivation, which can start the service, so the
        // service's first report already has a listener.
        receiver.register()
        showActivation()
    }

    private fun showActivation() {
        val activated = Activator.validate()
        binding.liActivation.visibility = if (activated) View.GONE else View.VISIBLE
        if (activated) {
            startServer()
            usbConnectionManager.tryConnectUsb()
        } else {
            binding.txtState.setText(R.string.not_activated)
        }
    }

    private fun activate() {
        val code = binding.edtActivationCode.text.toString().trim()
        // A blank code is refused without asking Activator.
        if (code.isEmpty() || !Activator.activate(code)) {
            binding.txtMessage.setText(R.string.activation_refused)
            return
        }
        binding.txtMessage.text = ""
        // Repeats the check from onCreate, so an accepted code hides the panel and starts the
        // service at once.
        showActivation()
    }

    private fun startServer() {
        // Checked again because the start button calls this method directly.
        if (!Activator.validate()) return
        startService(Intent(this, CoreService::class.java))
    }

    /**
     * Unknown commands change nothing. A stop report also clears the message, while start and
     * error reports show the message sent, or nothing when it is null.
     */
    fun handleServiceCommand(cmd: Int, message: String? = null) {
        when (cmd) {
            ServiceBroadcastSender.CMD_START -> {
                binding.txtState.setText(R.string.service_running)
                binding.txtMessage.text = message ?: ""
            }
            ServiceBroadcastSender.CMD_ERROR -> {
                binding.txtState.setText(R.string.service_error)
                binding.txtMessage.text = message ?: ""
            }
            ServiceBroadcastSender.CMD_STOP -> {
                binding.txtState.setText(R.string.service_stopped)
                binding.txtMessage.text = ""
            }
        }
    }

    override fun onDestroy() {
        receiver.unRegister()
        usbConnectionManager.unregisterUsbListener()
        super.onDestroy()
    }

    companion object {
        var instance: MainActivity? = null
    }
}
