/*
 * Wraps fastjson so callers serialise objects to JSON text and parse JSON text or maps back into
 * typed objects.
 */
package com.quatabex.webserver.common

import com.alibaba.fastjson.JSON
import java.lang.reflect.Type

object JsonParser {

    fun parse(data: Any?): String {
        return JSON.toJSONString(data)
    }

    fun <T> parse(json: String?, type: Type?): T {
        return JSON.parseObject(json, type)
    }

    fun <T> parse(map: HashMap<*, *>?, cls: Class<T>?): T {
        // Converts the map by serialising it and parsing the text into cls, so fields match by
        // JSON name.
        return JSON.parseObject(JSON.toJSONString(map), cls)
    }
}
