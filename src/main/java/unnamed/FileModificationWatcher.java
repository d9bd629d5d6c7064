/*
 * A daemon thread that polls a file or directory and records its latest modification time in
 * lastModified. run sleeps for interval, which is 60000 ms unless changed, then calls checkFile,
 * and repeats until interrupt sets stopped. For a directory, the newest timestamp among its
 * regular files wins, after an optional sort of the listing with the comparator. checkFile calls
 * onChange when it records a time newer than one it had recorded before. A missing path is
 * reported once to the root logger, and again only after a newer timestamp has been seen.
 */
package unnamed;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public abstract class FileModificationWatcher extends Thread {
    protected FileModificationWatcher(File f, Comparator comparator) {
        this(f);
        this.comparator = comparator;
    }

    protected FileModificationWatcher(File f) {
        this(f, false);
    }

    protected FileModificationWatcher(File f, boolean checkNow) {
        interval = defaultInterval;
        comparator = null;
        lastModified = 0L;
        missingWarned = false;
        stopped = false;
        file = f;
        setDaemon(true);
        if (checkNow)
            checkFile();
    }

    private FileModificationWatcher(File f, Comparator c, boolean checkNow) {
        this(f, checkNow);
        comparator = c;
    }

    private void setInterval(long ms) {
        interval = ms;
    }

    protected abstract void onChange();

    private void checkFile() {
        long previous = lastModified;
        if (file.exists()) {
            if (!file.isDirectory()) {
                lastModified = readLastModified(file);
            } else {
                File files[] = file.listFiles();
                if (files == null)
                    files = new File[0];
                if (comparator != null)
                    Arrays.sort(files, comparator);
                long newLast = lastModified;
                for (int i = 0; i < files.length; i++) {
                    File f = files[i];
                    if (f.isFile()) {
                        long flast = readLastModified(f);
                        // Starting from the previous value means the recorded time never
                        // decreases. Example: with lastModified 1000 and files at 900 and 1500,
                        // the result is 1500; subdirectories are ignored.
                        if (flast > newLast)
                            newLast = flast;
                    }
                }

                lastModified = newLast;
            }
            if (previous != 0L && lastModified > previous)
                onChange();
        } else
        if (!missingWarned) {
            AppLogger.getRootLogger().error((new StringBuilder("[")).append(file.getPath()).append("] does not exist.").toString());
            missingWarned = true;
        }
    }

    private long readLastModified(File file) {
        long lastModifiedTime = file.lastModified();
        // A timestamp newer than the recorded one re-arms the missing-path warning.
        if (lastModifiedTime > lastModified)
            missingWarned = false;
        return lastModifiedTime;
    }

    @Override
    public void run() {
        while (!stopped) {
            try {
                sleep(interval);
            } catch (InterruptedException ex) {
                AppLogger.getRootLogger().error((new StringBuilder(String.valueOf(ClassUtils.shortName(getClass().getName())))).append(" throwing InterruptedException").toString(), ex);
            }
            checkFile();
        }
    }

    @Override
    public void interrupt() {
        // stopped is set before interrupting, so the interrupted sleep is logged, checkFile runs
        // once more, and then the loop exits.
        stopped = true;
        super.interrupt();
    }

    private static long defaultInterval = 60000L;
    private File file;
    private long interval;
    private Comparator comparator;
    private long lastModified;
    private boolean missingWarned;
    private boolean stopped;
    private static Comparator byModifiedTime;
    private static Comparator byPath;

    static {
        byModifiedTime = new ModifiedTimeComparator();
        byPath = new PathComparator();
    }

}
