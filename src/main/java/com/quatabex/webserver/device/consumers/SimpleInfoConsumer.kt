/*
 * Handles every packet that neither DeviceInfoConsumer nor SpecialSignalConsumer claims, holding
 * its own instances of both only to call match. Acknowledgements for start, stop, mode, get-all
 * and capacity are logged and accepted. A SETTING packet moves the shared DataSender state from
 * SENT to RECEIVED and is rejected in any other state. Other codes are logged as failures and
 * return false.
 */
package com.quatabex.webserver.device.consumers

import com.quabenex.framework.ExceptionTracer
import com.quatabex.webserver.device.DataSender
import com.quatabex.webserver.device.enums.DeviceSetterStateEnum
import com.quatabex.webserver.device.enums.FunctionCodeEnum
import com.quatabex.webserver.device.packing.SimpleInfo

class SimpleInfoConsumer: BaseConsumer() {
    private var deviceInfoHandler: DeviceInfoConsumer = DeviceInfoConsumer()
    private var specialSignalHandler: SpecialSignalConsumer = SpecialSignalConsumer()

    override fun match(data: SimpleInfo): Boolean {
        return !deviceInfoHandler.match(data) && !specialSignalHandler.match(data)
    }

    override fun consume(data: SimpleInfo): Boolean {
        // A null funID throws here; a code that parse does not map falls through to the failure
        // log.
        val fce = FunctionCodeEnum.parse(data.funID!!)
        when (fce) {
            FunctionCodeEnum.SETTING -> {
                return handleSetting(data)
            }
            FunctionCodeEnum.START, FunctionCodeEnum.STOP,
            FunctionCodeEnum.MODE_DROP, FunctionCodeEnum.MODE_FLOW, FunctionCodeEnum.MODE_MANUAL,
            FunctionCodeEnum.GET_ALL, FunctionCodeEnum.CAPACITY -> {
                ExceptionTracer.output(this, " * consume(" + fce.name + "), result=" + data.result + ", data=" + data.rawData, 'i')
                return true
            }
            else -> {}
        }
        ExceptionTracer.output(this, " [Failed] consume(${fce?.name}), data=${data.rawData}", 'i')
        return false
    }

    private fun handleSetting(data: SimpleInfo): Boolean {
        return if (DataSender.state == DeviceSetterStateEnum.SENT) {
            DataSender.state = DeviceSetterStateEnum.RECEIVED
            ExceptionTracer.output(this, " #5 consume(SETTING), state := RECEIVED.", 'i')
            true
        } else {
            false
        }
    }
}
