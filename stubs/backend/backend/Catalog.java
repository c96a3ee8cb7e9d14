// Part of the back-end stand-in (see Backend.java): reads the catalog folder on every request:
// store.json, one folder per issue (issue.json, cover.png, publication/ folder or publication.pdf),
// the users file, and packs a publication folder into the password-protected zip the app extracts.
package backend;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.*;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;

import static java.nio.charset.StandardCharsets.UTF_8;

final class Catalog {
    final File dir;
    final File users;

    Catalog(File dir, File users) {
        this.dir = dir;
        this.users = users;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> read(File f) throws IOException {
        return (Map<String, Object>) Json.parse(new String(Files.readAllBytes(f.toPath()), UTF_8));
    }

    Map<String, Object> store() throws IOException {
        return read(new File(dir, "store.json"));
    }

    static String str(Map<String, ?> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : v.toString();
    }

    static List<?> list(Map<String, ?> m, String key) {
        Object v = m.get(key);
        return v instanceof List ? (List<?>) v : new ArrayList<>();
    }

    /** The issue folders with content, in name order. */
    List<Map<String, Object>> issues() throws IOException {
        List<Map<String, Object>> out = new ArrayList<>();
        String[] names = dir.list();
        if (names == null) return out;
        Arrays.sort(names);
        for (String n : names) {
            Map<String, Object> is = issue(n);
            if (is != null) out.add(is);
        }
        return out;
    }

    /**
     * issue.json with id (the folder name), file_type, file_size and version_metadata
     * (a hash of the cover). Null for an unknown id or an issue without content.
     */
    Map<String, Object> issue(String id) throws IOException {
        if (id == null || !id.matches("[\\w.-]+") || id.startsWith(".")) return null;
        File folder = new File(dir, id);
        File json = new File(folder, "issue.json");
        File content = content(folder);
        if (!json.isFile() || content == null) return null;
        Map<String, Object> is = new LinkedHashMap<>();
        is.put("id", id);
        is.putAll(read(json));
        is.put("file_type", content.isFile() ? "pdf" : "publication");
        is.put("file_size", size(content));
        File cover = new File(folder, "cover.png");
        if (cover.isFile()) is.put("version_metadata", sha1Hex(Files.readAllBytes(cover.toPath())).substring(0, 8));
        return is;
    }

    static File content(File folder) {
        File pdf = new File(folder, "publication.pdf");
        if (pdf.isFile()) return pdf;
        File pub = new File(folder, "publication");
        return pub.isDirectory() ? pub : null;
    }

    private static long size(File f) {
        long n = f.isFile() ? f.length() : 0;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) n += size(k);
        return n;
    }

    /** The publication folder, zipped (AES-256) into a temp file with the app's password. */
    File zip(File publication, String password) throws IOException {
        File tmp = File.createTempFile("publication", ".zip");
        tmp.delete();
        ZipParameters p = new ZipParameters();
        p.setEncryptFiles(true);
        p.setEncryptionMethod(EncryptionMethod.AES);
        p.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
        try (ZipFile z = new ZipFile(tmp, password.toCharArray())) {
            z.addFolder(publication, p);
        }
        return tmp;
    }

    /** The zip password: the SHA-1 (40 hex digits) of the upper-cased app key plus the app's uuid. */
    String password(Map<String, Object> store) {
        return sha1Hex((str(store, "app_key").toUpperCase(Locale.ENGLISH) + str(store, "app_uuid")).getBytes(UTF_8));
    }

    static String sha1Hex(byte[] b) {
        try {
            return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(b)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A signed-in user's token: a hash of the users-file line's name and password. */
    static String token(String user, String password) {
        return sha1Hex(("entitlement:" + user + ":" + password).getBytes(UTF_8));
    }

    /**
     * The users file: one user a line, "name password [issue ids, comma-separated]"; # starts a
     * comment. Returns the line's fields for the user whose name and password (or token) match.
     */
    String[] user(String name, String password, String token) throws IOException {
        if (!users.isFile()) return null;
        for (String line : Files.readAllLines(users.toPath(), UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (line.trim().startsWith("#") || f.length < 2) continue;
            if (token != null ? token.equals(token(f[0], f[1])) : f[0].equals(name) && f[1].equals(password)) return f;
        }
        return null;
    }
}
