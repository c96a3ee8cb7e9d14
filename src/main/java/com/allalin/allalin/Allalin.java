/*
 * Holds small stateless helpers the reader calls directly: the file name of a url, a readable byte
 * count, and a whole file read into memory.
 */
package com.allalin.allalin;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

public class Allalin {

    // the decoded last path segment of a url: "http://host/docs/my%20file.pdf?x=1" gives "my file.pdf"
    public static String fileBaseName(String url) {
        return Uri.parse(url).getLastPathSegment();
    }

    // a size for people: "512 B", "1.5 KB", "23.0 MB"
    public static String formatFileSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes;
        int unit = -1;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }

    /**
     * The array is sized from the file's length at the time of the call. readFully throws
     * EOFException if fewer bytes arrive, and the stream is closed either way.
     */
    public static byte[] readFileAsBytes(String path) throws IOException {
        File file = new File(path);
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        return bytes;
    }
}
