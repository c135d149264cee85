package com.calravel.commons.alg.lcsstr;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A stream that continues data already had: lastBytes are the last bytes received before, src is a
 * new connection that may repeat some of them first. It looks in src for the last window bytes of
 * lastBytes (within lastBytes.length + window bytes) and reads on after them, so nothing is had
 * twice; when they aren't found it reads src from its start.
 */
public class DetectCommonDataStream extends InputStream {

    private final InputStream src;
    private final byte[] tail;
    private final int limit;
    private byte[] head;
    private int headPos;
    private int headEnd;

    public DetectCommonDataStream(InputStream src, byte[] lastBytes, int window) {
        this.src = src;
        // A window longer than lastBytes searches for all of lastBytes.
        int size = Math.min(window, lastBytes.length);
        this.tail = Arrays.copyOfRange(lastBytes, lastBytes.length - size, lastBytes.length);
        // Example: 100 last bytes and a window of 16 give a 16-byte tail, searched for within the
        // first 116 bytes of src.
        this.limit = lastBytes.length + window;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (head == null) {
            // The first read blocks until the tail is found, src ends or limit bytes are in.
            detect();
        }
        if (headPos < headEnd) {
            // Buffered bytes after the match, or all of them when there was none, are served
            // before src is read again.
            int n = Math.min(len, headEnd - headPos);
            System.arraycopy(head, headPos, b, off, n);
            headPos += n;
            return n;
        }
        return src.read(b, off, len);
    }

    /* reads the start of src until the tail is found, src ends or the limit is reached */
    private void detect() throws IOException {
        head = new byte[limit];
        int searched = 0;
        while (headEnd < limit) {
            int read = src.read(head, headEnd, limit - headEnd);
            if (read == -1) {
                break;
            }
            headEnd += read;
            int found = indexOf(head, headEnd, tail, searched);
            if (found != -1) {
                // Reading resumes right after the first match; the bytes up to it are the ones
                // already had.
                headPos = found + tail.length;
                return;
            }
            // The next search starts tail.length - 1 bytes back, since a match may straddle two
            // reads.
            searched = Math.max(0, headEnd - tail.length + 1);
        }
    }

    private static int indexOf(byte[] data, int end, byte[] pattern, int from) {
        // An empty tail (empty lastBytes or a zero window) never matches, so src is then read from
        // its start.
        if (pattern.length == 0) {
            return -1;
        }
        outer:
        for (int i = from; i + pattern.length <= end; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    @Override
    public void close() throws IOException {
        src.close();
    }
}
