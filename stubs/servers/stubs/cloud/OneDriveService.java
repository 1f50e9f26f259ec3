// Part of the replacement cloud services (see CloudServices): the Microsoft identity platform's
// OAuth2 endpoints and Microsoft Graph's drive endpoints as the app's OnedriveAPI calls them. Not
// part of the app.
//   GET  /common/oauth2/v2.0/authorize?client_id&scope&response_type=code&redirect_uri  sign-in
//        stand-in: redirects to redirect_uri?code=...
//   POST /common/oauth2/v2.0/token   form grant_type=authorization_code (code) or refresh_token
//   GET  /v1.0/me/drive/root, /v1.0/me/drive/root:/<path>[:]      the driveItem (id, name, size,
//        eTag, cTag, lastModifiedDateTime, folder or file facet, parentReference)
//   GET  /v1.0/me/drive/root/children, /v1.0/me/drive/root:/<path>:/children   {value,
//        @odata.nextLink} paged by $top and $skiptoken
//   GET  /v1.0/me/drive/root:/<path>:/content   302 to a pre-authenticated download address
//   GET  /v1.0/me/drive/items/<id>[/children|/content]   the same by id
// cTag and eTag are taken from the file's content, so they change when the file changes.
package stubs.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class OneDriveService implements CloudServices.Service {
    private static final String PROVIDER = "onedrive";
    private static final String ROOT = "/v1.0/me/drive/root";
    private static final String ITEMS = "/v1.0/me/drive/items/";
    private static final String DOWNLOAD = "/onedrive-download/";

    private final CloudServices services;

    OneDriveService(CloudServices services) {
        this.services = services;
    }

    @Override
    public boolean handle(HttpExchange ex, String path) throws IOException {
        if (path.equals("/common/oauth2/v2.0/authorize")) {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("code", services.issueCode(PROVIDER));
            services.signIn(ex, params, false);
            return true;
        }
        if (path.equals("/common/oauth2/v2.0/token")) {
            services.tokenEndpoint(ex, PROVIDER, false);
            return true;
        }
        if (path.startsWith(DOWNLOAD)) {
            // pre-authenticated, as Graph's download addresses are
            File f = services.drive().fromStringId(path.substring(DOWNLOAD.length()));
            if (f == null || f.isDirectory()) {
                notFound(ex);
            } else {
                CloudServices.sendFile(ex, f);
            }
            return true;
        }
        if (path.startsWith(ROOT)) {
            if (!services.authorize(ex, PROVIDER)) {
                return true;
            }
            String rest = path.substring(ROOT.length());
            String cloudPath = "/";
            if (rest.startsWith(":")) {
                int end = rest.indexOf(':', 1);
                if (end < 0) {
                    end = rest.length();
                }
                cloudPath = CloudServices.decode(rest.substring(1, end));
                rest = end < rest.length() ? rest.substring(end + 1) : "";
            }
            answer(ex, services.drive().resolve(cloudPath), rest);
            return true;
        }
        if (path.startsWith(ITEMS)) {
            if (!services.authorize(ex, PROVIDER)) {
                return true;
            }
            String rest = path.substring(ITEMS.length());
            int slash = rest.indexOf('/');
            String id = slash < 0 ? rest : rest.substring(0, slash);
            answer(ex, services.drive().fromStringId(CloudServices.decode(id)), slash < 0 ? "" : rest.substring(slash));
            return true;
        }
        return false;
    }

    private void answer(HttpExchange ex, File f, String suffix) throws IOException {
        if (f == null) {
            notFound(ex);
            return;
        }
        switch (suffix) {
            case "":
                services.json(ex, 200, item(f));
                break;
            case "/children":
                children(ex, f);
                break;
            case "/content":
                if (f.isDirectory()) {
                    notFound(ex);
                } else {
                    CloudServices.redirect(ex, CloudServices.base(ex) + DOWNLOAD + services.drive().stringId(f));
                }
                break;
            default:
                services.error(ex, 400, "not served: " + suffix);
        }
    }

    private void notFound(HttpExchange ex) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", "itemNotFound");
        error.addProperty("message", "The resource could not be found.");
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        services.json(ex, 404, answer);
    }

    private JsonObject item(File f) throws IOException {
        DriveFolder drive = services.drive();
        JsonObject item = new JsonObject();
        // Ids are base64 of the path, so renaming or moving a file changes its id, unlike Graph,
        // whose item ids stay with the item.
        String id = drive.stringId(f);
        String rev = drive.revision(f);
        item.addProperty("id", id);
        item.addProperty("name", drive.relPath(f).isEmpty() ? "root" : f.getName());
        // Graph changes an eTag when metadata changes too. Here both tags follow only the content
        // revision, and a folder's revision is fixed, so a folder's tags never change.
        item.addProperty("eTag", "\"{" + id + "}," + rev + "\"");
        item.addProperty("cTag", "\"c:{" + id + "}," + rev + "\"");
        item.addProperty("lastModifiedDateTime", DriveFolder.isoTime(f.lastModified()));
        if (f.isDirectory()) {
            item.addProperty("size", 0);
            JsonObject folder = new JsonObject();
            folder.addProperty("childCount", drive.children(f).size());
            item.add("folder", folder);
            if (drive.relPath(f).isEmpty()) {
                item.add("root", new JsonObject());
            }
        } else {
            item.addProperty("size", f.length());
            JsonObject file = new JsonObject();
            file.addProperty("mimeType", "application/octet-stream");
            JsonObject hashes = new JsonObject();
            hashes.addProperty("sha1Hash", drive.sha1(f).toUpperCase());
            file.add("hashes", hashes);
            item.add("file", file);
        }
        if (!drive.relPath(f).isEmpty()) {
            JsonObject parent = new JsonObject();
            String parentRel = drive.relPath(f.getParentFile());
            parent.addProperty("id", drive.stringId(f.getParentFile()));
            parent.addProperty("path", "/drive/root:" + (parentRel.isEmpty() ? "" : "/" + parentRel));
            item.add("parentReference", parent);
        }
        return item;
    }

    private void children(HttpExchange ex, File dir) throws IOException {
        if (!dir.isDirectory()) {
            notFound(ex);
            return;
        }
        Map<String, String> query = CloudServices.query(ex);
        int top = services.pageSize();
        if (query.get("$top") != null) {
            top = Math.min(top, Integer.parseInt(query.get("$top")));
        }
        // $skiptoken is a plain offset into the sorted children, where Graph's is opaque. For
        // example, with $top=2 (and pageSize at least 2) over five children, @odata.nextLink
        // carries $skiptoken=2 and then 4, and the last page has no link.
        int start = query.get("$skiptoken") == null ? 0 : Integer.parseInt(query.get("$skiptoken"));
        List<File> children = services.drive().children(dir);
        int end = Math.min(children.size(), start + top);
        JsonArray value = new JsonArray();
        for (File child : children.subList(Math.min(start, end), end)) {
            value.add(item(child));
        }
        JsonObject answer = new JsonObject();
        answer.add("value", value);
        if (end < children.size()) {
            answer.addProperty("@odata.nextLink", CloudServices.base(ex) + ex.getRequestURI().getRawPath()
                    + "?$top=" + top + "&$skiptoken=" + end);
        }
        services.json(ex, 200, answer);
    }
}
