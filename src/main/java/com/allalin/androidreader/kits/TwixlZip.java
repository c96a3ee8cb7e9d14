/*
 * Extracts every entry of a zip archive, optionally opened with a password, into a folder. It
 * reports progress to a listener as a percentage of uncompressed bytes written, and calls the
 * listener only when the whole-number percentage changes.
 */
package com.allalin.androidreader.kits;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import java.util.List;

/**
 * Extracts a (password-protected) zip, reporting the percentage done after each entry.
 */
public class TwixlZip {

    public interface TwixlUnzipProgressListener {
        void onProgress(int current, int max);
    }

    public static void extractAllFiles(String archivePath, String destDir, String password,
                                       TwixlUnzipProgressListener listener) throws Exception {
        ZipFile zipFile = new ZipFile(archivePath, password == null ? null : password.toCharArray());
        try {
            List<FileHeader> headers = zipFile.getFileHeaders();
            long total = 0;
            for (FileHeader h : headers) total += h.getUncompressedSize();
            long done = 0;
            int lastPercent = -1;
            for (int i = 0; i < headers.size(); i++) {
                FileHeader h = headers.get(i);
                zipFile.extractFile(h, destDir);
                done += h.getUncompressedSize();
                // Sizes are counted normally, so entries of 300 and 700 bytes report 30 and then
                // 100. When every entry is empty, progress falls back to the count of entries
                // done.
                int percent = total > 0 ? (int) (done * 100 / total) : (i + 1) * 100 / headers.size();
                if (percent != lastPercent) {
                    listener.onProgress(percent, 100);
                    lastPercent = percent;
                }
            }
        } finally {
            // Closes the archive even when an extraction throws.
            zipFile.close();
        }
    }
}
