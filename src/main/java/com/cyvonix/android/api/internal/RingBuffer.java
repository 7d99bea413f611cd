/*
 * Fixed-size circular byte store guarded by its own monitor, with head marking the oldest unread
 * byte and count the unread total. The two stream views funnel into take, put and closeSide, all
 * synchronized, and every change of state calls notifyAll so the waiting side rechecks. The closed
 * flags never reset, so a buffer serves a single pass of one producer and one consumer.
 */
package com.cyvonix.android.api.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bounded buffer between a StreamConnection's worker, which writes, and the local stream server,
 * which reads. A read waits for bytes and a write waits for room. Closing the output lets the
 * reader take what is left and then see end of stream; closing the input makes every write throw.
 */
final class RingBuffer {

    /**
     * 512 KiB, that is 524288 bytes: a writer blocks once this many bytes are unread.
     */
    private static final int CAPACITY = 512 * 1024;

    private final byte[] data = new byte[CAPACITY];
    /**
     * Index of the oldest unread byte, always in 0..CAPACITY-1.
     */
    private int head;
    /**
     * Unread bytes, always in 0..CAPACITY; the first free slot is (head + count) % CAPACITY.
     */
    private int count;
    private boolean writerClosed;
    private boolean readerClosed;

    private final InputStream input = new InputStream() {
        @Override
        public int read() throws IOException {
            // The 0xff mask returns byte 0xFF as 255, so it cannot be mistaken for the -1 end
            // marker.
            byte[] one = new byte[1];
            return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return take(b, off, len);
        }

        @Override
        public void close() {
            closeSide(true);
        }
    };

    private final OutputStream output = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            put(b, off, len);
        }

        @Override
        public void close() {
            closeSide(false);
        }
    };

    final InputStream getInputStream() {
        return input;
    }

    final OutputStream getOutputStream() {
        return output;
    }

    private synchronized int take(byte[] b, int off, int len) throws IOException {
        // Waits only while the buffer is empty and both sides are open; either close wakes it.
        while (count == 0 && !writerClosed && !readerClosed) {
            await();
        }
        // A closed reader throws even if bytes remain, so a read after close never returns stale
        // data.
        if (readerClosed) {
            throw new IOException("Ring buffer input is closed");
        }
        // Empty with the writer closed means every byte has been read: end of stream.
        if (count == 0) {
            return -1;
        }
        // A read stops at the array's end, so wrapped data takes two reads; e.g. head 524000,
        // count 1000, len 4096 gives n = 288, and head then wraps to 0.
        int n = Math.min(len, Math.min(count, CAPACITY - head));
        System.arraycopy(data, head, b, off, n);
        head = (head + n) % CAPACITY;
        count -= n;
        // Wakes a writer waiting for room.
        notifyAll();
        return n;
    }

    private synchronized void put(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            // A full buffer waits until the reader frees room or either side closes.
            while (count == CAPACITY && !readerClosed && !writerClosed) {
                await();
            }
            // After either close, writing fails, even if room has opened up.
            if (readerClosed || writerClosed) {
                throw new IOException("Ring buffer is closed");
            }
            // The tail is where the next byte goes. Example: head 100 and count 524200 give a tail
            // of 12 and 88 free bytes, so n = min(len, 88, 524276) = 88.
            int tail = (head + count) % CAPACITY;
            int n = Math.min(len, Math.min(CAPACITY - count, CAPACITY - tail));
            System.arraycopy(b, off, data, tail, n);
            count += n;
            off += n;
            len -= n;
            // Wakes the reader after every chunk, so it drains while a large write is still
            // waiting for more room.
            notifyAll();
        }
    }

    /**
     * A closed side stays closed; nothing resets either flag.
     */
    private synchronized void closeSide(boolean reader) {
        if (reader) {
            readerClosed = true;
        } else {
            writerClosed = true;
        }
        // Wakes both sides so each sees the new flag and leaves its wait.
        notifyAll();
    }

    /**
     * An interrupt does not end a wait: the stall checker interrupts a worker that may only be
     * waiting for room while the player is paused. Only closing either side ends it.
     */
    private void await() {
        try {
            // Called only from the synchronized take and put, so the monitor wait() needs is held;
            // the interrupt status that wait() clears on throwing is not set again.
            wait();
        } catch (InterruptedException e) {
            // Keep waiting.
        }
    }
}
