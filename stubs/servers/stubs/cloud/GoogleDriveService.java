// Part of the replacement cloud services (see CloudServices): Google's OAuth2 and Drive v2 endpoints
// as the app's GoogleAPI calls them. Not part of the app.
//   GET  /o/oauth2/auth?client_id&redirect_uri&response_type=code&state&scope  sign-in stand-in:
//        redirects to redirect_uri?code=...&state=...
//   POST /o/oauth2/token   form grant_type=authorization_code (code) or refresh_token
//   GET  /drive/v2/files?q='<id>' in parents and trashed = false[&maxResults][&pageToken]
//        {items, nextPageToken}
//   GET  /drive/v2/files/<id>            the file resource (id, title, mimeType, downloadUrl,
//        fileSize, version, md5Checksum, modifiedDate, parents)
//   GET  /drive/v2/files/<id>?alt=media  the bytes (the downloadUrl)
// Ids are made of the path ("root" is the drive's root); version is taken from the file's content,
// so it changes when the file changes.
package stubs.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class GoogleDriveService implements CloudServices.Service {
    private static final String PROVIDER = "google";
    private static final String FOLDER_MIME = "application/vnd.google-apps.folder";
    private static final Pattern PARENT = Pattern.compile("'([^']+)'\\s+in\\s+parents");

    private final CloudServices services;

    GoogleDriveService(CloudServices services) {
        this.services = services;
    }

    @Override
    public boolean handle(HttpExchange ex, String path) throws IOException {
        if (path.equals("/o/oauth2/auth")) {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("code", services.issueCode(PROVIDER));
            services.signIn(ex, params, false);
            return true;
        }
        if (path.equals("/o/oauth2/token")) {
            services.tokenEndpoint(ex, PROVIDER, false);
            return true;
        }
        if (path.equals("/drive/v2/files")) {
            if (services.authorize(ex, PROVIDER)) {
                list(ex);
            }
            return true;
        }
        if (path.startsWith("/drive/v2/files/")) {
            if (services.authorize(ex, PROVIDER)) {
                get(ex, CloudServices.decode(path.substring("/drive/v2/files/".length())));
            }
            return true;
        }
        return false;
    }

    private JsonObject item(HttpExchange ex, File f) throws IOException {
        DriveFolder drive = services.drive();
        JsonObject item = new JsonObject();
        String id = drive.stringId(f);
        item.addProperty("kind", "drive#file");
        item.addProperty("id", id);
        item.addProperty("title", drive.relPath(f).isEmpty() ? "My Drive" : f.getName());
        item.addProperty("modifiedDate", DriveFolder.isoTime(f.lastModified()));
        JsonObject labels = new JsonObject();
        labels.addProperty("trashed", false);
        item.add("labels", labels);
        if (f.isDirectory()) {
            item.addProperty("mimeType", FOLDER_MIME);
            item.addProperty("version", "1");
        } else {
            // From here the file fields differ from Drive: every file is application/octet-stream,
            // where Drive gives the type each file was stored with. Drive's version also only
            // grows with each change. This one is the first 15 hex digits of the SHA-1 read as a
            // number, which is at most 60 bits and fits a long, so it can go down when the file
            // changes.
            item.addProperty("mimeType", "application/octet-stream");
            item.addProperty("downloadUrl", CloudServices.base(ex) + "/drive/v2/files/" + id + "?alt=media");
            item.addProperty("fileSize", Long.toString(f.length()));
            item.addProperty("md5Checksum", drive.md5(f));
            // Drive versions are numbers; this one is read off the content.
            item.addProperty("version", Long.toString(Long.parseLong(drive.sha1(f).substring(0, 15), 16)));
        }
        if (!drive.relPath(f).isEmpty()) {
            JsonArray parents = new JsonArray();
            JsonObject parent = new JsonObject();
            parent.addProperty("id", drive.stringId(f.getParentFile()));
            parents.add(parent);
            item.add("parents", parents);
        }
        return item;
    }

    private void list(HttpExchange ex) throws IOException {
        Map<String, String> query = CloudServices.query(ex);
        String q = query.getOrDefault("q", "");
        // Only the parent clause of q is read; "trashed = false" and any other terms are ignored,
        // where Drive applies its whole query language.
        Matcher m = PARENT.matcher(q);
        if (!m.find()) {
            services.error(ex, 400, "only \"'<id>' in parents\" queries are served");
            return;
        }
        File dir = services.drive().fromStringId(m.group(1));
        if (dir == null || !dir.isDirectory()) {
            services.error(ex, 404, "File not found: " + m.group(1));
            return;
        }
        int max = services.pageSize();
        if (query.get("maxResults") != null) {
            max = Math.min(max, Integer.parseInt(query.get("maxResults")));
        }
        // pageToken is a plain offset into the name-sorted children, e.g. "100" after a first page
        // of 100, where Drive's tokens are opaque.
        int start = query.get("pageToken") == null ? 0 : Integer.parseInt(query.get("pageToken"));
        List<File> children = services.drive().children(dir);
        int end = Math.min(children.size(), start + max);
        JsonArray items = new JsonArray();
        for (File child : children.subList(Math.min(start, end), end)) {
            items.add(item(ex, child));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("kind", "drive#fileList");
        answer.add("items", items);
        if (end < children.size()) {
            answer.addProperty("nextPageToken", Integer.toString(end));
        }
        services.json(ex, 200, answer);
    }

    private void get(HttpExchange ex, String id) throws IOException {
        File f = services.drive().fromStringId(id);
        if (f == null) {
            services.error(ex, 404, "File not found: " + id);
            return;
        }
        if ("media".equals(CloudServices.query(ex).get("alt"))) {
            if (f.isDirectory()) {
                services.error(ex, 403, "folders have no content");
                return;
            }
            CloudServices.sendFile(ex, f);
            return;
        }
        services.json(ex, 200, item(ex, f));
    }
}
