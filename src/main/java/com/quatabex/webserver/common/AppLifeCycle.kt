/*
 * Writes a lifecycle stage to the trace log as " ## NAME ##" and, if that write throws, logs the
 * exception instead.
 */
package com.quatabex.webserver.common

import com.quabenex.framework.ExceptionTracer

fun record(sender: Any, stage: AppLifeCycleEnum) {
    try {
        ExceptionTracer.output(sender, " ## ${stage.name} ##", 'i')
    } catch (ex: Exception) {
        ExceptionTracer.output(sender, ex, 10)
    }
}
