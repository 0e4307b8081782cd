package internal;

import java.io.File;

public final class FileUtils {
    private FileUtils() {}

    /** Deletes a file, or a directory with everything in it. */
    public static void deleteDirectory(File directory) {
        final File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDirectory(file);
            }
        }
        directory.delete();
    }

    /** Drops the last extension: abc.mp4 gives abc. */
    public static String stripExtension(String name) {
        final int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /** Size in bytes of a file, or of all the files below a directory. */
    public static long directorySize(File directory) {
        final File[] files = directory.listFiles();
        if (files == null) {
            return directory.length();
        }
        long size = 0L;
        for (File file : files) {
            size += directorySize(file);
        }
        return size;
    }
}
