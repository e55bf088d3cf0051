/*
 * Zips a directory tree into one file and extracts such a zip back. Entries are named relative to
 * the zipped directory, with "/" separators and a trailing "/" on folders, so extractZip rebuilds
 * the same layout under destDir. copy is the stream pump that AssetCopier and FileUtil also use.
 */
package xzr.La.systemtoolbox.helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips the contents of a directory (entries relative to it) and extracts a zip into a directory.
 */
public class BackupArchiver {
    public static void zipDirectory(String dir, String zipPath) throws IOException {
        // The stream is closed in finally so a failure partway still releases the file. The
        // partial zip stays on disk.
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath));
        try {
            addToZip(zos, new File(dir), "");
        } finally {
            zos.close();
        }
    }

    /**
     * Recursive. prefix is dir's path inside the zip, empty at the top: for dir/a/b.txt the entry
     * "a/" is written, then "a/b.txt".
     */
    private static void addToZip(ZipOutputStream zos, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        // listFiles returns null for an unreadable path or one that is not a directory. Throwing
        // stops the whole zip rather than skipping that part.
        if (files == null) throw new IOException("cannot list " + dir);
        for (File f : files) {
            String name = prefix + f.getName();
            if (f.isDirectory()) {
                // A folder entry is written even for an empty folder, so empty folders come back
                // on extraction.
                zos.putNextEntry(new ZipEntry(name + "/"));
                zos.closeEntry();
                addToZip(zos, f, name + "/");
            } else {
                zos.putNextEntry(new ZipEntry(name));
                InputStream in = new FileInputStream(f);
                try {
                    copy(in, zos);
                } finally {
                    in.close();
                }
                zos.closeEntry();
            }
        }
    }

    public static void extractZip(String zipPath, String destDir) throws IOException {
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath));
        try {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Each entry name is resolved relative to destDir.
                File out = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // The parent is created because a file entry may come before its folder entry,
                    // or without one.
                    out.getParentFile().mkdirs();
                    OutputStream os = new FileOutputStream(out);
                    try {
                        // zis reports end of stream at the end of the current entry, so each file
                        // receives only its own bytes.
                        copy(zis, os);
                    } finally {
                        os.close();
                    }
                }
            }
        } finally {
            zis.close();
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        // Copies in 8 KB chunks until read reports end of stream. Neither stream is closed here;
        // the caller owns both.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }
}
