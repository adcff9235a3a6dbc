// Stand-in for the app's backend server (the real one can't be had here): its in-memory data store.
// Objects are kept as JSON, checked against the schemas from the seed file, rendered with references,
// lists, localized strings and files, and queried with where / sort / pipeline.
package stubserver;

import com.google.gson.*;
import java.nio.file.*;
import java.security.MessageDigest;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Predicate;

final class Store {
    static final DateTimeFormatter OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'+0000'").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter[] IN = {DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS]Z"),
            DateTimeFormatter.ISO_OFFSET_DATE_TIME, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z")};

    static final class Blob {
        final byte[] bytes; final String mime, filename;
        Blob(byte[] bytes, String mime, String filename) { this.bytes = bytes; this.mime = mime; this.filename = filename; }
    }

    final JsonObject seed;
    final JsonArray schemas;
    final Map<String, Map<String, JsonObject>> data = new LinkedHashMap<>(); // plural -> id -> object
    final Map<String, Blob> blobs = new HashMap<>();
    final Map<String, JsonObject> files = new HashMap<>();     // file property path -> stored file value
    final Map<String, String[]> uploads = new HashMap<>();     // upload token -> {file path, facet name}
    final Map<String, String> sessions = new HashMap<>(), healthTokens = new HashMap<>(),
            resetTokens = new HashMap<>(), activationTokens = new HashMap<>();
    final SecureRandomIds random = new SecureRandomIds();
    String baseUrl = "";
    private long counter;
    private boolean seeding;

    Store(Path seedFile) throws Exception {
        seed = Store.parse(Files.readString(seedFile)).getAsJsonObject();
        schemas = seed.getAsJsonArray("schemas");
        for (JsonElement s : schemas) data.put(str(s.getAsJsonObject(), "pluralName"), new LinkedHashMap<>());
        seeding = true;
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("objects").entrySet())
            for (JsonElement o : e.getValue().getAsJsonArray()) {
                JsonObject src = o.getAsJsonObject(), obj = create(schemaByPlural(e.getKey()), src, str(src, "creator"), null);
                for (String hidden : List.of("password", "c_access_code", "c_invite_token", "clientKey", "adminRole"))
                    if (src.has(hidden)) obj.add(hidden, src.get(hidden));
            }
        seeding = false;
        org().addProperty("schemasETag", md5(schemas.toString().getBytes("UTF-8")));
    }

    // ---- basics ----
    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.isJsonObject() && e.getAsJsonObject().has("_id") ? str(e.getAsJsonObject(), "_id") : e.toString();
    }
    static JsonElement parse(String s) { return new JsonParser().parse(s); }
    static String now() { return OUT.format(Instant.now()); }
    String newId() { return String.format("%08x%016x", System.currentTimeMillis() / 1000, ++counter); }
    JsonObject org() { return data.get("orgs").values().iterator().next(); }

    static Long parseDate(String s) {
        for (DateTimeFormatter f : IN) try { return OffsetDateTime.parse(s, f).toInstant().toEpochMilli(); } catch (Exception ignored) { }
        try { return LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(); } catch (Exception e) { return null; }
    }

    static String md5(byte[] b) {
        try { StringBuilder sb = new StringBuilder(); for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02x", x)); return sb.toString(); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String mimeOf(String filename) {
        String f = filename.toLowerCase();
        return f.endsWith(".png") ? "image/png" : f.endsWith(".jpg") || f.endsWith(".jpeg") ? "image/jpeg" : f.endsWith(".pdf") ? "application/pdf"
                : f.endsWith(".html") ? "text/html" : f.endsWith(".txt") ? "text/plain" : "application/octet-stream";
    }

    // ---- schemas ----
    JsonObject schema(String name) {
        for (JsonElement s : schemas) if (name != null && name.equals(str(s.getAsJsonObject(), "name"))) return s.getAsJsonObject();
        return null;
    }
    JsonObject schemaByPlural(String plural) {
        for (JsonElement s : schemas) if (plural.equals(str(s.getAsJsonObject(), "pluralName"))) return s.getAsJsonObject();
        return null;
    }
    String plural(String name) { return str(schema(name), "pluralName"); }

    static List<JsonObject> props(JsonObject schema, String type) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement p : schema.getAsJsonArray("properties")) out.add(p.getAsJsonObject());
        if (type != null && schema.has("objectTypes"))
            for (JsonElement t : schema.getAsJsonArray("objectTypes"))
                if (type.equals(str(t.getAsJsonObject(), "name")))
                    for (JsonElement p : t.getAsJsonObject().getAsJsonArray("properties")) out.add(p.getAsJsonObject());
        return out;
    }
    static JsonObject prop(List<JsonObject> props, String name) {
        for (JsonObject p : props) if (name.equals(str(p, "name"))) return p;
        return null;
    }
    static boolean flag(JsonObject o, String k) { return o.has(k) && o.get(k).getAsBoolean(); }

    JsonObject get(String plural, String id) {
        Map<String, JsonObject> m = data.get(plural);
        return m == null || id == null ? null : m.get(id);
    }
    JsonObject getByName(String name, String id) { return get(plural(name), id); }

    // ---- access ----
    boolean isAdmin(String acct) {
        JsonObject a = get("accounts", acct);
        return a != null && a.has("roles") && a.get("roles").toString().contains("\"" + str(org(), "adminRole") + "\"");
    }
    /** SYSTEM reads everything: routes render with it after checking the participant themselves. */
    static final String SYSTEM = "*";

    boolean canRead(String acct, JsonObject o) {
        boolean mine = acct != null && (acct.equals(str(o, "c_account")) || acct.equals(str(o, "creator")));
        switch (SYSTEM.equals(acct) ? "" : str(o, "object")) {
            case "account": return acct != null && acct.equals(str(o, "_id"));
            case "notification": return acct != null && acct.equals(str(o, "account"));
            case "connection": return mine || acct != null && acct.equals(str(o.getAsJsonObject("target"), "account"));
            case "c_task_response": case "c_step_response": case "c_health_data": case "c_public_user": return mine;
            default: return true;
        }
    }
    boolean canWrite(String acct, JsonObject o) {
        if (acct == null) return false;
        switch (str(o, "object")) {
            case "account": return acct.equals(str(o, "_id"));
            case "org": return isAdmin(acct);
            default: return acct.equals(str(o, "creator")) || acct.equals(str(o, "c_account")) || isAdmin(acct);
        }
    }

    // ---- writing ----
    JsonObject create(JsonObject schema, JsonObject body, String acct, JsonObject forced) {
        String name = str(schema, "name"), plural = str(schema, "pluralName");
        String id = seeding && body.has("_id") ? str(body, "_id") : newId(), type = str(body, "type");
        JsonObject o = new JsonObject();
        o.addProperty("_id", id);
        o.addProperty("object", name);
        String stamp = seeding && body.has("created") ? OUT.format(Instant.ofEpochMilli(parseDate(str(body, "created")))) : now();
        o.addProperty("created", stamp);
        o.addProperty("updated", stamp);
        if (acct != null) { o.addProperty("creator", acct); o.addProperty("owner", acct); }
        List<Fault> errs = new ArrayList<>();
        if (schema.has("objectTypes")) {
            boolean known = false;
            for (JsonElement t : schema.getAsJsonArray("objectTypes")) known |= str(t.getAsJsonObject(), "name").equals(type);
            if (!known) errs.add(new Fault(400, "kInvalidArgument", "Unknown type '" + type + "' for " + name).path("type"));
            o.addProperty("type", type);
        }
        JsonObject changes = new JsonObject();
        apply(props(schema, type), changes, body, "/" + plural + "/" + id, acct, errs);
        for (Map.Entry<String, JsonElement> e : changes.entrySet()) if (!e.getValue().isJsonNull()) o.add(e.getKey(), e.getValue());
        if (forced != null) for (Map.Entry<String, JsonElement> e : forced.entrySet()) o.add(e.getKey(), e.getValue());
        for (JsonObject p : props(schema, type))
            if (flag(p, "required") && !o.has(str(p, "name")))
                errs.add(new Fault(400, "kRequired", "Required property " + str(p, "name")).path(str(p, "name")));
        if (!errs.isEmpty()) throw Fault.validation(errs);
        checkUnique(schema, o);
        data.get(plural).put(id, o);
        return o;
    }

    void update(JsonObject o, JsonObject body, String acct) {
        JsonObject schema = schema(str(o, "object"));
        List<Fault> errs = new ArrayList<>();
        JsonObject changes = new JsonObject();
        apply(props(schema, str(o, "type")), changes, body, "/" + str(schema, "pluralName") + "/" + str(o, "_id"), acct, errs);
        if (!errs.isEmpty()) throw Fault.validation(errs);
        JsonObject candidate = o.deepCopy();
        for (Map.Entry<String, JsonElement> e : changes.entrySet()) candidate.add(e.getKey(), e.getValue());
        checkUnique(schema, candidate);
        for (Map.Entry<String, JsonElement> e : changes.entrySet())
            if (e.getValue().isJsonNull()) o.remove(e.getKey()); else o.add(e.getKey(), e.getValue());
        o.addProperty("updated", now());
    }

    private void checkUnique(JsonObject schema, JsonObject o) {
        for (JsonObject p : props(schema, null)) {
            String n = str(p, "name"), v = str(o, n);
            if (!flag(p, "unique") || v == null) continue;
            for (JsonObject other : data.get(str(schema, "pluralName")).values())
                if (!str(other, "_id").equals(str(o, "_id")) && v.equalsIgnoreCase(str(other, n)))
                    throw new Fault(400, "kDuplicateKey", "Duplicate value for " + n).path(n);
        }
    }

    /** Coerces each known property of src into out (JsonNull for a removal); unknown and list properties are skipped. */
    private void apply(List<JsonObject> defs, JsonObject out, JsonObject src, String path, String acct, List<Fault> errs) {
        for (Map.Entry<String, JsonElement> e : src.entrySet()) {
            JsonObject def = prop(defs, e.getKey());
            if (def == null || def.has("linkedProperty")) continue;
            JsonElement v = e.getValue();
            // The client sends a single value as a one-item list too, e.g. {"locale":["es"]}.
            if (!flag(def, "array") && v.isJsonArray() && v.getAsJsonArray().size() == 1) v = v.getAsJsonArray().get(0);
            if (v.isJsonNull()) { out.add(e.getKey(), JsonNull.INSTANCE); continue; }
            JsonElement c = flag(def, "array") ? coerceArray(def, v, path + "/" + e.getKey(), acct, errs) : coerce(def, v, path + "/" + e.getKey(), acct, errs);
            if (c != null) out.add(e.getKey(), c);
        }
    }

    private JsonElement coerceArray(JsonObject def, JsonElement v, String path, String acct, List<Fault> errs) {
        JsonArray in = v.isJsonArray() ? v.getAsJsonArray() : new JsonArray(), out = new JsonArray();
        if (!v.isJsonArray()) in.add(v);
        for (int i = 0; i < in.size(); i++) {
            JsonElement e = in.get(i);
            if ("Document".equals(str(def, "type")) && e.isJsonObject() && !e.getAsJsonObject().has("_id")) {
                e = e.deepCopy();
                e.getAsJsonObject().addProperty("_id", newId());
            }
            String p = e.isJsonObject() && e.getAsJsonObject().has("_id") ? path + "/" + str(e.getAsJsonObject(), "_id") : path + "/" + i;
            JsonElement c = coerce(def, e, p, acct, errs);
            if (c != null) out.add(c);
        }
        return out;
    }

    private JsonElement coerce(JsonObject def, JsonElement v, String path, String acct, List<Fault> errs) {
        String type = str(def, "type"), name = str(def, "name");
        try {
            switch (type) {
                case "String":
                    if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() || flag(def, "localized") && v.isJsonObject()) return v;
                    break;
                case "Number":
                    if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) return v;
                    if (v.isJsonPrimitive()) return new JsonPrimitive(Double.parseDouble(v.getAsString().trim()));
                    break;
                case "Boolean":
                    if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean()) return v;
                    if (v.isJsonPrimitive() && v.getAsString().matches("true|false")) return new JsonPrimitive(Boolean.parseBoolean(v.getAsString()));
                    break;
                case "Date": {
                    Long t = v.isJsonPrimitive() ? parseDate(v.getAsString()) : null;
                    if (t != null) return new JsonPrimitive(flag(def, "dateOnly") ? OUT.format(Instant.ofEpochMilli(t)).substring(0, 10) : OUT.format(Instant.ofEpochMilli(t)));
                    break;
                }
                case "ObjectId":
                    if (v.isJsonPrimitive() && v.getAsString().matches("[0-9a-f]{24}")) return v;
                    break;
                case "Reference": {
                    String id = v.isJsonObject() ? str(v.getAsJsonObject(), "_id") : v.isJsonPrimitive() ? v.getAsString() : null;
                    if (id != null && (seeding || getByName(str(def, "sourceObject"), id) != null)) return new JsonPrimitive(id);
                    errs.add(new Fault(400, "kNotFound", "No " + str(def, "sourceObject") + " with id " + id).path(name));
                    return null;
                }
                case "Document":
                    if (v.isJsonObject()) {
                        JsonObject out = new JsonObject();
                        List<JsonObject> subs = new ArrayList<>();
                        for (JsonElement p : def.getAsJsonArray("properties")) subs.add(p.getAsJsonObject());
                        if (v.getAsJsonObject().has("_id")) out.add("_id", v.getAsJsonObject().get("_id"));
                        apply(subs, out, v.getAsJsonObject(), path, acct, errs);
                        for (String k : new ArrayList<>(out.keySet())) if (out.get(k).isJsonNull()) out.remove(k);
                        return out;
                    }
                    break;
                case "File":
                    if (v.isJsonObject()) return fileValue(v.getAsJsonObject(), path, acct);
                    break;
                default:
                    return v;
            }
        } catch (NumberFormatException ignored) { }
        errs.add(new Fault(400, "kInvalidArgument", "Expected " + type + " for " + name + ", got " + v).path(name));
        return null;
    }

    /** {"content": "x.jpg"} opens an upload slot per facet; in the seed, {"file": "name"} stores a file from the seed's "files". */
    private JsonObject fileValue(JsonObject v, String path, String acct) {
        JsonObject fv = new JsonObject(), facets = new JsonObject(), pending = new JsonObject();
        fv.addProperty("path", path);
        if (acct != null) fv.addProperty("creator", acct);
        fv.add("facets", facets);
        fv.add("pending", pending);
        for (Map.Entry<String, JsonElement> e : v.entrySet()) {
            String filename = e.getValue().getAsString();
            if (seeding && e.getKey().equals("file")) {
                JsonObject f = seed.getAsJsonObject("files").getAsJsonObject(filename);
                storeFacet(fv, "content", new Blob(Base64.getDecoder().decode(str(f, "base64")), mimeOf(filename), filename));
            } else {
                JsonObject slot = new JsonObject();
                slot.addProperty("filename", filename);
                slot.addProperty("mime", mimeOf(filename));
                slot.addProperty("token", random.token());
                pending.add(e.getKey(), slot);
                uploads.put(str(slot, "token"), new String[]{path, e.getKey()});
            }
        }
        files.put(path, fv);
        return fv;
    }

    void storeFacet(JsonObject fv, String name, Blob blob) {
        String blobId = newId();
        blobs.put(blobId, blob);
        JsonObject f = new JsonObject();
        f.addProperty("filename", blob.filename);
        f.addProperty("mime", blob.mime);
        f.addProperty("size", blob.bytes.length);
        f.addProperty("ETag", md5(blob.bytes));
        f.addProperty("blob", blobId);
        fv.getAsJsonObject("facets").add(name, f);
        JsonObject slot = fv.getAsJsonObject("pending").getAsJsonObject(name);
        if (slot != null) uploads.remove(str(slot, "token"));
        fv.getAsJsonObject("pending").remove(name);
    }

    JsonObject uploadSlot(JsonObject fv, String name) {
        JsonObject slot = fv.getAsJsonObject("pending").getAsJsonObject(name), u = new JsonObject(), ct = new JsonObject(), key = new JsonObject();
        u.addProperty("name", name);
        u.addProperty("uploadUrl", baseUrl + "/uploads/" + str(slot, "token"));
        u.addProperty("filename", str(slot, "filename"));
        u.addProperty("uploadKey", "file");
        u.addProperty("uploadMethod", "POST");
        u.addProperty("state", 0);
        u.addProperty("maxFileSize", 10 << 20);
        ct.addProperty("key", "content-type");
        ct.addProperty("value", str(slot, "mime"));
        key.addProperty("key", "key");
        key.addProperty("value", str(fv, "path") + "/" + name);
        JsonArray fields = new JsonArray();
        fields.add(ct);
        fields.add(key);
        u.add("fields", fields);
        u.addProperty("path", str(fv, "path") + "/");
        return u;
    }

    // ---- rendering ----
    static final class View {
        final Set<String> expand; final Map<String, JsonObject> opts; final Set<String> paths; final String locale, acct;
        View(Set<String> expand, Map<String, JsonObject> opts, Set<String> paths, String locale, String acct) {
            this.expand = expand; this.opts = opts; this.paths = paths; this.locale = locale; this.acct = acct;
        }
        static View of(String locale, String acct, String... expand) { return new View(new HashSet<>(List.of(expand)), new HashMap<>(), null, locale, acct); }
        boolean expands(String n) { for (String p : expand) if (p.equals(n) || p.startsWith(n + ".")) return true; return false; }
        View sub(String n) {
            Set<String> s = new HashSet<>();
            for (String p : expand) if (p.startsWith(n + ".")) s.add(p.substring(n.length() + 1));
            return new View(s, opts, null, locale, acct);
        }
        JsonObject opt(String n) { return opts.getOrDefault(n, new JsonObject()); }
    }

    JsonObject ref(String name, String id) {
        JsonObject r = new JsonObject();
        r.addProperty("_id", id);
        r.addProperty("object", name);
        r.addProperty("path", "/" + plural(name) + "/" + id);
        return r;
    }

    JsonObject render(JsonObject o, View v) {
        JsonObject schema = schema(str(o, "object")), out = new JsonObject();
        for (String k : List.of("_id", "object", "type", "created", "updated")) if (o.has(k)) out.add(k, o.get(k));
        for (String k : List.of("creator", "owner")) if (o.has(k)) out.add(k, account(str(o, k), k, v));
        out.addProperty("access", canWrite(v.acct, o) ? 6 : 4);
        for (JsonObject def : props(schema, str(o, "type"))) {
            String n = str(def, "name");
            if (v.paths != null && !v.paths.contains(n)) continue;
            if (def.has("linkedProperty")) {
                if (v.expands(n)) out.add(n, list(children(def, o, v.acct), v.opt(n), v.sub(n)));
            } else if (o.has(n)) out.add(n, renderValue(def, o.get(n), v));
        }
        return out;
    }

    private JsonElement renderValue(JsonObject def, JsonElement val, View v) {
        if (!flag(def, "array") || !val.isJsonArray()) return renderOne(def, val, v);
        JsonArray out = new JsonArray();
        for (JsonElement e : val.getAsJsonArray()) out.add(renderOne(def, e, v));
        return out;
    }

    private JsonElement renderOne(JsonObject def, JsonElement e, View v) {
        String n = str(def, "name");
        switch (str(def, "type")) {
            case "Reference": {
                JsonObject target = getByName(str(def, "sourceObject"), e.getAsString());
                return v.expands(n) && target != null && canRead(v.acct, target) ? render(target, v.sub(n)) : ref(str(def, "sourceObject"), e.getAsString());
            }
            case "Document": {
                JsonObject out = new JsonObject();
                if (e.getAsJsonObject().has("_id")) out.add("_id", e.getAsJsonObject().get("_id"));
                for (JsonElement s : def.getAsJsonArray("properties")) {
                    JsonObject sd = s.getAsJsonObject();
                    if (e.getAsJsonObject().has(str(sd, "name"))) out.add(str(sd, "name"), renderValue(sd, e.getAsJsonObject().get(str(sd, "name")), v.sub(n)));
                }
                return out;
            }
            case "File": return renderFile(e.getAsJsonObject());
            case "String": return e.isJsonObject() ? new JsonPrimitive(localized(e.getAsJsonObject(), v.locale)) : e;
            default:
                if (!e.isJsonObject() || str(e.getAsJsonObject(), "account") == null || !v.sub(n).expands("account")) return e;
                JsonObject out = e.getAsJsonObject().deepCopy(); // a connection's target, with expand=target.account
                out.add("account", account(str(out, "account"), "account", v.sub(n)));
                return out;
        }
    }

    /** An account reference, or the account itself where the request expands it. */
    private JsonObject account(String id, String n, View v) {
        JsonObject a = get("accounts", id);
        return v.expands(n) && a != null ? render(a, v.sub(n)) : ref("account", id);
    }

    String localized(JsonObject m, String locale) {
        String l = locale == null ? "" : locale.replace('-', '_');
        for (String k : new String[]{l, l.split("_")[0], str(org(), "locale"), str(org(), "locale").split("_")[0]}) if (m.has(k)) return str(m, k);
        return m.size() > 0 ? str(m, m.keySet().iterator().next()) : "";
    }

    JsonObject renderFile(JsonObject fv) {
        JsonObject out = new JsonObject();
        JsonArray facets = new JsonArray(), ups = new JsonArray();
        out.addProperty("path", str(fv, "path"));
        if (fv.has("creator")) out.addProperty("creator", str(fv, "creator"));
        for (Map.Entry<String, JsonElement> e : fv.getAsJsonObject("facets").entrySet()) {
            JsonObject f = e.getValue().getAsJsonObject(), r = new JsonObject();
            r.addProperty("name", e.getKey());
            r.addProperty("path", str(fv, "path") + "/" + e.getKey());
            for (String k : List.of("filename", "mime", "size", "ETag")) r.add(k, f.get(k));
            r.addProperty("url", baseUrl + "/files/" + str(f, "blob") + "/" + str(f, "filename"));
            r.addProperty("state", 2);
            r.addProperty("private", false);
            if (fv.has("creator")) r.addProperty("creator", str(fv, "creator"));
            facets.add(r);
            if (e.getKey().equals("content")) for (String k : r.keySet()) if (!k.equals("path")) out.add(k, r.get(k));
        }
        for (String name : fv.getAsJsonObject("pending").keySet()) ups.add(uploadSlot(fv, name));
        if (!out.has("state")) out.addProperty("state", 0);
        out.add("facets", facets);
        out.add("uploads", ups);
        return out;
    }

    // ---- querying ----
    List<JsonObject> children(JsonObject def, JsonObject parent, String acct) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : data.get(plural(str(def, "sourceObject"))).values())
            if (str(parent, "_id").equals(str(c, str(def, "linkedProperty"))) && canRead(acct, c)) out.add(c);
        return out;
    }

    List<JsonObject> all(String plural, Predicate<JsonObject> keep) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : data.get(plural).values()) if (keep.test(o)) out.add(o);
        return out;
    }

    /** opts may hold where, sort, limit, skip, pipeline. */
    JsonObject list(List<JsonObject> items, JsonObject opts, View v) {
        JsonObject out = new JsonObject();
        out.addProperty("object", "list");
        JsonArray data = new JsonArray();
        boolean more = false;
        if (opts.has("pipeline")) data = pipeline(items, opts.getAsJsonArray("pipeline"), v);
        else {
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject o : items) if (!opts.has("where") || matches(o, opts.getAsJsonObject("where"))) l.add(o);
            if (opts.has("sort")) sort(l, opts.getAsJsonObject("sort"));
            int skip = opts.has("skip") ? opts.get("skip").getAsInt() : 0, limit = opts.has("limit") ? opts.get("limit").getAsInt() : Integer.MAX_VALUE;
            for (int i = skip; i < l.size() && i - skip < limit; i++) data.add(render(l.get(i), v));
            more = l.size() - skip > limit;
        }
        out.add("data", data);
        out.addProperty("hasMore", more);
        return out;
    }

    static List<JsonElement> values(JsonElement o, String path) {
        List<JsonElement> out = new ArrayList<>();
        if (o == null || o.isJsonNull()) return out;
        if (o.isJsonArray()) { for (JsonElement e : o.getAsJsonArray()) out.addAll(values(e, path)); return out; }
        if (path.isEmpty()) { out.add(o); return out; }
        if (!o.isJsonObject()) return out;
        int dot = path.indexOf('.');
        return values(o.getAsJsonObject().get(dot < 0 ? path : path.substring(0, dot)), dot < 0 ? "" : path.substring(dot + 1));
    }

    static boolean matches(JsonObject o, JsonObject where) {
        for (Map.Entry<String, JsonElement> c : where.entrySet()) {
            String k = c.getKey();
            JsonElement cond = c.getValue();
            if (k.equals("$and") || k.equals("$or")) {
                boolean any = false, all = true;
                for (JsonElement w : cond.getAsJsonArray()) { boolean m = matches(o, w.getAsJsonObject()); any |= m; all &= m; }
                if (k.equals("$and") ? !all : !any) return false;
                continue;
            }
            List<JsonElement> vals = values(o, k);
            if (cond.isJsonObject() && cond.getAsJsonObject().keySet().stream().allMatch(x -> x.startsWith("$"))) {
                for (Map.Entry<String, JsonElement> op : cond.getAsJsonObject().entrySet()) if (!op(vals, op.getKey(), op.getValue())) return false;
            } else if (!op(vals, "$eq", cond)) return false;
        }
        return true;
    }

    private static boolean op(List<JsonElement> vals, String op, JsonElement arg) {
        switch (op) {
            case "$eq": // a localized string ({"en": .., "es": ..}) matches in any locale
                return arg.isJsonNull() ? vals.isEmpty() : vals.stream().anyMatch(v -> compare(v, arg) == 0
                        || v.isJsonObject() && arg.isJsonPrimitive() && v.getAsJsonObject().entrySet().stream().anyMatch(e -> compare(e.getValue(), arg) == 0));
            case "$in": for (JsonElement a : arg.getAsJsonArray()) if (op(vals, "$eq", a)) return true; return false;
            case "$all": for (JsonElement a : arg.getAsJsonArray()) if (!op(vals, "$eq", a)) return false; return true;
            case "$gt": return vals.stream().anyMatch(v -> compare(v, arg) > 0);
            case "$gte": return vals.stream().anyMatch(v -> compare(v, arg) >= 0);
            case "$lt": return vals.stream().anyMatch(v -> compare(v, arg) < 0);
            case "$lte": return vals.stream().anyMatch(v -> compare(v, arg) <= 0);
            case "$size": return vals.size() == arg.getAsInt();
            case "$regex": return vals.stream().anyMatch(v -> v.isJsonPrimitive() && java.util.regex.Pattern.compile(arg.getAsString()).matcher(v.getAsString()).find());
            case "$elemMatch": return vals.stream().anyMatch(v -> v.isJsonObject() && matches(v.getAsJsonObject(), arg.getAsJsonObject()));
            default: throw new Fault(400, "kInvalidArgument", "Unsupported operator " + op);
        }
    }

    static int compare(JsonElement a, JsonElement b) {
        if (a == null || a.isJsonNull()) return b == null || b.isJsonNull() ? 0 : -1;
        if (b == null || b.isJsonNull()) return 1;
        if (a.isJsonPrimitive() && b.isJsonPrimitive()) {
            JsonPrimitive x = a.getAsJsonPrimitive(), y = b.getAsJsonPrimitive();
            if (x.isNumber() && y.isNumber()) return Double.compare(x.getAsDouble(), y.getAsDouble());
            if (x.isBoolean() || y.isBoolean()) return x.getAsString().compareTo(y.getAsString());
            Long dx = parseDate(x.getAsString()), dy = dx == null ? null : parseDate(y.getAsString());
            if (dx != null && dy != null && x.getAsString().length() > 9) return Long.compare(dx, dy);
            return x.getAsString().compareTo(y.getAsString());
        }
        return a.equals(b) ? 0 : a.toString().compareTo(b.toString());
    }

    static void sort(List<JsonObject> l, JsonObject sort) {
        l.sort((a, b) -> {
            for (Map.Entry<String, JsonElement> s : sort.entrySet()) {
                List<JsonElement> x = values(a, s.getKey()), y = values(b, s.getKey());
                int c = compare(x.isEmpty() ? null : x.get(0), y.isEmpty() ? null : y.get(0));
                if (c != 0) return s.getValue().getAsInt() < 0 ? -c : c;
            }
            return 0;
        });
    }

    /** $match, $sort and $group ($first, $count), as the client sends them. */
    JsonArray pipeline(List<JsonObject> items, JsonArray stages, View v) {
        List<JsonObject> docs = new ArrayList<>(items);
        boolean raw = false;
        for (JsonElement st : stages) {
            Map.Entry<String, JsonElement> s = st.getAsJsonObject().entrySet().iterator().next();
            JsonElement a = s.getValue();
            switch (s.getKey()) {
                case "$match": docs.removeIf(d -> !matches(d, a.getAsJsonObject())); break;
                case "$sort": sort(docs, a.getAsJsonObject()); break;
                case "$group": docs = group(docs, a.getAsJsonObject()); raw = true; break;
                default: throw new Fault(400, "kInvalidArgument", "Unsupported pipeline stage " + s.getKey());
            }
        }
        JsonArray out = new JsonArray();
        for (JsonObject d : docs) out.add(raw ? d : render(d, v));
        return out;
    }

    private JsonObject keyOf(JsonObject doc, JsonElement spec) {
        JsonObject k = new JsonObject();
        if (spec.isJsonPrimitive()) {
            String f = spec.getAsString().replaceFirst("^\\$", "");
            JsonObject schema = schema(str(doc, "object"));
            JsonObject def = schema == null ? null : prop(props(schema, str(doc, "type")), f);
            List<JsonElement> vals = values(doc, f);
            JsonElement val = vals.isEmpty() ? JsonNull.INSTANCE : vals.get(0);
            k.add("_id", def != null && "Reference".equals(str(def, "type")) && !val.isJsonNull() ? ref(str(def, "sourceObject"), val.getAsString()) : val);
        } else if (spec.isJsonObject()) {
            JsonObject c = new JsonObject();
            for (Map.Entry<String, JsonElement> e : spec.getAsJsonObject().entrySet()) c.add(e.getKey(), keyOf(doc, e.getValue()).get("_id"));
            k.add("_id", c);
        } else k.add("_id", JsonNull.INSTANCE);
        return k;
    }

    private List<JsonObject> group(List<JsonObject> docs, JsonObject spec) {
        Map<String, List<JsonObject>> groups = new LinkedHashMap<>();
        Map<String, JsonObject> keys = new HashMap<>();
        for (JsonObject d : docs) {
            JsonObject k = keyOf(d, spec.get("_id"));
            groups.computeIfAbsent(k.toString(), x -> new ArrayList<>()).add(d);
            keys.put(k.toString(), k);
        }
        List<JsonObject> out = new ArrayList<>();
        for (Map.Entry<String, List<JsonObject>> g : groups.entrySet()) {
            JsonObject r = keys.get(g.getKey()).deepCopy();
            for (Map.Entry<String, JsonElement> acc : spec.entrySet()) {
                if (acc.getKey().equals("_id")) continue;
                Map.Entry<String, JsonElement> op = acc.getValue().getAsJsonObject().entrySet().iterator().next();
                JsonElement arg = op.getValue();
                String f = arg.isJsonPrimitive() && arg.getAsJsonPrimitive().isString() ? arg.getAsString().replaceFirst("^\\$", "") : null;
                JsonArray vals = new JsonArray();
                for (JsonObject d : g.getValue()) { List<JsonElement> v = f == null ? List.of(arg) : values(d, f); vals.add(v.isEmpty() ? JsonNull.INSTANCE : v.get(0)); }
                switch (op.getKey()) {
                    case "$first": r.add(acc.getKey(), vals.get(0)); break;
                    case "$count": {
                        int n = 0;
                        for (JsonElement x : vals) if (f == null || !x.isJsonNull() && !(x.isJsonPrimitive() && x.getAsJsonPrimitive().isBoolean() && !x.getAsBoolean())) n++;
                        r.addProperty(acc.getKey(), n);
                        break;
                    }
                    default: throw new Fault(400, "kInvalidArgument", "Unsupported accumulator " + op.getKey());
                }
            }
            out.add(r);
        }
        return out;
    }

    /** Random tokens for sessions, uploads, PINs. */
    static final class SecureRandomIds {
        private final java.security.SecureRandom r = new java.security.SecureRandom();
        String token() { byte[] b = new byte[18]; r.nextBytes(b); return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }
        String pin() { return String.format("%06d", r.nextInt(1_000_000)); }
    }
}
