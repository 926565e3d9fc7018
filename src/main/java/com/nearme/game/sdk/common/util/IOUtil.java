/*
 * Turns an object into Java-serialized bytes, the form an ApiRequest carries in params.
 */
package com.nearme.game.sdk.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public final class IOUtil {

    /**
     * Java-serializes obj; null when it can't be serialized.
     */
    public static byte[] objectToByte(Object obj) {
        // Collects the bytes in memory; no file is written.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(obj);
            // Closing flushes the object stream's buffered data into bytes; without it the
            // returned array could be cut short.
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A NotSerializableException is an IOException, so an object graph that can't be
            // serialized ends here with null.
            return null;
        }
        return bytes.toByteArray();
    }
}
