/*
 * Decodes a zero-terminated ISO-8859-1 string from the start of the buffer's backing array,
 * without flipping or moving the buffer.
 */
package au.com.caltezo.ifob_control;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Reads the text that a panel reply carries. The buffer is not flipped: the text is in the
 * bytes written so far, from index 0 up to the position, and it ends at the first zero byte.
 */
class TextDecoder {

    String decode(ByteBuffer buffer) {
        byte[] bytes = buffer.array();
        int end = 0;
        // The scan stops at the first zero or at the position, so a reply with no zero yields
        // every written byte.
        while (end < buffer.position() && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, 0, end, StandardCharsets.ISO_8859_1);
    }
}
