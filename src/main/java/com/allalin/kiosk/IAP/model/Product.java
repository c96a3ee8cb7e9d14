/*
 * Parses one issue from the content reply and manages its local files under a hidden folder named
 * after its identifier. Download state is read from the file system, not kept in fields. The name
 * of the version file in a folder is the installed version, the downloadfile marker means work is
 * in progress, and downloaded combines both checks. The folder getters only build paths;
 * createAllFolders makes the folders on disk.
 */
package com.allalin.kiosk.IAP.model;

import com.allalin.allalin.Allalin;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskLocation;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One issue of the content reply. Its files live in <kiosk root>/.<identifier>/: publication/ (with
 * the downloadfile marker while busy and <version>.version once done), publication_<id>.zip while
 * downloading, and thumbnails/ (cover.png and <versionMetadata>.version).
 */
public class Product {

    private static final String VERSION_SUFFIX = ".version";

    public String identifier;
    public boolean usesCustomStorage;
    public String contentData;

    private String title;
    private String description;
    private String tagline;
    private String price;
    private boolean free;
    private long fileSize;
    private String version;
    private String versionMetadata;
    private String fileType;

    /**
     * Only "id" is required; the other fields get defaults, with the file type falling back to
     * "publication".
     */
    public Product(JSONObject json) throws JSONException {
        identifier = json.getString("id");
        title = json.optString("title", "");
        description = json.optString("description", "");
        tagline = json.optString("tagline", "");
        price = json.optString("price", "");
        free = json.optBoolean("free", false);
        fileSize = json.optLong("file_size", 0);
        version = json.optString("version", "");
        // isNull is true both for a missing key and for JSON null, so either case leaves
        // versionMetadata null.
        versionMetadata = json.isNull("version_metadata") ? null : json.getString("version_metadata");
        fileType = json.optString("file_type", "publication");
        usesCustomStorage = json.optBoolean("uses_custom_storage", false);
        contentData = json.optString("content_data", "");
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getTitle() {
        return title;
    }

    public CharSequence getDescription() {
        return description;
    }

    public String getTagline() {
        return tagline;
    }

    public String getPrice() {
        return price;
    }

    public boolean isFree() {
        return free;
    }

    public String getFileType() {
        return fileType;
    }

    public String getVersion() {
        return version;
    }

    public String getVersionMetadata() {
        return versionMetadata;
    }

    /** The size as text, e.g. 1536000 bytes gives "1.5 MB". */
    public String getFileSize() {
        return Allalin.formatFileSize(fileSize);
    }

    private File getProductFolder() {
        // The leading dot hides the folder from listings that skip dot files.
        return new File(KioskLocation.getKioskRootFolder(), "." + identifier);
    }

    private File getPublicationFolder() {
        return new File(getProductFolder(), "publication");
    }

    public File getThumbnailPath() {
        return new File(getProductFolder(), "thumbnails");
    }

    public void createAllFolders() {
        getThumbnailPath().mkdirs();
        getPublicationFolder().mkdirs();
    }

    public File getCoverImageFile() {
        File cover = new File(getThumbnailPath(), "cover.png");
        // Returns null rather than a path when no cover has been saved yet.
        return cover.exists() ? cover : null;
    }

    /** The name of the first "*.version" file in the folder without its suffix, or "" when none. */
    private static String versionIn(File folder) {
        // listFiles gives null for a missing folder, which falls through to "". File order is up
        // to the file system, so with several version files any one of them may be returned. A
        // file "3.2.version" gives "3.2".
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().endsWith(VERSION_SUFFIX)) {
                    return f.getName().substring(0, f.getName().length() - VERSION_SUFFIX.length());
                }
            }
        }
        return "";
    }

    public String getDownloadedPublicationVersion() {
        return versionIn(getPublicationFolder());
    }

    public String getDownloadedThumbnailsVersion() {
        return versionIn(getThumbnailPath());
    }

    /** Replaces the thumbnails' version file by one named after the server's version metadata. */
    public void updateThumbnailVersionNumber() {
        File[] files = getThumbnailPath().listFiles();
        if (files != null) {
            for (File f : files) {
                // Every file ending in the suffix is removed, so only the new one remains
                // afterwards.
                if (f.getName().endsWith(VERSION_SUFFIX)) f.delete();
            }
        }
        try {
            // A failure to create the file is only printed, which leaves the thumbnails with no
            // version file.
            new File(getThumbnailPath(), versionMetadata + VERSION_SUFFIX).createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** A version file is written only once the download is complete, and the busy marker is gone. */
    public boolean downloaded() {
        // A missing publication folder counts as not downloaded, since versionIn then returns "".
        return !hasDownloadBusyFile() && !getDownloadedPublicationVersion().equals("");
    }

    public boolean hasDownloadBusyFile() {
        return new File(getPublicationFolder(), "downloadfile").exists();
    }

    private static long lastModified(File f) {
        // Gives -1 for a missing file instead of a timestamp.
        return f.exists() ? f.lastModified() : -1;
    }

    public long pdffileLastModified() {
        return lastModified(new File(getPublicationFolder(), "publication.pdf"));
    }

    public long zipfileLastModified() {
        // The archive sits beside the publication folder and is named after the identifier: id
        // "42" gives publication_42.zip.
        return lastModified(new File(getProductFolder(), "publication_" + identifier + ".zip"));
    }

    /** Deletes the downloaded copy (publication folder and archive); the cover stays. */
    public void delete() {
        // The publication folder is removed first, then the archive; the product folder itself and
        // its thumbnails folder stay.
        KioskUtil.deleteRecursive(getPublicationFolder());
        new File(getProductFolder(), "publication_" + identifier + ".zip").delete();
    }

    @Override
    public String toString() {
        return "Product[" + identifier + ", " + title + ", " + fileType + ", version " + version + "]";
    }
}
