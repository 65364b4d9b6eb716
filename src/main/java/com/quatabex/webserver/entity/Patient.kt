/*
 * Holds one patient record in mutable fields that are all nullable and default to null, so an
 * empty instance can be built and filled later.
 */
package com.quatabex.webserver.entity

/**
 * The generated equals, hashCode and copy use all nineteen properties, so changing any field can
 * change the hash.
 */
data class Patient(
    var ID: Int? = null,
    var Guid: String? = null,
    var Name: String? = null,
    var DocID: String? = null,
    var InPatientNum: String? = null,
    var Birthday: String? = null,
    var Age: Float? = null,
    var Gender: Int? = null,
    var Mobile: String? = null,
    var InPatientDate: String? = null,
    var OutPatientDate: String? = null,
    var ServeLevel: Int? = null,
    var DrugAllergy: String? = null,
    var FoodType: String? = null,
    var BodyTemperature: Float? = null,
    var Situation: String? = null,
    var Doctor: String? = null,
    var Nurse: String? = null,
    var Medicine: String? = null
)
