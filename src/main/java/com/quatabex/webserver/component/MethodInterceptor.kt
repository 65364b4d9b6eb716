/*
 * Guards controller methods: every MethodHandler request must pass the header check, and POST, PUT
 * and DELETE must also pass the session check. A failed check throws a 401 BasicException, which
 * AppExceptionResolver turns into the response.
 */
package com.quatabex.webserver.component

import com.yanzhenjie.andserver.error.BasicException
import com.yanzhenjie.andserver.framework.HandlerInterceptor
import com.yanzhenjie.andserver.framework.handler.MethodHandler
import com.yanzhenjie.andserver.framework.handler.RequestHandler
import com.yanzhenjie.andserver.http.HttpMethod
import com.yanzhenjie.andserver.http.HttpRequest
import com.yanzhenjie.andserver.http.HttpResponse
import java.net.HttpURLConnection

/**
 * Permission interceptor.
 *
 */
class MethodInterceptor : HandlerInterceptor {

    override fun onIntercept(request: HttpRequest, response: HttpResponse, handler: RequestHandler): Boolean {
        // Other handler types skip both checks.
        if (handler is MethodHandler) {
            // A fresh Security is built per request, so nothing carries over between requests
            // through this object.
            val security = Security()

            if (!security.inspectHeader(request)) {
                throw BasicException(HttpURLConnection.HTTP_UNAUTHORIZED, "Forbidden. 禁止访问.")
            }

            val method = request.method
            // GET and other methods not listed here pass with the header check alone.
            if (method == HttpMethod.POST || method == HttpMethod.PUT || method == HttpMethod.DELETE) {
                if (!security.inspectSession(request)) {
                    throw BasicException(HttpURLConnection.HTTP_UNAUTHORIZED, "Please login first. 请先登录.")
                }
            }
        }

        // False lets the request reach its handler once both checks pass.
        return false
    }
}
