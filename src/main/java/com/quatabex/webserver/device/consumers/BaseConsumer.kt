/*
 * Base for handlers of decoded device packets: match picks the packets a subclass owns, consume
 * processes them, and reply packs the pump ID and signal code and sends them over the shared
 * DataSender, yielding false when no sender exists or the send fails.
 */
package com.quatabex.webserver.device.consumers

import com.quatabex.webserver.device.DataSender
import com.quatabex.webserver.device.enums.SignalEnum
import com.quatabex.webserver.device.packing.DataPacker
import com.quatabex.webserver.device.packing.SimpleInfo

abstract class BaseConsumer {
    private fun reply(pumpId: Int, funID: Byte): Boolean {
        val packet = DataPacker.packReply(pumpId.toByte(), funID)
        val instance: DataSender? = DataSender.instance
        return instance != null && instance.send(packet)
    }

    protected fun reply(pumpId: Int, signal: SignalEnum): Boolean {
        return reply(pumpId, signal.value)
    }

    abstract fun match(data: SimpleInfo): Boolean
    abstract fun consume(data: SimpleInfo): Boolean
}
