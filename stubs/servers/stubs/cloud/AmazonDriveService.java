// Part of the replacement cloud services (see CloudServices): Login with Amazon's OAuth2 endpoints
// and Amazon Cloud Drive's v1 endpoints as the app's AmazonAPI calls them. Not part of the app.
//   GET  /ap/oa?client_id&scope&response_type=code&redirect_uri  sign-in stand-in: redirects to
//        redirect_uri?code=...
//   POST /auth/o2/token   form grant_type=authorization_code (code) or refresh_token
//   GET  /drive/v1/account/endpoint   {customerExists, contentUrl, metadataUrl}, both on this server
//   GET  /drive/v1/nodes?filters=...  nodes matching the filters (isRoot, parents, kind, name
//        joined by AND) {count, data, nextToken}, paged by startToken
//   GET  /drive/v1/nodes/<id>          the node (id, name, kind, version, modifiedDate, parents,
//        isRoot, status, contentProperties {size, md5, version})
//   GET  /drive/v1/nodes/<id>/children[?startToken]   the folder's nodes, paged the same way
//   GET  /cdproxy/nodes/<id>/content   the bytes
// Ids are made of the path; version is taken from the file's content, so it changes when the file
// changes.
package stubs.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers requests by their raw path: the sign-in and token paths go to the shared CloudServices
 * helpers, while the endpoint, node and content paths first need a valid Amazon access token and
 * then answer from the shared DriveFolder, which maps files to string ids and back. Sign-in issues
 * a code without checking client_id, scope or redirect_uri, unlike Login with Amazon, which turns
 * away unknown clients and redirect addresses that the app has not registered.
 */
final class AmazonDriveService implements CloudServices.Service {
    private static final String PROVIDER = "amazon";
    private static final String NODES = "/drive/v1/nodes";
    private static final String CONTENT = "/cdproxy/nodes/";

    private final CloudServices services;

    AmazonDriveService(CloudServices services) {
        this.services = services;
    }

    @Override
    public boolean handle(HttpExchange ex, String path) throws IOException {
        if (path.equals("/ap/oa")) {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("code", services.issueCode(PROVIDER));
            services.signIn(ex, params, false);
            return true;
        }
        if (path.equals("/auth/o2/token")) {
            services.tokenEndpoint(ex, PROVIDER, false);
            return true;
        }
        if (path.equals("/drive/v1/account/endpoint")) {
            if (services.authorize(ex, PROVIDER)) {
                JsonObject answer = new JsonObject();
                answer.addProperty("customerExists", true);
                answer.addProperty("contentUrl", CloudServices.base(ex) + "/cdproxy/");
                answer.addProperty("metadataUrl", CloudServices.base(ex) + "/drive/v1/");
                services.json(ex, 200, answer);
            }
            return true;
        }
        if (path.startsWith(CONTENT)) {
            if (services.authorize(ex, PROVIDER)) {
                String rest = path.substring(CONTENT.length());
                File f = rest.endsWith("/content") ? services.drive().fromStringId(rest.substring(0, rest.length() - "/content".length())) : null;
                if (f == null || f.isDirectory()) {
                    notFound(ex);
                } else {
                    CloudServices.sendFile(ex, f);
                }
            }
            return true;
        }
        if (path.equals(NODES) || path.startsWith(NODES + "/")) {
            if (!services.authorize(ex, PROVIDER)) {
                return true;
            }
            String rest = path.substring(NODES.length());
            if (rest.isEmpty()) {
                page(ex, filter(CloudServices.query(ex).get("filters")));
                return true;
            }
            rest = rest.substring(1);
            int slash = rest.indexOf('/');
            File f = services.drive().fromStringId(CloudServices.decode(slash < 0 ? rest : rest.substring(0, slash)));
            String suffix = slash < 0 ? "" : rest.substring(slash);
            if (f == null) {
                notFound(ex);
            } else if (suffix.isEmpty()) {
                services.json(ex, 200, node(f));
            } else if (suffix.equals("/children") && f.isDirectory()) {
                page(ex, services.drive().children(f));
            } else {
                services.error(ex, 400, "not served: " + suffix);
            }
            return true;
        }
        return false;
    }

    private void notFound(HttpExchange ex) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("logref", "stand-in");
        answer.addProperty("message", "Node does not exists");
        answer.addProperty("code", "NOT_FOUND");
        services.json(ex, 404, answer);
    }

    private JsonObject node(File f) throws IOException {
        DriveFolder drive = services.drive();
        boolean isRoot = drive.relPath(f).isEmpty();
        JsonObject node = new JsonObject();
        node.addProperty("id", drive.stringId(f));
        if (!isRoot) {
            node.addProperty("name", f.getName());
        }
        node.addProperty("kind", f.isDirectory() ? "FOLDER" : "FILE");
        node.addProperty("status", "AVAILABLE");
        node.addProperty("isRoot", isRoot);
        node.addProperty("modifiedDate", DriveFolder.isoTime(f.lastModified()).replace("Z", ".000Z"));
        JsonArray parents = new JsonArray();
        if (!isRoot) {
            parents.add(drive.stringId(f.getParentFile()));
        }
        node.add("parents", parents);
        if (f.isDirectory()) {
            node.addProperty("version", 1);
        } else {
            long version = Long.parseLong(drive.sha1(f).substring(0, 15), 16);
            node.addProperty("version", version);
            JsonObject content = new JsonObject();
            content.addProperty("size", f.length());
            content.addProperty("md5", drive.md5(f));
            content.addProperty("version", version);
            content.addProperty("contentType", "application/octet-stream");
            node.add("contentProperties", content);
        }
        return node;
    }

    /** The nodes matching filters such as "isRoot:true" or "kind:FOLDER AND parents:<id>". */
    private List<File> filter(String filters) {
        Map<String, String> terms = new LinkedHashMap<>();
        if (filters != null) {
            for (String term : filters.split("(?i)\\s+AND\\s+")) {
                int colon = term.indexOf(':');
                if (colon > 0) {
                    String value = term.substring(colon + 1).trim();
                    if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    terms.put(term.substring(0, colon).trim(), value.replaceAll("\\\\(.)", "$1"));
                }
            }
        }
        DriveFolder drive = services.drive();
        List<File> candidates = new ArrayList<>();
        if (terms.containsKey("parents")) {
            File parent = drive.fromStringId(terms.get("parents"));
            if (parent != null && parent.isDirectory()) {
                candidates.addAll(drive.children(parent));
            }
        } else {
            collect(drive.getRoot(), candidates);
        }
        List<File> matching = new ArrayList<>();
        for (File f : candidates) {
            boolean isRoot = drive.relPath(f).isEmpty();
            if (terms.containsKey("isRoot") && Boolean.parseBoolean(terms.get("isRoot")) != isRoot) {
                continue;
            }
            if (terms.containsKey("kind") && !terms.get("kind").equalsIgnoreCase(f.isDirectory() ? "FOLDER" : "FILE")) {
                continue;
            }
            if (terms.containsKey("name") && (isRoot || !terms.get("name").equals(f.getName()))) {
                continue;
            }
            matching.add(f);
        }
        return matching;
    }

    private void collect(File f, List<File> into) {
        into.add(f);
        if (f.isDirectory()) {
            for (File child : services.drive().children(f)) {
                collect(child, into);
            }
        }
    }

    private void page(HttpExchange ex, List<File> nodes) throws IOException {
        Map<String, String> query = CloudServices.query(ex);
        int start = query.get("startToken") == null ? 0 : Integer.parseInt(query.get("startToken"));
        int end = Math.min(nodes.size(), start + services.pageSize());
        JsonArray data = new JsonArray();
        for (File f : nodes.subList(Math.min(start, end), end)) {
            data.add(node(f));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("count", nodes.size());
        answer.add("data", data);
        if (end < nodes.size()) {
            answer.addProperty("nextToken", Integer.toString(end));
        }
        services.json(ex, 200, answer);
    }
}
