// Part of the replacement cloud services (see CloudServices): Box's OAuth2 and content API endpoints
// as the app's BoxAPI calls them. Not part of the app.
//   GET  /api/oauth2/authorize?response_type=code&client_id&redirect_uri&state  sign-in stand-in:
//        redirects to redirect_uri?code=...&state=...
//   POST /oauth2/token   form grant_type=authorization_code (code) or refresh_token; refresh
//        tokens are single-use, each refresh hands out a new one
//   GET  /2.0/folders/<id>                       the folder ("0" is the root)
//   GET  /2.0/folders/<id>/items?fields&limit&offset   {total_count, entries, offset, limit}
//   GET  /2.0/files/<id>                         the file (type, id, etag, name, size, sha1)
//   GET  /2.0/files/<id>/content                 302 to a download address that serves the bytes
// Ids are numbers handed out as items are listed; sha1 and etag are taken from the content, so
// they change when the file changes.
package stubs.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class BoxService implements CloudServices.Service {
    private static final String PROVIDER = "box";
    private static final String FOLDERS = "/2.0/folders/";
    private static final String FILES = "/2.0/files/";
    private static final String DOWNLOAD = "/box-download/";

    private final CloudServices services;

    BoxService(CloudServices services) {
        this.services = services;
    }

    @Override
    public boolean handle(HttpExchange ex, String path) throws IOException {
        if (path.equals("/api/oauth2/authorize")) {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("code", services.issueCode(PROVIDER));
            services.signIn(ex, params, false);
            return true;
        }
        if (path.equals("/oauth2/token")) {
            services.tokenEndpoint(ex, PROVIDER, true);
            return true;
        }
        if (path.startsWith(DOWNLOAD)) {
            File f = services.drive().fromNumericId(path.substring(DOWNLOAD.length()));
            if (f == null || f.isDirectory()) {
                notFound(ex);
            } else {
                CloudServices.sendFile(ex, f);
            }
            return true;
        }
        if (path.startsWith(FOLDERS) || path.startsWith(FILES)) {
            if (!services.authorize(ex, PROVIDER)) {
                return true;
            }
            boolean folders = path.startsWith(FOLDERS);
            String rest = path.substring((folders ? FOLDERS : FILES).length());
            int slash = rest.indexOf('/');
            String id = slash < 0 ? rest : rest.substring(0, slash);
            String suffix = slash < 0 ? "" : rest.substring(slash);
            File f = services.drive().fromNumericId(id);
            if (f == null || f.isDirectory() != folders) {
                notFound(ex);
            } else if (suffix.isEmpty()) {
                services.json(ex, 200, item(f));
            } else if (folders && suffix.equals("/items")) {
                items(ex, f);
            } else if (!folders && suffix.equals("/content")) {
                CloudServices.redirect(ex, CloudServices.base(ex) + DOWNLOAD + services.drive().numericId(f));
            } else {
                services.error(ex, 400, "not served: " + suffix);
            }
            return true;
        }
        return false;
    }

    private void notFound(HttpExchange ex) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("type", "error");
        answer.addProperty("status", 404);
        answer.addProperty("code", "not_found");
        answer.addProperty("message", "Not Found");
        services.json(ex, 404, answer);
    }

    private JsonObject item(File f) throws IOException {
        DriveFolder drive = services.drive();
        JsonObject item = new JsonObject();
        item.addProperty("type", f.isDirectory() ? "folder" : "file");
        item.addProperty("id", Long.toString(drive.numericId(f)));
        item.addProperty("name", drive.relPath(f).isEmpty() ? "All Files" : f.getName());
        item.addProperty("modified_at", DriveFolder.isoTime(f.lastModified()).replace("Z", "+00:00"));
        if (f.isDirectory()) {
            item.addProperty("etag", "0");
            item.addProperty("size", 0);
        } else {
            item.addProperty("etag", drive.revision(f));
            item.addProperty("size", f.length());
            item.addProperty("sha1", drive.sha1(f));
        }
        return item;
    }

    private void items(HttpExchange ex, File dir) throws IOException {
        Map<String, String> query = CloudServices.query(ex);
        int limit = services.pageSize();
        if (query.get("limit") != null) {
            limit = Math.min(limit, Integer.parseInt(query.get("limit")));
        }
        int offset = query.get("offset") == null ? 0 : Integer.parseInt(query.get("offset"));
        List<File> children = services.drive().children(dir);
        int end = Math.min(children.size(), offset + limit);
        JsonArray entries = new JsonArray();
        for (File child : children.subList(Math.min(offset, end), end)) {
            entries.add(item(child));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("total_count", children.size());
        answer.add("entries", entries);
        answer.addProperty("offset", offset);
        answer.addProperty("limit", limit);
        services.json(ex, 200, answer);
    }
}
