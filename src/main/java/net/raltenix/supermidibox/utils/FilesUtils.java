/*
 * File helpers for the app. They copy raw resources to disk, delete files and directory trees,
 * format and measure sizes, split paths into name and extension, and unpack zip archives.
 * Unpacking empties the target directory and reads the archive twice: the first pass creates the
 * directory entries and the second writes the file entries. Every entry path is checked against
 * the target directory before it is used.
 */
package net.raltenix.supermidibox.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FilesUtils {

    public FilesUtils() {
    }

    /**
     * Streams the raw resource into outFile in 1 KB chunks until read returns no more bytes,
     * replacing any existing file. It returns true on completion and reports failures only by
     * throwing IOException.
     */
    public static boolean copyResource(Context context, int idResource, String outFile) throws IOException {
        InputStream fIn = context.getResources().openRawResource(idResource);
        FileOutputStream fOut = new FileOutputStream(outFile);

        int read;
        byte[] buffer = new byte[1024];
        while ((read = fIn.read(buffer)) > 0) {
            fOut.write(buffer, 0, read);
        }
        fOut.close();
        fIn.close();

        return true;
    }

    /**
     * The size comes from available() on a freshly opened resource stream. -1 signals that this
     * call threw IOException.
     */
    public static long getResourceSize(Context context, int idResource) {
        InputStream fIn = context.getResources().openRawResource(idResource);
        long size = 0;
        try {
            size = fIn.available();
        } catch (IOException e) {
            size = -1;
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Deletes everything inside pathDir but keeps the directory itself. It returns true in every
     * case, whatever each deletion did.
     */
    public static boolean deleteDirectoryFiles(String pathDir) {
        File dir = new File(pathDir);
        if (dir.isDirectory()) {
            // It's a directory so delete its contents

            File[] listFiles = dir.listFiles();
            if (listFiles != null) {
                for (File file : listFiles) {
                    deleteFilesRec(file.getPath());
                }
            }
        }
        return true;
    }

    public static boolean deleteFiles(String pathDir) {
        return deleteFilesRec(pathDir);
    }

    /**
     * Works depth first: a directory's children are removed before the directory, because
     * File.delete cannot remove a non-empty directory. Only the outcome of deleting pathDir itself
     * is returned, and the children's results are ignored.
     */
    private static boolean deleteFilesRec(String pathDir) {
        File dir = new File(pathDir);
        if (dir.isDirectory()) {
            // It's a directory so delete its contents

            File[] listFiles = dir.listFiles();
            if (listFiles != null) {
                for (File file : listFiles) {
                    deleteFilesRec(file.getPath());
                }
            }
        }
        // Delete the file
        return dir.delete();
    }

    /**
     * Formats a byte count with two decimals in binary units. For example, 1536 gives "1.50 Kb"
     * and 3145728 gives "3.00 Mo". Anything below 1 MB is shown in Kb, so 512 gives "0.50 Kb".
     * DecimalFormat uses the default locale's decimal separator.
     */
    public static String getStringSizeLengthFile(long size) {
        DecimalFormat df = new DecimalFormat("0.00");

        float sizeKb = 1024.0f;
        float sizeMb = sizeKb * sizeKb;
        float sizeGb = sizeMb * sizeKb;

        if (size < sizeMb)
            return df.format(size / sizeKb) + " Kb";
        else if (size < sizeGb)
            return df.format(size / sizeMb) + " Mo";
        else if (size < (sizeGb * sizeKb))
            return df.format(size / sizeGb) + " Go";

        // Reached for sizes of 1024^4 bytes and above, which are returned as an empty string.
        return "";
    }

    /**
     * Returns -1 when the path does not exist, otherwise File.length.
     */
    public static long getSize(String pathDir) {
        long length = -1;
        File dir = new File(pathDir);
        if (dir.exists()) {
            length = dir.length();
        }
        return length;
    }

    /**
     * Returns the text after the last "/". For example, "/sdcard/a.mid" gives "a.mid" and a path
     * ending in "/" gives "". A path with no "/", a null path and a one-character path all give
     * null.
     */
    public static String getFileName(String path) {
        String name = null;
        if (path != null && path.length() > 1) {
            if (path.lastIndexOf("/") >= 0)
                name = path.substring(path.lastIndexOf("/") + 1);
        }
        return name;
    }

    /**
     * Returns the text after the last ".", for example "song.mid" gives "mid". It returns null
     * when there is no dot, or when the path is null or one character long.
     */
    public static String getExtension(String path) {
        String name = null;
        if (path != null && path.length() > 1) {
            if (path.lastIndexOf(".") >= 0)
                name = path.substring(path.lastIndexOf(".") + 1);
        }
        return name;
    }

    /**
     * Cuts at the last ".", so "dir/song.mid" becomes "dir/song". A path with no dot, a null path
     * and a one-character path are returned unchanged.
     */
    public static String removeExtension(String path) {
        if (path != null && path.length() > 1) {
            if (path.lastIndexOf(".") >= 0)
                return path.substring(0, path.lastIndexOf("."));
        }
        return path;
    }

    /**
     * Returns true only if the target directory already existed and neither pass raised an
     * exception. The target directory is never created here.
     */
    public static boolean unzip(String zipPath, String directoryPath) {
        boolean error = false;

        // Unzip
        final int BUFFER = 8192;
        File zipDirectory = new File(zipPath);
        File targetDirectory = new File(directoryPath);
        File zipTargetDirectory = null;
        ZipInputStream zipis = null;
        ZipEntry zipEntry = null;

        if (targetDirectory.exists()) {
            // Existing contents of the target are removed before anything is extracted.
            deleteDirectoryFiles(targetDirectory.getPath());

            // First pass: create the directories
            try {
                zipis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipDirectory)));
                while ((zipEntry = zipis.getNextEntry()) != null) {
                    if (zipEntry.isDirectory()) {
                        // A directory entry that resolves outside the target throws here, which
                        // ends this pass and marks the result as failed.
                        zipTargetDirectory = resolveZipEntry(targetDirectory, zipEntry.getName());
                        zipTargetDirectory.mkdirs();
                    }
                }
                zipis.close();
            } catch (FileNotFoundException e) {
                error = true;
                Log.d("Volcano", "Volcano FilesUtils::unzip FileNotFoundException");
                e.printStackTrace();
            } catch (IOException e) {
                error = true;
                Log.d("Volcano", "Volcano FilesUtils::copyLocalCatalog IOException");
                e.printStackTrace();
            }

            // Second pass: extract the files
            try {
                // The second pass opens a fresh stream and runs even if the first pass failed. Any
                // exception here stops extraction of the remaining entries.
                zipis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipDirectory)));
                while ((zipEntry = zipis.getNextEntry()) != null) {
                    if (!zipEntry.isDirectory()) {

                        File file = resolveZipEntry(targetDirectory, zipEntry.getName());
                        File dir = zipEntry.isDirectory() ? file : file.getParentFile();
                        if (!dir.exists()) {
                            // Creates parent folders for files whose directories had no entry of
                            // their own in the archive.
                            dir.mkdirs();
                        }

                        // Unzip the file
                        FileOutputStream fos = new FileOutputStream(file);
                        try {
                            int count;
                            byte data[] = new byte[BUFFER];
                            // ZipInputStream.read returns -1 at the end of the current entry, so
                            // this loop copies exactly one file.
                            while ((count = zipis.read(data)) != -1) {
                                // Write to the extracted file
                                fos.write(data, 0, count);
                            }
                        } finally {
                            fos.close();
                        }
                    }
                }
                zipis.close();
            } catch (FileNotFoundException e) {
                error = true;
                Log.d("Volcano", "Volcano FilesUtils::copyLocalCatalog FileNotFoundException");
                e.printStackTrace();

            } catch (IOException e) {
                error = true;
                Log.d("Volcano", "Volcano FilesUtils::copyLocalCatalog IOException");
                e.printStackTrace();
            }
        } else {
            error = true;
        }

        return !error;
    }

    /**
     * Resolves an entry name against the target directory using canonical paths, so "." and ".."
     * segments are resolved before the check.
     */
    private static File resolveZipEntry(File targetDirectory, String entryName) throws IOException {
        File file = new File(targetDirectory, entryName);
        String basePath = targetDirectory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The result must be the target itself or lie beneath it. With target /data/t, the entry
        // "../x" resolves to /data/x and is rejected. Appending the separator means /data/t2 does
        // not count as lying under /data/t.
        if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry outside of target directory: " + entryName);
        }
        return file;
    }


}
