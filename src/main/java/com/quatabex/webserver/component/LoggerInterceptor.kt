/*
 * Logs the method, path and query parameters of every request before it reaches its handler.
 */
package com.quatabex.webserver.component

import android.util.Log
import com.quatabex.webserver.common.JsonParser
import com.yanzhenjie.andserver.framework.HandlerInterceptor
import com.yanzhenjie.andserver.framework.handler.RequestHandler
import com.yanzhenjie.andserver.http.HttpMethod
import com.yanzhenjie.andserver.http.HttpRequest
import com.yanzhenjie.andserver.http.HttpResponse

/**
 * Debug Logger
 *
 */
class LoggerInterceptor : HandlerInterceptor {

    override fun onIntercept(request: HttpRequest, response: HttpResponse, handler: RequestHandler): Boolean {
        val path: String = request.path
        val method: HttpMethod = request.method
        val params = request.parameter
        val json = JsonParser.parse(params)
        Log.i(javaClass.simpleName, "${method.value()}: Path=$path, Params=$json")
        // Returning false lets the request go on to its handler; returning true would stop it
        // here.
        return false
    }
}
