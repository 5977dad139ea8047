/*
 * Packs files into a zip archive and extracts archives into a directory. zipFiles writes each file
 * as a top-level entry. unzipToDirectory and unzipAndListFiles both stream entries from a
 * ZipInputStream through one buffered reader, refuse any entry whose canonical path lies outside
 * the target directory, and create parent folders as needed. Extraction reports failure by its
 * return value, false or null, instead of throwing.
 */
package es.zaltaren.sdk.internal;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {


    /**
     * Compresses the given files into a single zip archive.
     */
    public static void zipFiles(File[] files, File zipFile) throws IOException {
        BufferedInputStream origin = null;
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(zipFile)));
        try {
            byte data[] = new byte[BUFFER_SIZE];

            for (int i = 0; i < files.length; i++) {
                FileInputStream fi = new FileInputStream(files[i]);
                origin = new BufferedInputStream(fi, BUFFER_SIZE);
                try {
                    // Entries use the bare file name, so folder structure is dropped, and two
                    // inputs with the same name make putNextEntry throw ZipException, leaving a
                    // partial archive.
                    ZipEntry entry = new ZipEntry(files[i].getName());
                    out.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    // Each input is closed in its own finally, so a failed read does not leave
                    // that file open.
                    origin.close();
                }
            }
        } finally {
            out.close();
        }
    }


    /**
     * Extracts the archive into the target directory; returns false if extraction failed.
     */
    public static boolean unzipToDirectory(String zipFilePath, String targetDestinationPath) {
        BufferedInputStream bufferedInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        FileOutputStream fos = null;
        try (FileInputStream fis = new FileInputStream(zipFilePath);
             ZipInputStream zis = new ZipInputStream(fis)) {
            // The first entry is read before the loop and each later one at the end of the loop,
            // so an empty archive writes nothing and returns true.
            ZipEntry zipEntry = zis.getNextEntry();
            byte[] buffer = new byte[65536];

            // One buffered reader over zis serves every entry: reads return -1 at the end of the
            // current entry and resume after getNextEntry.
            bufferedInputStream = new BufferedInputStream(zis);

            while (zipEntry != null) {
                File zipEntryFile = new File(targetDestinationPath, zipEntry.getName());
                String canonicalPath = new File(targetDestinationPath).getCanonicalPath();
                // An entry must resolve strictly inside the target, so "../a.txt" or a name
                // resolving to the target itself stops extraction with false, and files already
                // written stay in place.
                if (!zipEntryFile.getCanonicalPath().startsWith(canonicalPath + File.separator))
                    throw new Exception(String.format("Found Zip Path Traversal Vulnerability with %s", canonicalPath));
                if (zipEntry.isDirectory()) {
                    if (!zipEntryFile.isDirectory()) {
                        zipEntryFile.mkdirs();
                    }
                } else {
                    // Parent folders are created here, as an archive need not list them as entries.
                    zipEntryFile.getParentFile().mkdirs();
                    fos = new FileOutputStream(zipEntryFile);
                    bufferedOutputStream = new BufferedOutputStream(fos);
                    int read;
                    while ((read = bufferedInputStream.read(buffer)) != -1) {
                        bufferedOutputStream.write(buffer, 0, read);
                    }

                    bufferedOutputStream.flush();
                    zis.closeEntry();
                    fos.close();
                }

                zipEntry = zis.getNextEntry();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (bufferedOutputStream != null) bufferedOutputStream.close();
                if (fos != null) fos.close();
                if (bufferedInputStream != null) bufferedInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    private static final int BUFFER_SIZE = 8192;

    /**
     * Extracts the archive into the target directory and returns the absolute paths of the
     * extracted files; returns null if extraction failed.
     */
    public static List<String> unzipAndListFiles(String zipFilePath, String targetDestinationPath) {
        List<String> unzippedFiles = new ArrayList<>();
        byte[] buffer = new byte[65536];
        BufferedInputStream bufferedInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        FileOutputStream fos = null;
        // Logs the calling thread's name as a thread_info event before extracting.
        EventTracker.logEvent("Thread unZipIt: " + Thread.currentThread().getName(), "thread_info");
        try (FileInputStream fis = new FileInputStream(zipFilePath);
             ZipInputStream zis = new ZipInputStream(fis)) {
            bufferedInputStream = new BufferedInputStream(zis);

            File targetDirectory = new File(targetDestinationPath);
            // Only the last path level is created here; deeper parents come from parent.mkdirs
            // below.
            if (!targetDirectory.exists()) targetDirectory.mkdir();
            ZipEntry zipEntry = zis.getNextEntry();

            while (zipEntry != null) {
                String filename = zipEntry.getName();
                File file = new File(targetDestinationPath, filename);
                String canonicalPath = new File(targetDestinationPath).getCanonicalPath();
                // Same containment rule as unzipToDirectory, but a breach returns null instead of
                // false.
                if (!file.getCanonicalPath().startsWith(canonicalPath + File.separator))
                    throw new SecurityException();
                if (zipEntry.isDirectory()) {
                    // Directory entries are created but not added to the returned list.
                    file.mkdirs();
                    zipEntry = zis.getNextEntry();
                    continue;
                }
                String filePath = file.getAbsolutePath();
                // Added before the write; a failed write returns null, not this list.
                unzippedFiles.add(filePath);
                File parent = new File(file.getParent());
                parent.mkdirs();
                fos = new FileOutputStream(file);
                bufferedOutputStream = new BufferedOutputStream(fos);
                int read;
                while ((read = bufferedInputStream.read(buffer)) != -1) {
                    bufferedOutputStream.write(buffer, 0, read);
                }

                bufferedOutputStream.flush();
                fos.close();
                zipEntry = zis.getNextEntry();
            }
            zis.closeEntry();
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (bufferedOutputStream != null) bufferedOutputStream.close();
                if (bufferedInputStream != null) bufferedInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Paths are absolute and in archive order; an archive with no file entries gives an empty
        // list.
        return unzippedFiles;
    }
}
