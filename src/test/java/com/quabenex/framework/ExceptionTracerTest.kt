/*
 * Checks that ExceptionTracer rotates its log by size in the Robolectric app's files folder, then
 * that an exception entry lands in the fresh log and is read back exactly once.
 */
package com.quabenex.framework

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExceptionTracerTest {

    @Test
    fun rotatesPastOneMebibyte() {
        val files = RuntimeEnvironment.getApplication().filesDir
        val line = "x".repeat(1023)
        // 1025 lines of 1024 bytes make 1,049,600 bytes, just past 1,048,576, so the backup can
        // only exceed a mebibyte after rotation.
        repeat(1025) { ExceptionTracer.output(line + "\n") }
        assertTrue(File(files, "log.txt.bak").length() > 1024 * 1024)
        ExceptionTracer.output("after rotation", IllegalStateException("boom"), 2)
        val log = ExceptionTracer.readLogFile()
        assertTrue(log.contains("[ Error ]") && log.contains("IllegalStateException boom"))
        assertEquals(1, log.lines().count { it.contains("after rotation") })
        assertTrue(File(files, "log.txt").length() < 4096)
    }
}
