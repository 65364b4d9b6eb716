/*
 * Holds the values decoded from a device-info packet; each field stays null unless its flag bit
 * was set, so null means not reported rather than zero.
 */
package com.quatabex.webserver.device.packing

import com.quatabex.webserver.device.enums.ErrorCodeEnum
import com.quatabex.webserver.device.enums.ModeEnum
import com.quatabex.webserver.device.enums.StatusEnum

class DeviceInfo : SimpleInfo {
    var power: Byte? = null //电量

    var status: StatusEnum? = null

    var mode: ModeEnum? = null
    var model: Byte? = null
    var modelPipe: Byte? = null

    //瓶位
    var bottleIndex: Byte? = null
    var bottleTotal: Byte? = null

    var speedFlow: Short? = null
    var speedDrop: Short? = null

    var amountInitial: Short? = null
    var amountDropped: Short? = null

    var heatLevel: Byte? = null

    var realTemperature: Short? = null
    var realSpeedDrop: Short? = null

    var errorCode: ErrorCodeEnum? = null

    var patientName: String? = null
    var patientDocID: String? = null


    /**
     * Copies pumpID, funID and rawData from the already-built reply; result is not copied and
     * stays null.
     */
    constructor(resp: SimpleInfo) :  super(){
        pumpID = resp.pumpID
        funID = resp.funID
        rawData = resp.rawData
    }
}
