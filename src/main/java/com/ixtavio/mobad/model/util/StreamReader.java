/*
 * Reads an input stream to its end through a 1 KB buffer and decodes all bytes as UTF-8.
 * Try-with-resources closes the wrapper, and with it the given stream, even when reading throws.
 */
package com.ixtavio.mobad.model.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class StreamReader {
    public static final String readToString(InputStream inputStream) throws IOException {
        try (BufferedInputStream bis = new BufferedInputStream(inputStream)) {
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int readLen;
            while ((readLen = bis.read(buffer)) != -1) {
                if (readLen > 0) {
                    bos.write(buffer, 0, readLen);
                }
            }
            // Decoding once, after all bytes are collected, keeps multibyte characters split
            // across reads intact.
            return new String(bos.toByteArray(), Charset.forName("UTF-8"));
        }
    }
}
