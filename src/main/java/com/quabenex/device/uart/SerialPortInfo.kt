/*
 * Groups a driver name, a path and a FileInfo, and all three fields can be reassigned.
 */
package com.quabenex.device.uart

import com.quabenex.device.files.FileInfo

data class SerialPortInfo(var driver: String,var path:String, var info: FileInfo)
