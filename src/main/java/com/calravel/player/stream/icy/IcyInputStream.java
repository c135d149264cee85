package com.calravel.player.stream.icy;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The audio of an ICY stream: after every metaInt bytes of audio the stream carries a length byte
 * n and n * 16 bytes of metadata, which are taken out here and given to the reader (when there is
 * one).
 */
public class IcyInputStream extends FilterInputStream {

    private final int metaInt;
    private final IcyReader reader;
    private int audioLeft;

    public IcyInputStream(InputStream in, int metaInt, IcyReader reader) {
        super(in);
        this.metaInt = metaInt;
        this.reader = reader;
        this.audioLeft = metaInt;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        // The & 0xff turns a byte such as 0xFF into 255, so only end of stream gives -1.
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // The metadata block comes right after metaInt audio bytes. With metaInt 16000, the
        // 16001st byte is the length byte.
        if (audioLeft == 0) {
            readMetadata();
            audioLeft = metaInt;
        }
        // Capped at audioLeft so one read never runs on into the metadata block.
        int read = super.read(b, off, Math.min(len, audioLeft));
        if (read > 0) {
            audioLeft -= read;
        }
        return read;
    }

    @Override
    public long skip(long n) throws IOException {
        // Goes through read so skipped bytes still count against audioLeft. It skips at most one
        // interval per call, and returns 0 at end of stream.
        int length = (int) Math.min(n, metaInt);
        return Math.max(0, read(new byte[length], 0, length));
    }

    private void readMetadata() throws IOException {
        int length = in.read();
        if (length <= 0) {
            return;
        }
        // The length byte n gives n * 16 bytes: 2 gives 32, and 255 gives at most 4080.
        byte[] block = new byte[length * 16];
        int done = 0;
        // A read may return fewer bytes than asked, so this loops until the block is whole.
        while (done < block.length) {
            int read = in.read(block, done, block.length - done);
            if (read == -1) {
                throw new EOFException("ICY metadata cut short");
            }
            done += read;
        }
        if (reader != null) {
            reader.read(block);
        }
    }
}
