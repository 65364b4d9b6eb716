/*
 * Turns any exception raised while handling a request into a JSON failure body. A BasicException
 * keeps its own status code, so the 401 from MethodInterceptor or the 500 from NormalException
 * reaches the client; any other Throwable becomes 500.
 */
package com.quatabex.webserver.component

import com.quatabex.webserver.common.JsonParser
import com.quatabex.webserver.entity.ApiResult
import com.yanzhenjie.andserver.error.BasicException
import com.yanzhenjie.andserver.framework.ExceptionResolver
import com.yanzhenjie.andserver.framework.body.JsonBody
import com.yanzhenjie.andserver.http.HttpRequest
import com.yanzhenjie.andserver.http.HttpResponse
import java.net.HttpURLConnection

/**
 * Handled exceptions
 *
 */
class AppExceptionResolver : ExceptionResolver {

    override fun onResolve(request: HttpRequest, response: HttpResponse, e: Throwable) {
        e.printStackTrace()

        if (e is BasicException)
            response.status = e.statusCode
        else
            response.status = HttpURLConnection.HTTP_INTERNAL_ERROR

        // The status is read back from the response, so the body's code always matches the HTTP
        // status set just above.
        val result = ApiResult.failed(response.status, e.message)
        val json = JsonParser.parse(result)
        response.setBody(JsonBody(json))
    }
}
