/*
 * Lists serial device nodes by reading the kernel's /proc/tty/drivers table for serial drivers and
 * matching /dev entries against each driver's path prefix, then filters by an optional substring
 * and orders the result. Each find call reads the table again and builds new Driver objects, so
 * each device cache lasts only for that call.
 */
package com.quabenex.device.uart

import com.quabenex.device.files.FileFinder
import com.quabenex.framework.ExceptionTracer
import org.apache.commons.lang3.ArrayUtils
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.io.LineNumberReader
import java.util.Vector

class SerialPortFinder {

    companion object {
        private val tag: String =  SerialPortFinder::class.simpleName ?: ""
    }

    inner class Driver(val name:String, private val _root:String) {
        private var _caches = Vector<File>()
        val devices : Vector<File>
            get () {
                // The scan runs whenever the cache is empty, so a driver with no matching nodes
                // scans again on every access.
                if(_caches.isEmpty()) {
                    val dev = File("/dev")
                    val files = dev.listFiles()
                    for (f in files) {
                        if (f.absolutePath.startsWith(_root)) {
                            _caches.add(f)
                        }
                    }
                }
                return _caches
            }
    }

    val drivers: Vector<Driver>
        @Throws(IOException::class)
        get() {
            val result = Vector<Driver>()
            val r = LineNumberReader(FileReader("/proc/tty/drivers"))
            var l=""
            while (l != null){
                l = r.readLine() ?: break
                // The driver name is the fixed-width first 0x15 characters, trimmed.
                val drvName = l.substring(0, 0x15).trim { it <= ' ' }
                val parts = l.split(" +".toRegex())
                // Only lines whose last field is serial count; the field four from the end is the
                // device path prefix.
                if (parts.size >= 5 && parts[parts.size - 1] == "serial") {
                    result.add(Driver(drvName, parts[parts.size - 4]))
                }
            }
            r.close()
            return result
        }

    @JvmOverloads
    fun find(subStr: String? = null): Array<SerialPortInfo> {
        val result = Vector<SerialPortInfo>()
        try {
            for (driver in drivers) {
                val devices = driver.devices
                for (device in devices) {
                    // Path matching is case-sensitive and driver name matching is not, so "usb"
                    // matches a driver named usbserial.
                    if (subStr.isNullOrEmpty() || device.absolutePath.contains(subStr)
                        || driver.name.toUpperCase().contains(subStr.toUpperCase())) {
                        result.add(SerialPortInfo(
                            driver.name,
                            device.absolutePath,
                            FileFinder.getInfo(device)))
                    }
                }
            }
        }catch (ex: IOException){
            ExceptionTracer.output(tag, ex, 10)
        }
        return sort(result.toTypedArray())
    }

    private fun sort(array: Array<SerialPortInfo>):Array<SerialPortInfo>
    {
        // Only reverses: paths ending ttyS1, ttyS0 become ttyS0, ttyS1, and a list that already
        // starts with a 0 path stays as it is.
        if(array.isNotEmpty() && array[0].path[array[0].path.length-1] != '0'){
            ArrayUtils.reverse(array);
        }
        return array
    }

}
