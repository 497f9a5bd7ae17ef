/*
 * Stand-in for the maker's framework class of this name, which no registry serves: only the
 * members this library calls, by plain Java serialization.
 */
package com.torvoro.framework.commons.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class SerializeUtils {

    private SerializeUtils() {
    }

    public static byte[] serialize(Object object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new IllegalArgumentException("serialize failed", e);
        }
        return bytes.toByteArray();
    }

    /**
     * A null array, as a missing key or field reads back, gives null.
     */
    public static Object unserialize(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("unserialize failed", e);
        }
    }

    public static <T> T unserialize(byte[] bytes, Class<T> clazz) {
        return clazz.cast(unserialize(bytes));
    }
}
