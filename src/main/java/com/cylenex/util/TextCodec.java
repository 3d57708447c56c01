package com.cylenex.util;

import java.nio.charset.StandardCharsets;

/**
 * Hidden strings of the first commit stay hidden: decode hands the input's bytes back unchanged.
 */
public class TextCodec {
    public static byte[] decode(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }
}
