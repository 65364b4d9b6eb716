package com.quatabex.webserver.component

import com.yanzhenjie.andserver.error.BasicException
import java.net.HttpURLConnection

/**
 * Self-defined exception.
 *
 */
class NormalException : BasicException {

    /**
     * Constructs a new normal exception with the specified detail message.
     * @param message the detail message. The detail message is saved for later retrieval
     * by the [.getMessage] method.
     */
    constructor(message: String?) : super(HttpURLConnection.HTTP_INTERNAL_ERROR, message)

    /**
     * Constructs a new normal exception with the specified detail message and cause.
     * @param message the detail message. The detail message is saved for later retrieval
     * by the [.getMessage] method.
     * @param cause the cause. A {@code null} value is permitted, and indicates that the cause
     * is nonexistent or unknown.
     */
    constructor(message: String?, cause: Throwable?) : super(HttpURLConnection.HTTP_INTERNAL_ERROR, message, cause)

    /**
     * Constructs a new normal exception with the specified cause.
     * @param cause the cause. A {@code null} value is permitted, and indicates that the cause
     * is nonexistent or unknown.
     */
    constructor(cause: Throwable?) : super(HttpURLConnection.HTTP_INTERNAL_ERROR, "Server internal error", cause)

}
