package com.quatabex.webserver

import android.content.Context
import android.content.Intent

/**
 * Wire format shared by CoreService and ServiceBroadcastReceiver. Both sides must use the same
 * keys and codes.
 */
object ServiceBroadcastSender {

    // 广播频道
    const val ACTION = "com.yanzhenjie.andserver.receiver"

    const val CMD = "CMD_KEY"
    const val MESSAGE = "MESSAGE_KEY"

    /**
     * Codes are distinct bits, but receivers only test them for equality.
     */
    const val CMD_START = 0x01
    const val CMD_ERROR = 0x02
    const val CMD_STOP = 0x04

    /**
     *
     * @param context Context
     * @param cmd Command
     * @param message ip address or error message
     */
    fun send(context: Context, cmd: Int, message: String? = null) {
        val intent = Intent(ACTION)
        intent.putExtra(CMD, cmd)
        intent.putExtra(MESSAGE, message)
        context.sendBroadcast(intent)
    }
}
