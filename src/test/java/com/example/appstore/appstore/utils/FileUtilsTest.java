/*
 * Checks four utilities: FileUtil's write and read round trip, FileUtils.zip on a missing source,
 * the folder layout kept by compressFile, and the hex form of getFileMd5.
 */
package com.example.appstore.appstore.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readFileKeepsTheLinesOfAWrittenFile() throws Exception {
        String path = tmp.newFile("text.txt").getPath();
        assertTrue(FileUtil.getInstance().writeFile(path, "UTF-8", "first\nsecond\n"));
        // The trailing newline must come back too, so readFile has to keep every line end, the
        // last one included.
        assertEquals("first\nsecond\n", FileUtil.getInstance().readFile(path, "UTF-8"));
    }

    @Test
    public void gzipOfAMissingFileFails() {
        // The source is never created, so zip is expected to throw FileNotFoundException.
        assertThrows(FileNotFoundException.class,
                () -> FileUtils.zip(new File(tmp.getRoot(), "missing.log"), new File(tmp.getRoot(), "missing.log.gz")));
    }

    @Test
    public void compressFileKeepsTheFoldersOfItsFiles() throws Exception {
        File logs = tmp.newFolder("logs");
        for (String dir : new String[]{"a", "b"}) {
            new File(logs, dir).mkdir();
            Files.write(new File(logs, dir + "/app.log").toPath(), dir.getBytes(StandardCharsets.UTF_8));
        }
        // The archive is expected under storage/emulated/0/zip, relative to the working directory,
        // which the finally block empties and removes.
        String zip = FileUtils.compressFile(logs.getPath());
        File dir = new File("storage/emulated/0/zip");
        try (ZipFile z = new ZipFile(zip)) {
            List<String> names = new ArrayList<>();
            // Drops the text before the first slash of each entry name, so the check holds
            // whatever top-level name compressFile uses; for example, x/a/app.log becomes
            // /a/app.log.
            Collections.list(z.entries()).forEach(e -> names.add(e.getName().substring(e.getName().indexOf('/'))));
            Collections.sort(names);
            assertEquals("[/, /a/, /a/app.log, /b/, /b/app.log]", names.toString());
        } finally {
            for (File f : dir.listFiles()) {
                f.delete();
            }
            // Deletes the zip folder and then each parent in turn, stopping at the first one that
            // is not empty or cannot be removed.
            for (File d = dir; d != null && d.delete(); d = d.getParentFile()) {
            }
        }
    }

    @Test
    public void md5KeepsLeadingZeros() throws Exception {
        File f = tmp.newFile("a.txt");
        Files.write(f.toPath(), "a".getBytes(StandardCharsets.UTF_8));
        // The digest of "a" begins with 0c, so a hex conversion that drops leading zeros would
        // give 31 characters and fail.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", FileUtils.getFileMd5(f));
    }
}
