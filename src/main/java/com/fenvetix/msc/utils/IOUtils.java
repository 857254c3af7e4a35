package com.fenvetix.msc.utils;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {

    /**
     * Closes a stream, reader, writer or DirectoryStream quietly; null is allowed.
     */
    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // ignore, nothing to do
            }
        }
    }
}
