/*
 * Receives raw bytes from the device link, cuts them into packages with DataPackageFinder, unpacks
 * each one and offers it to an ordered list of consumers. receive is synchronized, so one receiver
 * handles one buffer at a time. The consumer list and the last-built receiver live in the
 * companion and are shared by every instance. Running totals of accepted and rejected packages are
 * kept and logged now and then.
 */
package com.quatabex.webserver.device

import com.quabenex.device.uart.IDataReceiver
import com.quabenex.framework.ExceptionTracer
import com.quatabex.webserver.device.consumers.BaseConsumer
import com.quatabex.webserver.device.consumers.DeviceInfoConsumer
import com.quatabex.webserver.device.consumers.SimpleInfoConsumer
import com.quatabex.webserver.device.consumers.SpecialSignalConsumer
import com.quatabex.webserver.device.packing.DataPackageFinder
import com.quatabex.webserver.device.packing.DataUnpacker
import com.quatabex.webserver.device.packing.SimpleInfo

/**
 * 处理IDeviceController的Receive Data.
 */
class DataReceiver: IDataReceiver {
    companion object {
        var instance:DataReceiver? = null
        /**
         * Filled once by the first instance; later instances find it non-empty and add nothing, so
         * consumers are never duplicated.
         */
        var consumers:MutableList<BaseConsumer> = mutableListOf()
    }

    private var consumed = 0L
    private var discarded = 0L
    var timeStamp:Long = 0

    init {
        if (consumers.size == 0) {
            consumers.add(DeviceInfoConsumer())
            consumers.add(SpecialSignalConsumer())
            consumers.add(SimpleInfoConsumer())
        }
        instance = this
    }

    @Synchronized
    override fun receive(buffer: ByteArray, size: Int): Int {
        try {
            timeStamp = System.currentTimeMillis()
            var packages: MutableList<ByteArray> = mutableListOf()
            val ret = DataPackageFinder.find(buffer, size, packages)
            if (ret > 0 && packages.size > 0) {
                val cnt = consume(packages)
                consumed += cnt
                discarded += packages.size - cnt
                // Logs only when the low byte of the total is 1, e.g. 1, 257, 513; since consumed
                // can grow by more than one per call, some of these values may be stepped over.
                if (consumed and 0xff == 0x1L) {
                    ExceptionTracer.output(this, "** Consumed $consumed, discarded $discarded ", 'i')
                }
                return ret
            }
        } catch (e: Exception) {
            ExceptionTracer.output(this, e, 10)
        }
        return 0
    }

    private fun consume(packages: MutableList<ByteArray>): Int {
        return packages.filter { consume(it) }.count()
    }
    private fun consume(pkg: ByteArray): Boolean {
        var simpleInfo = DataUnpacker.unpack(pkg)
        // 第一个成功处理的consumer即结束
        return consumers.any { consume(it, simpleInfo) }
    }
    /**
     * A consumer that throws is logged and counted as not handling the package, so the next
     * consumer in the list still gets it.
     */
    private fun consume(consumer: BaseConsumer, simpleInfo: SimpleInfo): Boolean {
        try {
            if (consumer.match(simpleInfo) && consumer.consume(simpleInfo)) {
                return true
            }
        } catch (e: Exception) {
            ExceptionTracer.output(this, " Error! ${e.message}", 'i')
        }
        return false
    }
}
