/*
 * Wraps every handler return value in a success ApiResult and sends it as JSON, and parses request
 * bodies as JSON into the requested Java type.
 */
package com.quatabex.webserver.component

import com.quabenex.extension.toJsonString
import com.quatabex.webserver.common.JsonParser
import com.quatabex.webserver.entity.ApiResult
import com.yanzhenjie.andserver.framework.MessageConverter
import com.yanzhenjie.andserver.framework.body.JsonBody
import com.yanzhenjie.andserver.http.ResponseBody
import com.yanzhenjie.andserver.util.IOUtils
import com.yanzhenjie.andserver.util.MediaType
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Type

/**
 * 将返回的数据转成Json数据
 *
 */
class AppMessageConverter : MessageConverter {

    /**
     * Convert data to String, List, Map, JavaBean.
     */
    override fun convert(output: Any?, mediaType: MediaType?): ResponseBody {
        // Even a null return is wrapped, so clients always receive the same envelope shape.
        val result = ApiResult.succeed(output)
        val json = result.toJsonString()
        return JsonBody(json)
    }

    /**
     * Convert request body to String, List, Map, JavaBean.
     */
    @Throws(IOException::class)
    override fun <T> convert(stream: InputStream, mediaType: MediaType?, type: Type): T {
        // Uses the charset from the request's media type when present; otherwise IOUtils.toString
        // uses its own default.
        val charset = mediaType?.charset
        return if (charset == null) {
            JsonParser.parse(IOUtils.toString(stream), type)
        } else {
            JsonParser.parse(IOUtils.toString(stream, charset), type)
        }
    }
}
