/*
 * Marks a data packet's direction as either SEND or RECEIVE.
 */
package com.quatabex.webserver.device.enums

enum class DataPackTypeEnum {
    SEND, RECEIVE
}
