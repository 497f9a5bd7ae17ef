/*
 * Stand-in for the maker's framework class of this name, which no registry serves: only the
 * members this library calls; the object is serialized, then gzip-compressed.
 */
package com.torvoro.framework.commons.util.compress;

import com.torvoro.framework.commons.util.SerializeUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class CompressUtils {

    private CompressUtils() {
    }

    public static byte[] compress(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream out = new GZIPOutputStream(bytes)) {
            out.write(SerializeUtils.serialize(object));
        }
        return bytes.toByteArray();
    }

    public static Object uncompress(byte[] compressed) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
        }
        return SerializeUtils.unserialize(bytes.toByteArray());
    }
}
