package internal;

import java.io.File;

/** The least recently modified recording directory and the size of all recordings in whole MiB. */
public class DirectoryUsage {
    public final File oldestDirectory;
    public final long sizeMb;

    public DirectoryUsage(File oldestDirectory, long sizeMb) {
        this.oldestDirectory = oldestDirectory;
        this.sizeMb = sizeMb;
    }
}
