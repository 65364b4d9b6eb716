/*
 * Tells DBConnector.execute what kind of statement it runs; NONE is the default.
 */
package com.quatabex.webserver.database

enum class ExecutorMode {
    NONE, INSERT, UPDATE, DELETE
}
