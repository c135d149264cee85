package com.calravel.player.live;

import com.calravel.commons.lang.LangUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Arrays;

/**
 * Fixed-size circular byte store; writePos is the next write index and full means every byte has
 * been written at least once.
 */
public class RingBuffer {

    final byte[] buffer;
    boolean full;
    int writePos;

    public RingBuffer(int capacity) {
        this.buffer = new byte[capacity];
        this.full = false;
        this.writePos = 0;
    }

    public final void write(byte[] chunk) {
        write(chunk, 0, chunk.length);
    }

    /**
     * length must not exceed capacity; a larger chunk would wrap more than once and the second
     * copy would overrun.
     */
    public final void write(byte[] chunk, int offset, int length) {
        int newPos = writePos + length;
        int capacity = buffer.length;

        if (newPos < capacity) {
            System.arraycopy(chunk, offset, buffer, writePos, length);
            writePos = newPos;
        } else if (newPos == capacity) {
            System.arraycopy(chunk, offset, buffer, writePos, length);
            writePos = 0;
            full = true;
        } else {
            int length0 = capacity - writePos;
            int length1 = length - length0;
            System.arraycopy(chunk, offset, buffer, writePos, length0);
            System.arraycopy(chunk, offset + length0, buffer, 0, length1);
            // Example: capacity 100, writePos 90, length 30 gives newPos 120 and writePos 20.
            writePos = newPos - buffer.length;
            full = true;
        }
    }

    public void write(int data) {
        buffer[writePos] = (byte) data;
        writePos++;
        if (writePos == buffer.length) {
            writePos = 0;
            full = true;
        }
    }

    public void read(byte[] chunk, int length) {
        // Once full, the oldest byte sits at writePos, so reading starts there.
        readAbs(chunk, full ? writePos : 0, length);
    }

    public void reset() {
        writePos = 0;
        full = false;
        Arrays.fill(buffer, (byte) 0);
    }

    private void readAbs(byte[] chunk, int pos, int length) {
        int capacity = buffer.length;
        int available = pos + length;

        if (available <= capacity) {
            System.arraycopy(buffer, pos, chunk, 0, length);
        } else {
            int length0 = capacity - pos;
            int length1 = length - length0;
            System.arraycopy(buffer, pos, chunk, 0, length0);
            System.arraycopy(buffer, 0, chunk, length0, length1);
        }
    }

    public byte[] getLastBytes(int size) {
        LangUtils.require(size <= buffer.length, "size should be less then buffer capacity");

        int tailSize = Math.min(size, writePos);
        if (!full) {
            // Before the first wrap only writePos bytes exist, so fewer than size bytes may come
            // back.
            return Arrays.copyOfRange(buffer, writePos - tailSize, writePos);
        } else {
            byte[] bytes = new byte[size];
            // bytes before writePos go to the end, the rest is taken from the end of the buffer
            int wrappedSize = size - tailSize;
            // The newest tailSize bytes end the result and the wrapped part from the buffer end
            // comes before them.
            System.arraycopy(buffer, writePos - tailSize, bytes, wrappedSize, tailSize);
            if (wrappedSize > 0) {
                System.arraycopy(buffer, buffer.length - wrappedSize, bytes, 0, wrappedSize);
            }
            return bytes;
        }
    }

    public int getFilledSize() {
        return full ? buffer.length : writePos;
    }

    public InputStream createInputStream(int offset) {
        return new ShiftableInputStream(offset);
    }

    public InputStream createInputStreamBeginning() {
        // Before the buffer is full this reaches back to index 0; once it is full, a stream can't
        // start at the writer's own position (it would read as empty), so it starts one byte later.
        return new ShiftableInputStream(full ? buffer.length - 1 : writePos);
    }

    // region getters

    public byte[] getBytes() {
        return buffer;
    }

    public int getWritePos() {
        return writePos;
    }

    public boolean isFull() {
        return full;
    }

    // endregion

    public class ShiftableInputStream extends InputStream {

        private int pos;

        public ShiftableInputStream(int offset) {
            // The offset is counted backward from the write position; when full, a negative result
            // wraps to the buffer end, otherwise it is clamped to 0.
            pos = writePos - offset;
            if (pos < 0) {
                pos = full ? buffer.length + pos : 0;
            }
        }

        @Override
        public int available() {
            if (pos == writePos) {
                return 0;
            } else if (pos < writePos) {
                return writePos - pos;
            } else {
                return buffer.length - pos + writePos;
            }
        }

        @Override
        public synchronized int read() throws IOException {
            // Blocks while caught up with the writer, polling every 100 ms; the writer does not
            // notify, so the timeout wakes it. An interrupt (a released player's loading thread)
            // ends the wait with an InterruptedIOException; the thread stays interrupted, so a
            // later read ends too.
            while (pos == writePos) {
                try {
                    notifyAll();
                    wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException();
                }
            }

            byte b = buffer[pos];
            pos++;
            if (pos == buffer.length) {
                pos = 0;
            }

            notifyAll();
            // Masked so byte values 128 to 255 are not taken as the -1 end-of-stream value.
            return b & 0xff;
        }

    }

}
