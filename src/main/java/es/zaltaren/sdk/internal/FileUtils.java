package es.zaltaren.sdk.internal;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Synchronized file utilities.
 */
public final class  FileUtils {

    public static final int DEFAULT_INDEX = 0;

    /**
     * Returns the first entry in the parent of basePath/childPath whose name contains the last
     * path segment. For example, "dir/app" matches "app.txt" or "myapp". listFiles has no fixed
     * order, so with several matches the returned one is not fixed. Returns null when there is no
     * match or the parent cannot be listed.
     */
    public static File findFileContaining(final File basePath, final String childPath) {
        File childFile = new File(basePath, childPath);
        File parent = childFile.getParentFile();
        final String name = childFile.getName();

        final File[] files = parent.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String filename) {
                return filename.contains(name);
            }
        });
        if (files == null || files.length == 0 || !files[DEFAULT_INDEX].exists()) {
            return null;
        }
        return files[DEFAULT_INDEX];
    }

    public synchronized static void ensureDirectory(File directory) {
        boolean success = directory.mkdirs();
        // mkdirs returns false when the directory already exists. isDirectory tells that case
        // apart from a failed creation.
        if (!success && !directory.isDirectory()) {
            directory.getAbsolutePath();
        }
    }

    public synchronized static File getOrCreateChildDirectory(File parentDirectory, String child) {
        File result = new File(parentDirectory, child);
        if (!result.isDirectory()) {
            ensureDirectory(result);
        }
        return result;
    }

    /**
     * Delete a directory with all its files recursively
     *
     * @param fileOrDirectory directory or file to remove
     */
    public static synchronized void deleteRecursively(File fileOrDirectory) {
        // Children are removed first because File.delete fails on a non-empty directory. Failed
        // deletes are ignored.
        if (fileOrDirectory.isDirectory()) {
            final File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteRecursively(child);
                }
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * This method returns the File corresponding to the childPath that is the child of the given
     * basePath directory.
     *
     * @param basePath  This is the File where to look for the child.
     * @param childPath This is the path to look for, which has to be a child of basePath.
     */
    public static File getChildFile(File basePath, String childPath) {
        // Returns null if either argument is null or basePath is not an existing directory.
        // Whether the child exists is not checked.
        if (basePath != null && childPath != null) {
            if (basePath.exists() && basePath.isDirectory()) {
                return new File(basePath, childPath);
            }
        }
        return null;
    }

    /**
     * Writes data into file, creating its parent directories; false when anything fails.
     */
    public static boolean write(File file, InputStream data) {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            ensureDirectory(parent);
        }
        byte[] buffer = new byte[8192];
        try (InputStream in = data; OutputStream out = new FileOutputStream(file)) {
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean writeBytes(File file, byte[] bytes) {
        return write(file, new ByteArrayInputStream(bytes));
    }

    /**
     * Logs the tree under file, one line per entry, indented by depth.
     */
    public static void traverse(File file, int depth) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            line.append("  ");
        }
        EventTracker.logEvent(line.append(file.getName()).toString(), "file_info");
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                traverse(child, depth + 1);
            }
        }
    }

    /**
     * Deletes everything inside directory, keeping the directory itself.
     */
    public static synchronized void deleteContents(File directory) {
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
    }

    /**
     * Moves file, keeping its name, into directory (a path under the app's files directory,
     * created when missing).
     */
    public static synchronized void moveFile(File file, String directory) throws IOException {
        File target = new File(new File(SdkState.appContext.getFilesDir(), directory), file.getName());
        File parent = target.getParentFile();
        if (!(parent.isDirectory() || parent.mkdirs()) || !file.renameTo(target)) {
            throw new IOException("Can't move " + file + " to " + target);
        }
    }
}
