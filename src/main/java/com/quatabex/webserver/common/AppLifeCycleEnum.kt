/*
 * Lists the lifecycle stages whose enum names record() writes into the trace log.
 */
package com.quatabex.webserver.common

enum class AppLifeCycleEnum {
    CREATE, START, STOP, RESTART, RESUME, DESTROY, SENT, RECEIVED,
    SERVICE_CREATE, SERVICE_STARTED, SERVICE_CONNECTED, SERVICE_DISCONNECTED, SERVICE_STOPPED, SERVICE_EXCEPTION,
    SERVICE_DESTROY, SERVICE_BIND
}
