// Stand-in for the app's backend server (the real one can't be had here): the API routes under
// /{org}/v2 (org, schemas, bundles, accounts, objects and their lists, connections, notifications,
// file downloads, upload slot refresh) plus the upload and file URLs it hands out.
package stubserver;

import com.google.gson.*;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.*;
import stubserver.StubServer.Req;
import stubserver.StubServer.Res;
import static stubserver.Store.str;

final class Api {
    final Store store;
    private final Routes routes;
    /** Objects participants may create themselves; the rest is study content set up by administrators. */
    static final Set<String> PARTICIPANT_DATA = Set.of("c_task_response", "c_step_response", "c_health_data");

    Api(Store store) {
        this.store = store;
        this.routes = new Routes(this);
    }

    Res handle(Req r) {
        List<String> s = r.seg;
        if (s.size() == 2 && s.get(0).equals("uploads") && r.method.equals("POST")) return upload(r, s.get(1));
        if (s.size() == 3 && s.get(0).equals("files") && store.blobs.containsKey(s.get(1))) return blob(store.blobs.get(s.get(1)));
        JsonObject org = store.org();
        if (s.size() < 2 || !s.get(0).equals(str(org, "code")) || !s.get(1).equals("v2")) throw new Fault(404, "kNotFound", "No such org or API version: " + r.rawPath);
        if (!str(org, "clientKey").equals(r.header("lorvirix-client-key"))) throw new Fault(400, "kInvalidClientKey", "Missing or unknown Lorvirix-Client-Key header.");
        r.acct = session(r);
        List<String> p = new ArrayList<>(s.subList(2, s.size()));
        if (p.isEmpty() && r.method.equals("GET")) return Res.json(200, store.render(org, view(r)));
        if (p.isEmpty()) throw notFound(r);
        String fileKey = "/" + String.join("/", p.subList(0, p.size() - 1));
        JsonObject fv = store.files.get(fileKey);
        if (fv != null) return file(r, p, fv);
        // A file property's own path (as the app downloads it) serves its content facet.
        JsonObject own = store.files.get("/" + String.join("/", p));
        if (own != null && r.method.equals("GET")) { p.add("content"); return file(r, p, own); }
        switch (p.get(0)) {
            case "schemas": return Res.json(200, list(store.schemas));
            case "bundles": return bundle(r, p);
            case "account": p.set(0, "accounts"); return accounts(r, p);
            case "accounts": return accounts(r, p);
            case "routes": return routes.handle(r, p.size() == 2 ? p.get(1) : "");
            case "connections": return connections(r, p);
            case "notifications": return notifications(r, p);
            default: return objects(r, p);
        }
    }

    // ---- helpers ----
    static Fault notFound(Req r) { return new Fault(404, "kNotFound", "Resource not found: " + r.method + " " + r.rawPath); }

    static JsonObject list(JsonArray data) {
        JsonObject o = new JsonObject();
        o.addProperty("object", "list");
        o.add("data", data);
        o.addProperty("hasMore", false);
        return o;
    }

    static JsonObject result(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("object", "result");
        o.add("data", data);
        return o;
    }

    private String session(Req r) {
        for (String c : Optional.ofNullable(r.header("cookie")).orElse("").split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("md.sid") && store.sessions.containsKey(kv[1])) return store.sessions.get(r.sid = kv[1]);
        }
        String auth = r.header("authorization");
        return auth != null && auth.startsWith("Bearer ") ? store.healthTokens.get(auth.substring(7)) : null;
    }

    Store.View view(Req r) {
        Set<String> expand = new HashSet<>(r.qs("expand"));
        expand.addAll(r.qs("include"));
        Map<String, JsonObject> opts = new HashMap<>();
        for (String k : r.query.keySet()) {
            int d = k.lastIndexOf('.');
            if (d < 0 || !List.of("where", "sort", "limit", "skip", "pipeline").contains(k.substring(d + 1))) continue;
            String owner = k.substring(0, d);
            opts.computeIfAbsent(owner.substring(owner.lastIndexOf('.') + 1), x -> new JsonObject()).add(k.substring(d + 1), r.qJson(k));
        }
        return new Store.View(expand, opts, r.query.containsKey("paths") ? new HashSet<>(r.qs("paths")) : null, r.locale(), r.acct);
    }

    static JsonObject opts(Req r) {
        JsonObject o = new JsonObject();
        for (String k : List.of("where", "sort", "limit", "skip", "pipeline")) if (r.q(k) != null) o.add(k, r.qJson(k));
        return o;
    }

    JsonObject account(String email) {
        for (JsonObject a : store.data.get("accounts").values()) if (email != null && email.equalsIgnoreCase(str(a, "email"))) return a;
        return null;
    }

    private JsonObject findOrThrow(String plural, String id, String acct) {
        JsonObject o = store.get(plural, id);
        if (o == null || !store.canRead(acct, o)) throw new Fault(404, "kNotFound", "No " + plural + " object with id " + id);
        return o;
    }

    private void mustWrite(String acct, JsonObject o) {
        if (!store.canWrite(acct, o)) throw new Fault(403, "kAccessDenied", "Access to " + str(o, "object") + " " + str(o, "_id") + " denied.");
    }

    private static Res blob(Store.Blob b) { return new Res(200, b.mime, b.bytes); }

    // ---- org content ----
    private Res bundle(Req r, List<String> p) {
        JsonObject bundles = store.seed.getAsJsonObject("bundles");
        if (p.size() != 3 || !p.get(2).equals(str(store.org(), "bundleVersion"))) throw notFound(r);
        String l = p.get(1).replace('-', '_'), key = bundles.has(l) ? l : bundles.has(l.split("_")[0]) ? l.split("_")[0] : str(store.org(), "locale");
        JsonObject o = new JsonObject();
        o.addProperty("object", "bundle");
        o.addProperty("locale", key);
        o.addProperty("version", p.get(2));
        o.add("data", bundles.get(key));
        return Res.json(200, o);
    }

    // ---- accounts ----
    private Res accounts(Req r, List<String> p) {
        String a = p.size() > 1 ? p.get(1) : "", m = r.method;
        if (p.size() == 2 && m.equals("POST")) switch (a) {
            case "login": return login(r);
            case "register": return register(r);
            case "request-password-reset": {
                JsonObject acct = account(str(r.obj(), "email"));
                if (acct != null) {
                    String t = store.random.token();
                    store.resetTokens.put(t, str(acct, "_id"));
                    System.out.println("password reset token for " + str(acct, "email") + ": " + t);
                }
                return Res.json(200, result(new JsonPrimitive(true)));
            }
            case "reset-password": {
                JsonObject b = r.obj();
                String id = store.resetTokens.get(str(b, "token"));
                if (id == null) throw new Fault(400, "kInvalidArgument", "Invalid or expired password reset token.").path("token");
                setPassword(store.get("accounts", id), str(b, "password"));
                store.resetTokens.remove(str(b, "token"));
                return Res.json(200, result(new JsonPrimitive(true)));
            }
            default: {
                String id = store.activationTokens.remove(a);
                if (id == null) throw new Fault(404, "kNotFound", "Unknown activation token.");
                store.get("accounts", id).addProperty("state", "verified");
                return Res.json(200, result(new JsonPrimitive(true)));
            }
        }
        if (p.size() == 2 && m.equals("GET") && a.equals("status")) {
            JsonObject d = new JsonObject();
            d.addProperty("loggedin", r.acct != null);
            return Res.json(200, result(d));
        }
        if (a.equals("me")) {
            JsonObject me = store.get("accounts", r.acct());
            if (p.size() == 2 && m.equals("GET")) return Res.json(200, store.render(me, view(r)));
            String op = p.size() == 3 && m.equals("POST") ? p.get(2) : "";
            if (op.equals("logout")) {
                store.sessions.remove(r.sid);
                return Res.json(200, result(new JsonPrimitive(true))).header("Set-Cookie", "md.sid=; Path=/; Max-Age=0");
            }
            if (op.equals("update-password")) {
                JsonObject b = r.obj();
                if (!Objects.equals(str(b, "current"), str(me, "password"))) throw new Fault(403, "kInvalidCredentials", "The current password is wrong.");
                setPassword(me, str(b, "password"));
                return Res.json(200, result(new JsonPrimitive(true)));
            }
            if (op.equals("resend-verification")) {
                String t = store.random.token();
                store.activationTokens.put(t, r.acct);
                System.out.println("activation token for " + str(me, "email") + ": " + t);
                return Res.json(200, result(new JsonPrimitive(true)));
            }
            throw notFound(r);
        }
        return objects(r, p);
    }

    private void setPassword(JsonObject acct, String pw) {
        JsonObject s = Routes.strength(pw, str(acct, "email"));
        if (!s.get("isValid").getAsBoolean())
            throw Fault.validation(List.of(new Fault(400, "kInvalidArgument", str(s.getAsJsonObject("feedback"), "warning")).path("password")));
        acct.addProperty("password", pw);
    }

    private Res login(Req r) {
        JsonObject b = r.obj(), acct = account(str(b, "email"));
        if (acct == null || !Objects.equals(str(acct, "password"), str(b, "password")))
            throw new Fault(403, "kInvalidCredentials", "Invalid email/password combination.");
        return loggedIn(r, acct, 200);
    }

    private Res loggedIn(Req r, JsonObject acct, int status) {
        String sid = store.random.token(), id = str(acct, "_id");
        store.sessions.put(sid, id);
        r.acct = id;
        if (!acct.has("keySecret")) {
            acct.addProperty("keySecret", store.random.token());
            acct.addProperty("keyFingerprint", store.random.token());
        }
        JsonObject out = store.render(acct, view(r)), key = new JsonObject();
        key.addProperty("secret", str(acct, "keySecret"));
        key.addProperty("fingerprint", str(acct, "keyFingerprint"));
        out.add("key", key);
        return Res.json(status, out).header("Set-Cookie", "md.sid=" + sid + "; Path=/; HttpOnly").header("Lorvirix-Csrf-Token", store.random.token());
    }

    private Res register(Req r) {
        JsonObject acct = newAccount(r.obj());
        return loggedIn(r, acct, 200);
    }

    /** Creates an account from a registration body (name, email, password, mobile, gender, dob, image, c_*). */
    JsonObject newAccount(JsonObject b) {
        List<Fault> errs = new ArrayList<>();
        String email = str(b, "email"), pw = str(b, "password");
        JsonObject name = b.get("name") != null && b.get("name").isJsonObject() ? b.getAsJsonObject("name") : new JsonObject();
        for (String n : List.of("first", "last"))
            if (str(name, n) == null || str(name, n).isBlank()) errs.add(new Fault(400, "kRequired", "A " + n + " name is required.").path("name." + n));
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errs.add(new Fault(400, "kInvalidArgument", "A valid email address is required.").path("email"));
        JsonObject s = Routes.strength(pw == null ? "" : pw, email);
        if (!s.get("isValid").getAsBoolean()) errs.add(new Fault(400, "kInvalidArgument", str(s.getAsJsonObject("feedback"), "warning")).path("password"));
        if (!errs.isEmpty()) throw Fault.validation(errs);
        if (account(email) != null) throw new Fault(400, "kDuplicateKey", "An account with this email already exists.").path("email");
        JsonObject body = b.deepCopy(), forced = new JsonObject();
        body.addProperty("email", email.toLowerCase());
        for (String k : List.of("password", "location", "token", "role", "roles", "state", "locked")) body.remove(k);
        forced.addProperty("state", "unverified");
        JsonObject acct = store.create(store.schema("account"), body, null, forced);
        acct.addProperty("password", pw);
        acct.addProperty("creator", str(acct, "_id"));
        acct.addProperty("owner", str(acct, "_id"));
        String t = store.random.token();
        store.activationTokens.put(t, str(acct, "_id"));
        System.out.println("activation token for " + email + ": " + t);
        return acct;
    }

    // ---- generic objects ----
    private Res objects(Req r, List<String> p) {
        JsonObject schema = store.schemaByPlural(p.get(0));
        if (schema == null) throw new Fault(404, "kInvalidObject", "Unknown object " + p.get(0));
        String acct = r.acct(), plural = p.get(0);
        if (p.size() == 1) {
            if (r.method.equals("GET")) return Res.json(200, store.list(store.all(plural, o -> store.canRead(acct, o)), opts(r), view(r)));
            if (r.method.equals("POST") && (PARTICIPANT_DATA.contains(str(schema, "name")) || store.isAdmin(acct)))
                return Res.json(200, store.render(store.create(schema, r.obj(), acct, null), view(r)));
            if (r.method.equals("POST")) throw new Fault(403, "kAccessDenied", "Only administrators create " + plural + ".");
            throw notFound(r);
        }
        JsonObject o = findOrThrow(plural, p.get(1), acct);
        if (p.size() == 2) switch (r.method) {
            case "GET": return Res.json(200, store.render(o, view(r)));
            case "PUT": mustWrite(acct, o); store.update(o, r.obj(), acct); return Res.json(200, store.render(o, view(r)));
            case "DELETE": mustWrite(acct, o); store.data.get(plural).remove(p.get(1)); return Res.json(200, result(new JsonPrimitive(true)));
            default: throw notFound(r);
        }
        if (p.get(2).equals("connections") && p.size() == 3) return contextConnections(r, o);
        JsonObject def = Store.prop(Store.props(schema, str(o, "type")), p.get(2));
        if (def != null && def.has("linkedProperty") && p.size() == 3) {
            if (r.method.equals("GET")) return Res.json(200, store.list(store.children(def, o, acct), opts(r), view(r)));
            if (r.method.equals("POST")) {
                if (!PARTICIPANT_DATA.contains(str(def, "sourceObject"))) mustWrite(acct, o);
                return Res.json(200, createMany(r, def, o, acct));
            }
        }
        if (def != null && "File".equals(str(def, "type")) && p.size() == 3 && r.method.equals("GET") && o.has(p.get(2)))
            return Res.json(200, store.renderFile(o.getAsJsonObject(p.get(2))));
        throw notFound(r);
    }

    /** POST to a list property: one object or an array; bad items reject the batch, duplicate ones are reported after the rest are stored. */
    private JsonObject createMany(Req r, JsonObject def, JsonObject parent, String acct) {
        JsonElement body = r.json();
        JsonArray items = body.isJsonArray() ? body.getAsJsonArray() : new JsonArray();
        if (!body.isJsonArray()) items.add(body);
        JsonObject schema = store.schema(str(def, "sourceObject")), forced = new JsonObject();
        forced.addProperty(str(def, "linkedProperty"), str(parent, "_id"));
        List<JsonObject> created = new ArrayList<>();
        List<Fault> bad = new ArrayList<>(), dup = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            try {
                created.add(store.create(schema, items.get(i).getAsJsonObject(), acct, forced));
            } catch (Fault f) {
                (f.code.equals("kDuplicateKey") ? dup : bad).add(f.path(i + (f.path == null ? "" : "." + f.path)));
            }
        }
        if (!bad.isEmpty()) {
            for (JsonObject c : created) store.data.get(store.plural(str(c, "object"))).remove(str(c, "_id"));
            throw Fault.validation(bad);
        }
        if (!dup.isEmpty()) {
            Fault f = new Fault(400, "kDuplicateKey", dup.size() + " of " + items.size() + " items already exist.");
            for (Fault d : dup) f.subfaults.add(d.toJson());
            throw f;
        }
        JsonArray out = new JsonArray();
        for (JsonObject c : created) out.add(store.render(c, view(r)));
        return list(out);
    }

    // ---- files ----
    private Res file(Req r, List<String> p, JsonObject fv) {
        String last = p.get(p.size() - 1);
        JsonObject owner = store.get(p.get(0), p.size() > 1 ? p.get(1) : "");
        boolean participants = owner != null && owner.has("c_public_user") && !owner.has("c_account"); // a public participant's own response
        if (last.equals("refresh") && r.method.equals("PUT")) {
            if (!participants) mustWrite(r.acct(), findOrThrow(p.get(0), p.get(1), r.acct()));
            JsonArray out = new JsonArray();
            for (JsonElement n : r.json().getAsJsonArray()) {
                JsonObject slot = fv.getAsJsonObject("pending").getAsJsonObject(n.getAsString());
                if (slot == null) throw new Fault(400, "kInvalidArgument", "No pending upload named " + n.getAsString()).path(n.getAsString());
                store.uploads.remove(str(slot, "token"));
                slot.addProperty("token", store.random.token());
                store.uploads.put(str(slot, "token"), new String[]{str(fv, "path"), n.getAsString()});
                out.add(store.uploadSlot(fv, n.getAsString()));
            }
            return Res.json(200, list(out));
        }
        if (!participants) findOrThrow(p.get(0), p.get(1), r.acct);
        JsonObject facet = fv.getAsJsonObject("facets").getAsJsonObject(last);
        if (facet == null || !r.method.equals("GET")) throw notFound(r);
        return blob(store.blobs.get(str(facet, "blob")));
    }

    private Res upload(Req r, String token) {
        String[] slot = store.uploads.get(token);
        if (slot == null) throw new Fault(403, "kAccessDenied", "Unknown or expired upload slot.");
        JsonObject fv = store.files.get(slot[0]), pending = fv.getAsJsonObject("pending").getAsJsonObject(slot[1]);
        Map<String, String[]> parts = new HashMap<>();
        Map<String, byte[]> content = new HashMap<>();
        String ct = Optional.ofNullable(r.header("content-type")).orElse("");
        if (!ct.startsWith("multipart/form-data") || !ct.contains("boundary=")) throw new Fault(400, "kInvalidArgument", "Expected multipart/form-data.");
        multipart(r.body, ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""), parts, content);
        if (!content.containsKey("content-type")) throw new Fault(400, "kInvalidArgument", "Missing content-type field.").path("content-type");
        if (!content.containsKey("file") || parts.get("file")[1] == null) throw new Fault(400, "kInvalidArgument", "Missing file part.").path("file");
        byte[] bytes = content.get("file");
        if (bytes.length > 10 << 20) throw new Fault(400, "kInvalidArgument", "File too large.").path("file");
        store.storeFacet(fv, slot[1], new Store.Blob(bytes, new String(content.get("content-type"), StandardCharsets.UTF_8), str(pending, "filename")));
        String[] seg = slot[0].split("/");
        JsonObject owner = store.get(seg[1], seg[2]);
        if (owner != null) owner.addProperty("updated", Store.now());
        return Res.json(200, result(new JsonPrimitive(true)));
    }

    /** Splits a multipart body: name -> {headers, filename} and name -> bytes. */
    private static void multipart(byte[] b, String boundary, Map<String, String[]> parts, Map<String, byte[]> content) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), sep = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= b.length || b[start] == '-' && b[start + 1] == '-') return;
            start += 2;
            int next = indexOf(b, delim, start), hdrEnd = indexOf(b, sep, start);
            if (next < 0 || hdrEnd < 0) return;
            String hdr = new String(b, start, hdrEnd - start, StandardCharsets.UTF_8);
            String name = attr(hdr, "name"), filename = attr(hdr, "filename");
            if (name != null) {
                parts.put(name, new String[]{hdr, filename});
                content.put(name, Arrays.copyOfRange(b, hdrEnd + 4, next - 2));
            }
            pos = next;
        }
    }

    private static String attr(String hdr, String k) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[;\\s]" + k + "=\"([^\"]*)\"").matcher(hdr);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] b, byte[] x, int from) {
        outer:
        for (int i = from; i <= b.length - x.length; i++) {
            for (int j = 0; j < x.length; j++) if (b[i + j] != x[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- connections and notifications ----
    private boolean isParty(String acct, JsonObject c) {
        return acct.equals(str(c, "creator")) || acct.equals(str(c.getAsJsonObject("target"), "account"));
    }

    private Res contextConnections(Req r, JsonObject ctx) {
        String acct = r.acct();
        if (r.method.equals("GET"))
            return Res.json(200, store.list(store.all("connections", c -> str(ctx, "_id").equals(str(c.getAsJsonObject("context"), "_id")) && store.canRead(acct, c)), opts(r), view(r)));
        if (!r.method.equals("POST")) throw notFound(r);
        mustWrite(acct, ctx);
        JsonArray out = new JsonArray(), targets = r.obj().getAsJsonArray("targets");
        if (targets == null || targets.size() == 0) throw Fault.validation(List.of(new Fault(400, "kRequired", "At least one target is required.").path("targets")));
        for (JsonElement t : targets) {
            JsonObject target = t.getAsJsonObject().deepCopy(), body = new JsonObject();
            JsonObject who = target.has("_id") ? store.get("accounts", str(target, "_id")) : account(str(target, "email"));
            if (who == null && !target.has("email")) throw new Fault(404, "kNotFound", "No account to connect: " + t).path("targets");
            if (who != null) target.addProperty("account", str(who, "_id"));
            body.add("context", store.ref(str(ctx, "object"), str(ctx, "_id")));
            body.add("target", target);
            body.addProperty("state", 0);
            body.addProperty("token", store.random.token());
            body.addProperty("expiresAt", Store.OUT.format(Instant.now().plusSeconds(7 * 86400)));
            out.add(store.render(store.create(store.schema("connection"), body, acct, null), view(r)));
        }
        return Res.json(200, list(out));
    }

    private Res connections(Req r, List<String> p) {
        String acct = r.acct();
        if (p.size() == 1 && r.method.equals("GET")) return Res.json(200, store.list(store.all("connections", c -> store.canRead(acct, c)), opts(r), view(r)));
        if (p.size() != 2) throw notFound(r);
        JsonObject c = store.get("connections", p.get(1));
        if (c == null) for (JsonObject x : store.data.get("connections").values()) if (p.get(1).equals(str(x, "token"))) c = x;
        if (c == null) throw new Fault(404, "kNotFound", "No such connection.");
        switch (r.method) {
            case "GET": return Res.json(200, store.render(c, view(r)));
            case "POST": {
                String forAccount = str(c.getAsJsonObject("target"), "account");
                if (forAccount != null && !forAccount.equals(acct)) throw new Fault(403, "kAccessDenied", "This connection is for another account.");
                c.getAsJsonObject("target").addProperty("account", acct);
                c.addProperty("state", 1);
                c.addProperty("updated", Store.now());
                return Res.json(200, store.render(c, view(r)));
            }
            case "DELETE":
                if (!isParty(acct, c)) throw new Fault(403, "kAccessDenied", "Not a party of this connection.");
                store.data.get("connections").remove(str(c, "_id"));
                return Res.json(200, result(new JsonPrimitive(true)));
            default: throw notFound(r);
        }
    }

    private Res notifications(Req r, List<String> p) {
        String acct = r.acct();
        if (p.size() == 1 && r.method.equals("GET")) return Res.json(200, store.list(store.all("notifications", n -> store.canRead(acct, n)), opts(r), view(r)));
        if (!r.method.equals("DELETE") || p.size() > 3) throw notFound(r);
        // The client sends the type as reason=?{"type":["<type id>"]}.
        String reason = r.q("reason"), type = reason == null ? null : Store.parse(reason.substring(1)).getAsJsonObject().getAsJsonArray("type").get(0).getAsString();
        List<JsonObject> gone = store.all("notifications", n -> store.canRead(acct, n) && (p.size() == 2
                ? p.get(1).equals(str(n, "_id")) || Objects.toString(str(n.getAsJsonObject("context"), "path"), "").startsWith("/" + p.get(1) + "/")
                : p.get(2).equals(str(n.getAsJsonObject("context"), "_id")) && (type == null || type.equals(str(n, "type")))));
        for (JsonObject n : gone) store.data.get("notifications").remove(str(n, "_id"));
        return Res.json(200, result(new JsonPrimitive(gone.size())));
    }
}
