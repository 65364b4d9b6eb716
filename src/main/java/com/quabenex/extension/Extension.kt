/*
 * Converts byte arrays to and from uppercase hex text, and renders values as JSON-like text by
 * their type. toJsonString chooses a branch for the value's type, and parseObject, parseArray and
 * parseMap repeat that branching for each nested value, calling one another recursively. Every
 * string branch goes through wrapString for escaping.
 */
package com.quabenex.extension

import kotlin.reflect.KMutableProperty
import kotlin.reflect.KVisibility

private const val NULL = "null"

/**
 * Each byte becomes two digits, high nibble first; masking with 0xF0 before the shift drops the
 * sign bits, so byte -1 gives "FF" and 0x3A gives "3A".
 */
fun ByteArray.toHexString(): String {

    val hexDigits = "0123456789ABCDEF".toCharArray();
    val sb = StringBuilder(this.size shl 1);
    for (b in this) {
        sb.append(charArrayOf(
            hexDigits[b.toInt() and 0xF0 shr 4],
            hexDigits[b.toInt() and 0xF])
        )
    }
    return sb.toString();


}

/**
 * Reads two characters per byte and ignores an odd trailing one, so "0AF" gives the single byte
 * 0x0A; "FF" decodes to 255, which toByte wraps to -1, and a non-hex pair makes Integer.decode
 * throw NumberFormatException.
 */
fun String.toBytes(): ByteArray {
    val len = length
    val bytes = ByteArray(len shr 1)
    for (i in 0 until (len shr 1)) {
        val k = i shl 1
        // Convert each pair of hex digits into a byte of the array
        bytes[i] = Integer.decode("0x" + substring(k, k + 2)).toByte()
    }
    return bytes
}

fun Any?.toJsonString():String{
    // Only HashMap and ArrayList are treated as map and array; every other type, including other
    // collections, is read by reflection in parseObject.
    return when (this) {
        null -> NULL
        is Number -> this.toString()
        is Boolean -> this.toString()
        is CharSequence -> wrapString(this)
        is HashMap<*, *> -> parseMap(this)
        is ArrayList<*> -> parseArray(this)
        else -> parseObject(this)
    }
}

private fun parseObject(obj: Any): String {
    val sb = StringBuilder(1000)
    sb.append("{")
    // Only public mutable properties are written, through their getters, so val properties and
    // functions are skipped.
    for (prop in obj::class.members) {
        if (prop.visibility != KVisibility.PUBLIC) continue
        if (prop !is KMutableProperty<*>) continue;
        val v = prop.getter.call(obj)
        // Until the first pair is added the builder holds only "{", so a length of 1 means no
        // comma is needed yet.
        sb.append(if (sb.length <= 1) "" else ", ")
        sb.append("\"" + prop.name + "\":")
        when (v) {
            null -> sb.append(NULL)
            is Number -> sb.append(v)
            is Boolean -> sb.append(v)
            is CharSequence -> sb.append(wrapString(v))
            is HashMap<*, *> -> sb.append(parseMap(v))
            is ArrayList<*> -> sb.append(parseArray(v))
            else -> sb.append(parseObject(v))
        }
    }
    sb.append("}")
    return sb.toString()
}

private fun wrapString(chars: CharSequence): String {
    // Backslashes are doubled first, so the backslashes added by the later replacements are not
    // doubled again; a"b becomes "a\"b".
    var s = chars.replace("\\\\".toRegex(), "\\\\\\\\")
    s = s.replace("\"".toRegex(), "\\\\\"")
    s = s.replace("\n".toRegex(), "\\\\n")
    s = s.replace("\t".toRegex(), "\\\\t")
    s = s.replace("\b".toRegex(), "\\\\b")
    s = s.replace("\r".toRegex(), "\\\\r")
    s = s.replace("\u000C".toRegex(), "\\\\u000C")
    s = s.replace("\u0000".toRegex(), "\\\\u0000")
    return "\"$s\""
}

private fun parseArray(arr: Any): String {
    val sb = StringBuilder()
    sb.append("[")
    for (value in arr as Collection<*>) {
        sb.append(if (sb.length <= 1) "" else ", ")
        when (value) {
            null -> sb.append(NULL)
            is Number -> sb.append(value)
            is Boolean -> sb.append(value)
            is CharSequence -> sb.append(wrapString(value))
            is HashMap<*, *> -> sb.append(parseMap(value))
            is ArrayList<*> -> sb.append(parseArray(value))
            else -> sb.append(parseObject(value))
        }
    }
    sb.append("]")
    return sb.toString()
}

private fun parseMap(map: HashMap<*, *>): String {
    val sb = StringBuilder()
    sb.append("{")
    for (key in map.keys) {
        sb.append(if (sb.length <= 1) "" else ", ")
        // The key's toString() is placed between quotes as it stands, so an Int key 1 is written
        // as "1":.
        sb.append("\"" + key + "\":")
        when (map[key]) {
            null -> sb.append(NULL)
            is Number -> sb.append(map[key])
            is Boolean -> sb.append(map[key])
            is CharSequence -> sb.append(wrapString(map[key] as CharSequence))
            is HashMap<*, *> -> sb.append(parseMap(map[key] as HashMap<*, *>))
            is ArrayList<*> -> sb.append(parseArray(map[key]!!))
            else -> sb.append(parseObject(map[key]!!))
        }
    }
    sb.append("}")
    return sb.toString()
}
