/*
 * Checks that an exception escaping a plain thread reaches the backend as a crash report with its
 * stack text and thread name.
 */
package com.fendavel.xingyu

import com.fendavel.xingyu.stub.Background
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppCrashTest {
    /** App.onCreate installed the crash reporter; it posts the stack before the thread dies. */
    @Test fun uncaughtExceptionPostsItsStackToTheCrashEndpoint() {
        RuntimeEnvironment.getApplication()
        // Touching backend runs its lazy setup, which points xingyu.base_url at it before the
        // crash.
        TestEnv.backend
        // The earlier count makes sure only reports from this thread are inspected. join waits for
        // the thread to die, and by then the report must already be recorded.
        val before = Background.crashReports.size
        Thread({ throw IllegalStateException("崩溃上报测试") }, "crash-test").apply { start(); join() }
        val report = Background.crashReports.drop(before).first()
        assertTrue(report.getString("stack").contains("IllegalStateException: 崩溃上报测试"))
        assertEquals("crash-test", report.getString("thread"))
    }
}
