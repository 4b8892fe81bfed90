/*
 * Singleton that reads a stream to its end and decodes all bytes at once, so multi-byte characters
 * split across 4096-byte reads stay intact; closing the stream is left to callers.
 */
package com.midavel.android.cache.stream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public enum StringStreamIO {
    INSTANCE;

    /**
     * Reads the whole stream as UTF-8 text.
     */
    public String read(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toString("UTF-8");
    }
}
