// Stand-in for blankj utilcode 1.x (FileUtils): renaming a file in its folder and listing a folder's files.
package com.blankj.utilcode.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileUtils {
    private FileUtils() {
    }

    /** Renames file within its folder; false if it is missing, the name is empty or taken. */
    public static boolean rename(File file, String newName) {
        if (file == null || !file.exists() || newName == null || newName.trim().isEmpty()) {
            return false;
        }
        if (newName.equals(file.getName())) {
            return true;
        }
        File newFile = new File(file.getParentFile(), newName);
        return !newFile.exists() && file.renameTo(newFile);
    }

    /** The files and folders directly in dirPath, or null if it is not a folder. */
    public static List<File> listFilesInDir(String dirPath) {
        File[] files = dirPath == null ? null : new File(dirPath).listFiles();
        return files == null ? null : new ArrayList<>(Arrays.asList(files));
    }
}
