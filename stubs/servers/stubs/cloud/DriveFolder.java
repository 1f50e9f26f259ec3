// Part of the replacement cloud services (see CloudServices): the served drive, a folder on disk
// whose tree is the account's files (typically holding one or more desktop-style library folders,
// each with its metadata.db). It maps cloud paths ("/Books/Lib/metadata.db") to files, gives the
// ids the services address items by, and works out revisions from the file contents, so a
// revision changes whenever a file changes. Not part of the app.
package stubs.cloud;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class DriveFolder {

    private final File root;
    /** Digests by algorithm + path, kept while the file's size and modification time stay. */
    private final Map<String, String[]> digests = new HashMap<>();
    /** Box's numeric ids: the root is 0, the others are handed out as items are first listed. */
    private final Map<String, Long> numericIds = new HashMap<>();
    private final Map<Long, String> numericPaths = new HashMap<>();

    public DriveFolder(File root) {
        this.root = root.getAbsoluteFile();
        numericIds.put("", 0L);
        numericPaths.put(0L, "");
    }

    public File getRoot() {
        return root;
    }

    /**
     * The file at a cloud path ("/" or "" is the root; case as on disk), or null when it does not
     * exist or the path tries to leave the root.
     */
    public File resolve(String cloudPath) {
        String rel = normalize(cloudPath);
        if (rel == null) {
            return null;
        }
        File f = rel.isEmpty() ? root : new File(root, rel);
        return f.exists() ? f : null;
    }

    /** The path relative to the root without leading slash ("" for the root), or null if invalid. */
    public static String normalize(String cloudPath) {
        if (cloudPath == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        for (String part : cloudPath.split("/")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                return null;
            }
            parts.add(part);
        }
        return String.join("/", parts);
    }

    /** The path of a file relative to the root, without leading slash ("" for the root). */
    public String relPath(File f) {
        String r = root.getPath();
        String p = f.getAbsoluteFile().getPath();
        if (p.equals(r)) {
            return "";
        }
        return p.substring(r.length() + 1).replace(File.separatorChar, '/');
    }

    /** The children of a folder, folders and files alike, sorted by name. */
    public List<File> children(File dir) {
        File[] list = dir.listFiles();
        if (list == null) {
            return new ArrayList<>();
        }
        Arrays.sort(list, Comparator.comparing(File::getName));
        return new ArrayList<>(Arrays.asList(list));
    }

    /** A string id made of the relative path (URL-safe base64), "root" for the root. */
    public String stringId(File f) {
        String rel = relPath(f);
        if (rel.isEmpty()) {
            return "root";
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(rel.getBytes(StandardCharsets.UTF_8));
    }

    /** The file of a string id, or null. */
    public File fromStringId(String id) {
        if ("root".equals(id)) {
            return root;
        }
        try {
            return resolve(new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /** A numeric id, handed out on first use and kept for the life of the server; 0 is the root. */
    public synchronized long numericId(File f) {
        String rel = relPath(f);
        Long id = numericIds.get(rel);
        if (id == null) {
            id = 1000L + numericIds.size();
            numericIds.put(rel, id);
            numericPaths.put(id, rel);
        }
        return id;
    }

    /** The file of a numeric id, or null. */
    public synchronized File fromNumericId(String id) {
        try {
            String rel = numericPaths.get(Long.parseLong(id));
            return rel == null ? null : resolve(rel);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    public String sha1(File f) throws IOException {
        return digest(f, "SHA-1");
    }

    public String md5(File f) throws IOException {
        return digest(f, "MD5");
    }

    /** A revision of a file's content: the start of its SHA-1. Folders have a fixed one. */
    public String revision(File f) throws IOException {
        if (f.isDirectory()) {
            return "0000000001";
        }
        return sha1(f).substring(0, 16);
    }

    private synchronized String digest(File f, String algorithm) throws IOException {
        String key = algorithm + ":" + f.getPath();
        String stamp = f.length() + "/" + f.lastModified();
        String[] cached = digests.get(key);
        if (cached != null && cached[0].equals(stamp)) {
            return cached[1];
        }
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException(ex);
        }
        try (InputStream in = new FileInputStream(f)) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) != -1) {
                md.update(buffer, 0, n);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) {
            sb.append(String.format("%02x", b));
        }
        digests.put(key, new String[]{stamp, sb.toString()});
        return sb.toString();
    }

    /** ISO 8601 in UTC, as the services write times: 2024-01-31T12:00:00Z. */
    public static String isoTime(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
