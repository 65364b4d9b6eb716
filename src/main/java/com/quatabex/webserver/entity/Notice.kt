/*
 * Carries a notice text with two leave entries.
 */
package com.quatabex.webserver.entity

/**
 * All four fields default to null.
 */
data class Notice(var ID: Int? = null,
                  var Notice: String? = null,
                  var TodayLeave: String? = null,
                  var TomorrowLeave: String? = null)
