package eu.obsavo.spark;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Helpers for the Spark runners.
 */
public class RunnerTools {

    /**
     * Reads the arg file that a runner is started with.
     *
     * @param path the path of the arg file
     * @return the file's content, read as UTF-8
     * @throws UncheckedIOException if the file cannot be read
     */
    public static String readFromArgFile(String path) {
        try {
            return Files.readString(Path.of(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read arg file " + path, e);
        }
    }
}
