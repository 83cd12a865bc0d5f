/*
 * Reads a whole file into memory in one call through java.nio Files.
 */
package com.lornelix.commons.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtil {

    public static byte[] readBytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}
