package app.media;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Reads and writes the recording folders' meta.json text. */
public final class FileTextIo {
    private FileTextIo() {}

    /** The whole file decoded as UTF-8. */
    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Writes text to the stream in the given charset. */
    public static void write(OutputStream stream, String text, Charset charset) throws IOException {
        stream.write(text.getBytes(charset));
    }
}
