/*
 * Stream helpers: quiet closing of any Closeable, ParcelFileDescriptor included, and reading a
 * whole InputStream into memory.
 */
package com.amazon.identity.auth.device.utils;

import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtils {
    private static final String TAG = StreamUtils.class.getName();

    private StreamUtils() {
    }

    /**
     * Closes quietly: null is ignored and a failure to close is only logged.
     */
    public static void closeStream(final Closeable stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (final IOException e) {
            MAPLog.w(TAG, "Could not close stream", e);
        }
    }

    public static void closeParcelFileDescriptor(final ParcelFileDescriptor descriptor) {
        // ParcelFileDescriptor implements Closeable, so the same quiet close applies.
        closeStream(descriptor);
    }

    /**
     * Reads the stream to its end. The stream is left open.
     */
    public static byte[] readInputStream(final InputStream stream) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The 4096-byte buffer is reused; each pass copies only the count actually read, which can
        // be smaller than the buffer.
        final byte[] buffer = new byte[4096];
        int read;
        // read returns -1 only at end of stream, so a stream that never ends blocks here.
        while ((read = stream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
