/*
 * Mutable record of an entry's name, path, size, type and flags.
 */
package com.quabenex.device.files

data class FileInfo(
    var name: String,
    var path: String,
    var length: Long,
    var directory: Boolean,
    var accessibility: String

)
