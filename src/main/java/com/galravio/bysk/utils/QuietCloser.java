package com.galravio.bysk.utils;

import java.io.Closeable;

public class QuietCloser {
    /**
     * Closes each one that is not null, ignoring what closing throws.
     */
    public static void close(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
