/*
 * Holds one flat, mutable record that places bed and pump readings, patient details and text
 * labels for several integer codes side by side in a single value.
 */
package com.quatabex.webserver.entity

/**
 * Every property is a nullable var that defaults to null, so callers can build an instance with no
 * arguments, fill fields one by one, and must handle null on any read. As a data class, its
 * equals, hashCode and copy use all properties. Changing a field after storing an instance in a
 * hash-based set or map therefore changes its hash. Nothing here keeps GenderName, StatusName,
 * ModeName, ModelName or ErrorName consistent with Gender, Status, Mode, Model or ErrorCode.
 */
data class VBed(
    var ID : Int? =null,
    var Number : Int? =null,
    var InPatientNum : String? =null,
    var PumpID : Int? =null,
    var DeviceID : Int? =null,
    var SpeedFlow : Int? =null,
    var SpeedDrop : Int? =null,
    var AmountInitial : Int? =null,
    var AmountDropped : Int? =null,
    var HeatLevel : Int? =null,
    var RealTemperature : Int? =null,
    var RealSpeedDrop : Int? =null,
    var BottleIndex : Int? =null,
    var BottleTotal : Int? =null,
    var Status : Int? =null,
    var Power : Int? =null,
    var Mode : Int? =null,
    var Model : Int? =null,
    var ErrorCode : Int? =null,
    var PatientName : String? =null,
    var PatientDocID : String? =null,
    var StartTime : String? =null,
    var PauseTime : String? =null,
    var LastDuration : Int? =null,
    var TodayDuration : Int? =null,
    var TodayFinished : Int? =null,
    var LastUpdateTime : String? =null,
    var PatientID : Int? =null,
    var Name : String? =null,
    var DocID : String? =null,
    var Birthday : String? =null,
    var Age : Float? =null,
    var Gender : Int? =null,
    var Mobile : String? =null,
    var InPatientDate : String? =null,
    var OutPatientDate : String? =null,
    var ServeLevel :Int? =null,
    var DrugAllergy :String? =null,
    var FoodType :String? =null,
    var BodyTemperature : Float? =null,
    var Situation :String? =null,
    var Doctor :String? =null,
    var Nurse : String? =null,
    var Medicine :String? =null,

    var GenderName : String?=null,
    var StatusName : String?=null,
    var ModeName : String?=null,
    var ModelName : String?=null,
    var ErrorName : String?=null
)
