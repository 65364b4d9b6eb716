/*
 * Handles device packets whose function code is one of the SignalEnum signals, and moves the
 * shared DataSender.state through the setting handshake. consume dispatches on the signal. IDLE in
 * REQUEST_CREATED sends PKG_STOP_IDLE and moves to REQUEST_SENT. STOP_IDLE, or a successful stop
 * signal in REQUEST_SENT, moves to REQUEST_ACCEPTED. FINISH_SETTING sets FINISH_ACCEPTED, and
 * SHUTDOWN is answered with a reply.
 */
package com.quatabex.webserver.device.consumers

import com.quabenex.framework.ExceptionTracer
import com.quatabex.webserver.device.DataSender
import com.quatabex.webserver.device.enums.DeviceSetterStateEnum
import com.quatabex.webserver.device.enums.SignalEnum
import com.quatabex.webserver.device.packing.DataPacker
import com.quatabex.webserver.device.packing.SimpleInfo

class SpecialSignalConsumer : BaseConsumer() {
    companion object {
        /**
         * Shared by every instance; it grows by one on each consume call and only drives the
         * periodic log line.
         */
        var count: Long = 0
    }

    override fun match(data: SimpleInfo): Boolean {
        // Requires funID to be non-null; parse yields null for a non-signal byte, and the list
        // never holds null, so this is true exactly when parse finds a signal.
        return SignalEnum.values().toList().contains(SignalEnum.parse(data.funID!!))
    }

    override fun consume(data: SimpleInfo): Boolean {
        val signal = SignalEnum.parse(data.funID!!)
        // Log once every 512 consumed packets
        if (count++ and 0x1FF == 0L) {
            ExceptionTracer.output(this, " * consumed count=${count - 1}", 'i')
        }

        // The inner returns leave consume directly; a null signal from an unmatched packet falls
        // into else.
        return when (signal) {
            SignalEnum.IDLE -> return this.consumeIdle()
            SignalEnum.STOP_IDLE -> return this.consumeStopIdle()

            SignalEnum.SHUTDOWN -> return this.consumeShutdown(data)
            SignalEnum.OK_AND_STOP, SignalEnum.WRONG_AND_STOP -> return this.consumeStop(signal, data)
            SignalEnum.FINISH_SETTING -> {
                DataSender.state = DeviceSetterStateEnum.FINISH_ACCEPTED
                ExceptionTracer.output(this, " #7 consume(${signal.name}), state := FINISH_ACCEPTED.", 'i')
                true
            }
            SignalEnum.OK_AND_GO_ON -> true

            else -> {
                // Byte.toString(16) is signed, so an unmatched code 0xf0 prints as "-10".
                ExceptionTracer.output(this, " [Failed] consume(${data.funID!!.toString(16)}), data=${data.rawData}", 'i')
                false
            }
        }
    }

    private fun consumeShutdown(data: SimpleInfo): Boolean {
        var result = false
        var message = ""
        // Requires pumpID to be non-null, and the result follows whatever reply reports.
        if (this.reply(data.pumpID!!.toInt(), SignalEnum.SHUTDOWN)) {
            result = true
            message = " * consume(SHUTDOWN)"
        } else {
            message = " [Failed] consume(SHUTDOWN) and reply"
        }
        ExceptionTracer.output(this, message, 'i')
        return result
    }

    private fun consumeStop(signal: SignalEnum?, data: SimpleInfo): Boolean {
        // Only a successful stop in REQUEST_SENT advances the state, yet every stop packet returns
        // true as consumed.
        if (data.result == true && DataSender.state == DeviceSetterStateEnum.REQUEST_SENT) {
            DataSender.state = DeviceSetterStateEnum.REQUEST_ACCEPTED
            ExceptionTracer.output(this, " #3 consume(${signal!!.name}) state := REQUEST_ACCEPTED.", 'i')
        } else {
            ExceptionTracer.output(this, " * consume(${signal!!.name}), data=${data.rawData}", 'i')
        }
        return true
    }

    private fun consumeIdle(): Boolean {
        // Short-circuiting means send is tried only in REQUEST_CREATED; if send fails the state
        // stays there and false is returned, so a later IDLE tries again.
        if (DataSender.state == DeviceSetterStateEnum.REQUEST_CREATED && DataSender.instance!!.send(DataPacker.PKG_STOP_IDLE)) {
            DataSender.state = DeviceSetterStateEnum.REQUEST_SENT
            ExceptionTracer.output(this, " #2 consume(IDLE) and send(PKG_STOP_IDLE), state := REQUEST_SENT.", 'i')
            return true
        }
        return false
    }

    private fun consumeStopIdle(): Boolean {
        // STOP_IDLE in any other state changes nothing and returns false.
        if (DataSender.state == DeviceSetterStateEnum.REQUEST_SENT) {
            DataSender.state = DeviceSetterStateEnum.REQUEST_ACCEPTED
            ExceptionTracer.output(this, " #3 consume(STOP_IDLE), state := REQUEST_ACCEPTED.", 'i')
            return true
        }
        return false
    }
}
