/*
 * Forwards ServiceBroadcastSender broadcasts to MainActivity.handleServiceCommand: start and error
 * commands pass along the MESSAGE text, and stop passes nothing. register and unRegister must be
 * called in pairs by the activity.
 */
package com.quatabex.webserver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class ServiceBroadcastReceiver(private val activity: MainActivity) : BroadcastReceiver() {

    private var service: Intent = Intent(activity, CoreService::class.java)

    fun register() {
        activity.registerReceiver(this, IntentFilter(ServiceBroadcastSender.ACTION))
    }

    fun unRegister() {
        activity.unregisterReceiver(this)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // 广播命令
        if (ServiceBroadcastSender.ACTION == intent.action) {
            // A broadcast without CMD reads as 0, which matches none of 1, 2 or 4, so it is
            // dropped.
            val cmd = intent.getIntExtra(ServiceBroadcastSender.CMD, 0)
            when (cmd) {
                ServiceBroadcastSender.CMD_START, ServiceBroadcastSender.CMD_ERROR -> {
                    val ip = intent.getStringExtra(ServiceBroadcastSender.MESSAGE)
                    activity.handleServiceCommand(cmd, ip)
                }
                ServiceBroadcastSender.CMD_STOP ->
                    activity.handleServiceCommand(cmd)
            }
        }
    }
}
