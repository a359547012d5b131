package com.zaltador.core.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtil {

    /**
     * Closes a stream or reader, ignoring null and any IOException.
     */
    public static void close(Closeable closeable) {
	if (closeable != null) {
	    try {
		closeable.close();
	    }
	    catch (IOException e) {
		// ignore
	    }
	}
    }

    /**
     * Copies is to os until is ends.
     * 
     * @return the number of bytes copied
     */
    public static int readUntilEOF(InputStream is, OutputStream os)
    throws IOException {
	byte[] buffer = new byte[4096];
	int count = 0;
	int n;
	while ((n = is.read(buffer)) != -1) {
	    os.write(buffer, 0, n);
	    count += n;
	}
	return count;
    }
}
