/*
 * Lists the handshake states numbered 0 to 8. SpecialSignalConsumer moves DataSender.state from
 * REQUEST_CREATED to REQUEST_SENT to REQUEST_ACCEPTED, and sets FINISH_ACCEPTED. parse returns
 * null for any number outside 0..8.
 */
package com.quatabex.webserver.device.enums

enum class DeviceSetterStateEnum(var value: Int) {
    NONE(0),

    /** ################################# 停止发送，稍后再发 ################################# */
    REQUEST_CREATED(1),
    REQUEST_SENT(2),

    REQUEST_ACCEPTED(3),

    /** ################################# 可以发送 ################################# */
    SENT(4),
    RECEIVED(5),

    FINISH_SENT(6),
    FINISH_ACCEPTED(7),

    FINISHED(8),

    ;

    companion object {
        fun parse(value: Int): DeviceSetterStateEnum? {
            for (dsse in values()) {
                if (dsse.value == value) {
                    return dsse
                }
            }
            return null
        }
    }
}
