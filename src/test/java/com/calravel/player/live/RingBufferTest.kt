/*
 * Checks an 8-byte RingBuffer: streams that start a given number of bytes behind the writer or at
 * the oldest byte kept, reads across the wrap, and the last bytes written. It also checks that a
 * read waiting for the writer ends when its thread is interrupted.
 */
package com.calravel.player.live

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.InputStream
import java.io.InterruptedIOException
import kotlin.concurrent.thread

class RingBufferTest {

    private fun InputStream.take(n: Int) = List(n) { read() }

    @Test
    fun readsBehindTheWriterAndFromTheBeginningBeforeTheWrap() {
        val ring = RingBuffer(8)
        ring.write(byteArrayOf(0, 1, 2, 3, 4, 5))
        assertEquals(6, ring.filledSize)

        // Four behind a writer at 6 starts at value 2 and has nothing left once it reaches the
        // writer.
        val behind = ring.createInputStream(4)
        assertEquals(4, behind.available())
        assertEquals(listOf(2, 3, 4, 5), behind.take(4))
        assertEquals(0, behind.available())

        val beginning = ring.createInputStreamBeginning()
        assertEquals(6, beginning.available())
        assertEquals(listOf(0, 1, 2), beginning.take(3))
        assertArrayEquals(byteArrayOf(3, 4, 5), ring.getLastBytes(3))
    }

    @Test
    fun readsAcrossTheWrap() {
        val ring = RingBuffer(8)
        ring.write(byteArrayOf(0, 1, 2, 3, 4, 5))
        val reader = ring.createInputStream(2)
        ring.write(byteArrayOf(6, 7, 8, 9, 10))
        assertEquals(8, ring.filledSize)
        // Eleven bytes in 8 wrap the write position to 11 mod 8 = 3, and the filled size stays at
        // the capacity.
        assertEquals(3, ring.writePos)

        assertEquals(listOf(4, 5, 6, 7, 8, 9, 10), reader.take(7))
        assertEquals(listOf(8, 9, 10), ring.createInputStream(3).take(3))
        assertArrayEquals(byteArrayOf(6, 7, 8, 9, 10), ring.getLastBytes(5))

        // From the beginning: the oldest bytes that the writer has not yet reached again.
        val beginning = ring.createInputStreamBeginning()
        // The beginning stream starts one past the write position, so the value 3 at position 3 is
        // left out and only 7 of the 8 bytes are readable.
        assertEquals(7, beginning.available())
        assertEquals(listOf(4, 5, 6, 7, 8, 9, 10), beginning.take(7))
    }

    @Test
    fun aReadWaitingForTheWriterEndsWhenItsThreadIsInterrupted() {
        val stream = RingBuffer(8).apply { write(byteArrayOf(0, 1)) }.createInputStream(0)
        var error: Throwable? = null
        // as a released player's loading thread, caught up with the writer
        val loader = thread(isDaemon = true) { error = runCatching { stream.read() }.exceptionOrNull() }
        loader.interrupt()
        loader.join(2000)
        assertFalse(loader.isAlive)
        assertTrue(error is InterruptedIOException)
    }
}
