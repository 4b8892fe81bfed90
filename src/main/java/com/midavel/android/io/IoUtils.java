/*
 * Writes and reads byte arrays as length-prefixed records over NIO channels: a four-byte
 * big-endian length, then the bytes. Reading loops until each part is complete, so a record may
 * arrive over several reads. Reading fails if the channel ends early.
 */
package com.midavel.android.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class IoUtils {

    /**
     * Writes the array length as a 4-byte int, then the bytes.
     */
    public static void serializeByteArray(WritableByteChannel channel, byte[] data) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(4 + data.length);
        // flip sets the limit to the bytes just put, so the loop sends exactly 4 + length bytes.
        // For example, 3 bytes make a 7-byte record.
        buffer.putInt(data.length).put(data).flip();
        // A single write may send only part of the buffer, hence the loop.
        while (buffer.hasRemaining()) {
            channel.write(buffer);
        }
    }

    public static byte[] deserializeByteArray(ReadableByteChannel channel) throws IOException {
        ByteBuffer length = readFully(channel, ByteBuffer.allocate(4));
        // A negative length read from damaged data makes allocate throw IllegalArgumentException.
        return readFully(channel, ByteBuffer.allocate(length.getInt())).array();
    }

    private static ByteBuffer readFully(ReadableByteChannel channel, ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            // read returns -1 at end of stream, and a read of zero bytes just repeats the loop.
            if (channel.read(buffer) < 0) {
                throw new IOException("Unexpected end of data");
            }
        }
        buffer.flip();
        return buffer;
    }
}
