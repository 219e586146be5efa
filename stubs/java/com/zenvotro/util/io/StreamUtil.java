package com.zenvotro.util.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the maker's stream utility.
 */
public class StreamUtil {

    public static byte[] inputStreamToBytes(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
