/*
 * Holds one device's settings, live readings, patient link and daily counters as a mutable record
 * in which any field may be absent.
 */
package com.quatabex.webserver.entity

/**
 * All 24 properties default to null, so Device() builds an empty record that callers fill field by
 * field. The generated equals, hashCode, copy and toString cover every property, and times stay as
 * strings rather than parsed values.
 */
data class Device(var ID: Int? = null,
                  var PumpID: Int? = null,
                  var SpeedFlow: Int? = null,
                  var SpeedDrop: Int? = null,

                  var AmountInitial: Int? = null,
                  var AmountDropped: Int? = null,
                  var HeatLevel: Int? = null,
                  var RealTemperature: Int? = null,

                  var RealSpeedDrop: Int? = null,
                  var BottleIndex: Int? = null,
                  var BottleTotal: Int? = null,
                  var Status: Int? = null,

                  var Power: Int? = null,
                  var Mode: Int? = null,
                  var Model: Int? = null,
                  var ErrorCode: Int? = null,

                  var PatientName: String? = null,
                  var PatientDocID: String? = null,
                  var StartTime: String? = null, //开始时间
                  var PauseTime: String? = null, //上一次暂停时间

                  var LastDuration: Int? = null, //上一次持续时间
                  var TodayDuration: Int? = null, //当天累计时间
                  var TodayFinished: Int? = null, //当天完成的瓶数
                  var LastUpdateTime: String? = null) //最后修改时间
