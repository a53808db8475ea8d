/*
 * Extracts every entry of a zip file into a target directory, creating parent directories as
 * needed. Any entry whose canonical path falls outside the target is refused.
 */
package com.quadaza.mowbly.android.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

    public static void unzip(File zip, File extractTo) throws IOException {
        // One 1024-byte buffer is reused for every entry.
        byte[] buf = new byte[1024];

        if(!extractTo.exists()) {
            extractTo.mkdir();
        }

        // The trailing separator keeps a sibling such as /data/outside from passing the prefix
        // check for /data/out.
        String targetPath = extractTo.getCanonicalPath() + File.separator;
        ZipFile archive = new ZipFile(zip);
        Enumeration e = archive.entries();
        while (e.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) e.nextElement();
            File file = new File(extractTo, entry.getName());
            // Reject entries that would be written outside the target directory
            if (!file.getCanonicalPath().startsWith(targetPath)) {
                archive.close();
                throw new IOException("Zip entry outside target directory: " + entry.getName());
            }
            // Parents are created for each entry, so files extract even when the archive lists no
            // directory entries for them. A directory entry such as "a/b/" only creates "a" here.
            File parentFile = new File(file.getParent());
            parentFile.mkdirs();
            if (!entry.isDirectory()) {
                // An existing file at this path is overwritten. Both streams, and the archive
                // below, are closed on every path.
                try (BufferedInputStream is = new BufferedInputStream(archive.getInputStream(entry), 8);
                     BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(file), 1024)) {
                    int count;

                    while ((count = is.read(buf, 0, 1024)) != -1) {
                        dest.write(buf, 0, count);
                    }

                    dest.flush();
                } catch (IOException ioe) {
                    archive.close();
                    throw ioe;
                }
            }
        }
        archive.close();
    }

    /**
     * Convenience overload that takes paths as strings.
     */
    public static void unzip(String zip, String extractTo) throws IOException {
        unzip(new File(zip), new File(extractTo));
    }
}
