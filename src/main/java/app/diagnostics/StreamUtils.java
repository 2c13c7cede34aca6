/*
 * Reads an exact number of bytes from a stream, or a whole file into memory.
 */
package app.diagnostics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

    public static void readFully(InputStream inputStream, byte[] buffer) throws IOException {
        int already = 0;
        do {
            // read may return fewer bytes than asked for, so the loop continues until the buffer
            // is full.
            int read = inputStream.read(buffer, already, buffer.length - already);
            if (read == -1) {
                throw new IOException("Unexepected EOF reached at offset " + already + " on total of " + buffer.length);
            }

            already += read;
        } while (already < buffer.length);
    }

    public static byte[] readFileBytes(File file) throws IOException {
        FileInputStream inputStream = new FileInputStream(file);
        try {
            // The buffer is sized from the file length cast to int, and readFully throws if the
            // file ends sooner.
            byte[] result = new byte[(int) file.length()];
            StreamUtils.readFully(inputStream, result);
            return result;
        } finally {
            inputStream.close();
        }
    }
}
