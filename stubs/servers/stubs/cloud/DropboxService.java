// Part of the replacement cloud services (see CloudServices): Dropbox's endpoints as the app's
// DropboxAPI calls them. Not part of the app.
//   GET  /1/oauth2/authorize?client_id&redirect_uri&response_type=token  sign-in stand-in: redirects
//        to redirect_uri#access_token=...&token_type=bearer&uid=...
//   POST /2/files/get_metadata {"path"}        file or folder metadata (.tag, name, path_lower,
//        path_display, id, rev, size, server_modified); a missing path is 409 path/not_found, as
//        Dropbox answers it
//   POST /2/files/list_folder {"path"}         {entries, cursor, has_more} ("" is the root)
//   POST /2/files/list_folder/continue {"cursor"}
//   GET or POST /2/files/download, header Dropbox-API-Arg {"path"}   the bytes, with the metadata
//        in the Dropbox-API-Result header
// rev is taken from the file's content, so it changes when the file changes.
package stubs.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class DropboxService implements CloudServices.Service {
    private static final String PROVIDER = "dropbox";

    private final CloudServices services;

    DropboxService(CloudServices services) {
        this.services = services;
    }

    @Override
    public boolean handle(HttpExchange ex, String path) throws IOException {
        switch (path) {
            case "/1/oauth2/authorize":
            case "/oauth2/authorize":
                Map<String, String> params = new LinkedHashMap<>();
                params.put("access_token", services.issueAccessToken(PROVIDER));
                params.put("token_type", "bearer");
                // Every sign-in gets the same uid, 12345, whereas Dropbox gives each account its
                // own.
                params.put("uid", "12345");
                services.signIn(ex, params, true);
                return true;
            case "/2/files/get_metadata":
                if (services.authorize(ex, PROVIDER)) {
                    getMetadata(ex);
                }
                return true;
            case "/2/files/list_folder":
                if (services.authorize(ex, PROVIDER)) {
                    listFolder(ex, argPath(CloudServices.body(ex)), 0);
                }
                return true;
            case "/2/files/list_folder/continue":
                if (services.authorize(ex, PROVIDER)) {
                    String cursor = JsonParser.parseString(CloudServices.body(ex)).getAsJsonObject().get("cursor").getAsString();
                    int bar = cursor.lastIndexOf('|');
                    listFolder(ex, cursor.substring(0, bar), Integer.parseInt(cursor.substring(bar + 1)));
                }
                return true;
            case "/2/files/download":
                if (services.authorize(ex, PROVIDER)) {
                    download(ex);
                }
                return true;
            default:
                return false;
        }
    }

    private static String argPath(String json) {
        return JsonParser.parseString(json).getAsJsonObject().get("path").getAsString();
    }

    private void notFound(HttpExchange ex, String what) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("error_summary", what + "/not_found/");
        JsonObject tag = new JsonObject();
        tag.addProperty(".tag", what);
        JsonObject inner = new JsonObject();
        inner.addProperty(".tag", "not_found");
        tag.add(what, inner);
        error.add("error", tag);
        services.json(ex, 409, error);
    }

    private JsonObject metadata(File f) throws IOException {
        DriveFolder drive = services.drive();
        JsonObject m = new JsonObject();
        String rel = "/" + drive.relPath(f);
        m.addProperty(".tag", f.isDirectory() ? "folder" : "file");
        m.addProperty("name", f.getName());
        m.addProperty("path_lower", rel.toLowerCase());
        m.addProperty("path_display", rel);
        m.addProperty("id", "id:" + drive.stringId(f));
        if (!f.isDirectory()) {
            m.addProperty("rev", drive.revision(f));
            m.addProperty("size", f.length());
            m.addProperty("server_modified", DriveFolder.isoTime(f.lastModified()));
            m.addProperty("client_modified", DriveFolder.isoTime(f.lastModified()));
            // Dropbox's content_hash is a SHA-256 taken over 4 MB blocks of the file; here it is
            // the plain SHA-1 of the whole file, so it never matches the value Dropbox would give
            // for the same bytes.
            m.addProperty("content_hash", drive.sha1(f));
        }
        return m;
    }

    private void getMetadata(HttpExchange ex) throws IOException {
        String path = argPath(CloudServices.body(ex));
        File f = path.isEmpty() ? null : services.drive().resolve(path);
        if (f == null) {
            notFound(ex, "path");
            return;
        }
        services.json(ex, 200, metadata(f));
    }

    private void listFolder(HttpExchange ex, String path, int start) throws IOException {
        File dir = services.drive().resolve(path);
        if (dir == null || !dir.isDirectory()) {
            notFound(ex, "path");
            return;
        }
        List<File> children = services.drive().children(dir);
        int end = Math.min(children.size(), start + services.pageSize());
        JsonArray entries = new JsonArray();
        for (File child : children.subList(start, end)) {
            entries.add(metadata(child));
        }
        JsonObject answer = new JsonObject();
        answer.add("entries", entries);
        // Dropbox cursors are opaque; this one reads as path|offset, e.g. "/Books|3" when a page
        // ended after three entries, and list_folder/continue splits it at the last bar. Once
        // has_more is false it only points past the end of the listing, not at a state to ask
        // Dropbox for later changes from.
        answer.addProperty("cursor", path + "|" + end);
        answer.addProperty("has_more", end < children.size());
        services.json(ex, 200, answer);
    }

    private void download(HttpExchange ex) throws IOException {
        String arg = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
        if (arg == null) {
            services.error(ex, 400, "Dropbox-API-Arg missing");
            return;
        }
        File f = services.drive().resolve(argPath(arg));
        if (f == null || f.isDirectory()) {
            notFound(ex, "path");
            return;
        }
        // Headers are ASCII, so other characters go as JSON escapes, as Dropbox sends them.
        StringBuilder result = new StringBuilder();
        for (char c : services.gson().toJson(metadata(f)).toCharArray()) {
            result.append(c < 0x7f ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        ex.getResponseHeaders().set("Dropbox-API-Result", result.toString());
        CloudServices.sendFile(ex, f);
    }
}
