/*
 * Checks the four states of Computation, whose type arguments are the update, data and error
 * types. Each state answers only its own predicates. map transforms success data and passes
 * running updates, failures and idle through unchanged. The doIf and doFor callbacks fire only in
 * their own state and return the computation for chaining.
 */
package com.calravel.commons.func

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ComputationTest {

    @Test
    fun statesAnswerTheirQuestionsAndMapKeepsRunningAndFailure() {
        val idle = Computation.idle<Int, String, Exception>()
        assertTrue(idle.isIdle && !idle.isCompleted && idle.isNotRunning)

        val running = Computation.running<Int, String, Exception>(40).map { it.length }
        assertTrue(running.isRunning && !running.isCompleted)
        assertEquals(40, running.update)

        val error = IllegalStateException("down")
        val failed = Computation.failure<Int, String, Exception>(error).map { it.length }
        assertTrue(failed.isFailed && failed.isCompleted)
        assertEquals(error, failed.error)

        val done = Computation.success<Int, String, Exception>("done").map { it.length }
        assertTrue(done.isSuccess && done.isCompleted)
        assertEquals(4, done.data)
    }

    @Test
    fun callbacksRunOnlyInTheirState() {
        val seen = mutableListOf<String>()
        Computation.running<Int, String, String>(1)
            .doIfRunning(Consumer { seen += "update $it" })
            .doIfSuccess(Consumer { seen += "data $it" })
            .doIfCompleted { seen += "completed" }
            .doForRunning { seen += "running=$it" }
        Computation.failure<Int, String, String>("e")
            .doIfFailure(Consumer { seen += "error $it" })
            .doIfRunning(Runnable { seen += "never" })
            .doIfCompleted { seen += "completed" }
            .doForRunning { seen += "running=$it" }
        // Traced: the running computation gives its update and running=true but no data and no
        // completion. The failed one gives its error, its completion and running=false, and never
        // runs the Runnable.
        assertEquals(listOf("update 1", "running=true", "error e", "completed", "running=false"), seen)
    }

    @Test
    fun idleMapsToIdle() {
        assertTrue(Computation.idle<Int, String, String>().map { it.length }.isIdle)
    }

    @Test
    fun gettersOfAnotherStateThrow() {
        val running = Computation.running<Int, String, String>(1)
        // Both reads must throw on a running computation, so the check fails if either one
        // succeeds.
        assertFalse(runCatching { running.data }.isSuccess || runCatching { running.error }.isSuccess)
    }
}
