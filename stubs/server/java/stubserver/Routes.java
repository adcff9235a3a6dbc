// Stand-in for the app's backend server (the real one can't be had here): the study routes under
// /{org}/v2/routes/* that the research SDK calls (enrolment, groups and their tasks, task responses,
// sign-up, signed consent documents, password strength, the health-data upload token).
package stubserver;

import com.google.gson.*;
import java.util.*;
import stubserver.StubServer.Req;
import stubserver.StubServer.Res;
import static stubserver.Store.str;

final class Routes {
    private final Api api;
    private final Store store;

    Routes(Api api) {
        this.api = api;
        this.store = api.store;
    }

    Res handle(Req r, String route) {
        String m = r.method;
        switch (route + " " + m) {
            case "research_auth POST": return researchAuth(r);
            case "research_register POST": return researchRegister(r);
            case "study_subject_information GET": return subjectInformation(r);
            case "resend_pin POST": return resendPin(r);
            case "leave_study POST": return leaveStudy(r);
            case "get_public_group GET": return publicGroup(r);
            case "get_group_tasks GET": return groupTasks(r);
            case "get_signed_docs GET": return signedDocs(r);
            case "password_strength POST": return Res.json(200, Api.result(strength(Optional.ofNullable(str(r.obj(), "password")).orElse(""), null)));
            case "healthDataUploadToken GET": {
                String t = store.random.token();
                store.healthTokens.put(t, r.acct());
                return Res.json(200, Api.result(new JsonPrimitive(t)));
            }
            case "create_task_response POST": return createTaskResponse(r);
            case "update_public_response PUT": return updatePublicResponse(r);
            case "task_response GET": return taskResponses(r);
            default: throw Api.notFound(r);
        }
    }

    // ---- lookups ----
    private static Fault fault(int status, String code, String errCode, String message) { return new Fault(status, code, message).errCode(errCode); }

    private JsonObject study(String id) {
        JsonObject s = store.get("c_studies", id);
        if (s == null) throw fault(404, "kNotFound", "axon.notFound.study", "No study with id " + id + ".");
        return s;
    }

    private JsonObject publicUser(String id, JsonObject study) {
        JsonObject p = store.get("c_public_users", id);
        if (p == null || study != null && !str(study, "_id").equals(str(p, "c_study")))
            throw fault(404, "kNotFound", "axon.notFound.publicUser", "No participant " + id + " in this study.");
        return p;
    }

    private JsonObject publicUserOf(String acct, String studyId) {
        for (JsonObject p : store.data.get("c_public_users").values())
            if (acct.equals(str(p, "c_account")) && studyId.equals(str(p, "c_study"))) return p;
        return null;
    }

    private JsonObject find(String plural, java.util.function.Predicate<JsonObject> test) {
        for (JsonObject o : store.data.get(plural).values()) if (test.test(o)) return o;
        return null;
    }

    private JsonObject enroll(JsonObject study, String acct) {
        JsonObject body = new JsonObject();
        body.addProperty("c_study", str(study, "_id"));
        if (study.has("c_public_group")) body.addProperty("c_group", str(study, "c_public_group"));
        if (acct != null) body.addProperty("c_account", acct);
        return store.create(store.schema("c_public_user"), body, acct, null);
    }

    private Store.View system(Req r, String... expand) {
        Store.View v = api.view(r);
        Set<String> e = new HashSet<>(v.expand);
        e.addAll(List.of(expand));
        return new Store.View(e, v.opts, v.paths, v.locale, Store.SYSTEM);
    }

    private JsonObject refOrNull(String name, String id) { return id == null ? null : store.ref(name, id); }

    // ---- enrolment ----
    private Res researchAuth(Req r) {
        JsonObject b = r.obj();
        String acct = r.acct();
        if (!acct.equals(str(b, "account"))) throw fault(403, "kAccessDenied", "axon.accessDenied.account", "The account is not the one logged in.");
        JsonObject study = study(str(b, "c_study")), pu = publicUserOf(acct, str(study, "_id"));
        if (pu == null && b.has("c_public_user")) {
            JsonObject candidate = publicUser(str(b, "c_public_user"), study);
            if (str(candidate, "c_account") == null) {
                candidate.addProperty("c_account", acct);
                pu = candidate;
            }
        }
        if (pu == null && Store.flag(study, "c_requires_invite"))
            throw fault(400, "kInvalidArgument", "axon.invalidArgument.notEnrolled", "This study requires an invitation.");
        if (pu == null) pu = enroll(study, acct);
        JsonObject d = new JsonObject();
        d.add("c_group", refOrNull("c_group", str(pu, "c_group")));
        d.add("c_public_user", store.ref("c_public_user", str(pu, "_id")));
        return Res.json(200, Api.result(d));
    }

    private Res subjectInformation(Req r) {
        JsonObject study = study(r.q("c_study")), pu;
        String email = r.q("c_email"), code = r.q("c_access_code"), token = r.q("c_invite_token");
        if (email != null && code != null) {
            pu = find("c_public_users", p -> str(study, "_id").equals(str(p, "c_study")) && email.equalsIgnoreCase(str(p, "c_email")) && code.equals(str(p, "c_access_code")));
            if (pu == null) throw fault(403, "kInvalidCredentials", "axon.invalidCredentials.accessCode", "The email or access code is wrong.");
        } else if (token != null) {
            pu = find("c_public_users", p -> str(study, "_id").equals(str(p, "c_study")) && token.equals(str(p, "c_invite_token")));
            if (pu == null) throw fault(404, "kNotFound", "axon.notFound.invitation", "This invitation is not valid.");
        } else if (r.q("c_public_user") != null) pu = publicUser(r.q("c_public_user"), study);
        else pu = Store.flag(study, "c_requires_invite") ? null : enroll(study, null);
        JsonObject d = new JsonObject();
        d.add("c_study", store.render(study, system(r)));
        if (pu != null) d.add("c_public_user", store.render(pu, system(r)));
        return Res.json(200, Api.result(d));
    }

    private Res resendPin(Req r) {
        String email = str(r.obj(), "c_email");
        List<JsonObject> pus = store.all("c_public_users", p -> email != null && email.equalsIgnoreCase(str(p, "c_email")));
        if (pus.isEmpty()) throw fault(404, "kNotFound", "axon.notFound.email", "No invitation for this email.");
        for (JsonObject p : pus) {
            p.addProperty("c_access_code", store.random.pin());
            System.out.println("access code for " + email + " in study " + str(p, "c_study") + ": " + str(p, "c_access_code"));
        }
        return Res.json(200, Api.result(new JsonPrimitive(true)));
    }

    private Res leaveStudy(Req r) {
        JsonObject b = r.obj(), study = study(str(b, "c_study"));
        JsonObject pu = b.has("account") ? (r.acct().equals(str(b, "account")) ? publicUserOf(r.acct, str(study, "_id")) : null)
                : publicUser(str(b, "c_public_user"), study);
        if (pu == null) throw fault(404, "kNotFound", "axon.notFound.publicUser", "Not a participant of this study.");
        pu.remove("c_group");
        pu.addProperty("updated", Store.now());
        return Res.json(200, Api.result(new JsonPrimitive(true)));
    }

    private Res publicGroup(Req r) {
        JsonObject study = study(r.q("c_study"));
        String gid;
        if (r.q("c_public_user") != null) gid = str(publicUser(r.q("c_public_user"), study), "c_group");
        // The app reads an invitation-only study (its set-up) before the invitation is checked.
        else gid = str(study, "c_public_group");
        JsonObject group = store.get("c_groups", gid);
        if (group == null) throw fault(404, "kNotFound", "axon.notFound.group", "The participant is not in a group of this study.");
        Store.View v = system(r, "c_study", "c_group_tasks.c_task.c_steps", "c_group_tasks.c_task.c_branches");
        sortBy(v, "c_group_tasks", "c_steps", "c_branches");
        return Res.json(200, store.render(group, v));
    }

    private Res groupTasks(Req r) {
        JsonObject study = study(r.q("c_study")), pu = publicUserOf(r.acct(), str(study, "_id"));
        String gid = pu == null ? null : str(pu, "c_group");
        Store.View v = system(r, "c_task.c_steps", "c_task.c_branches");
        sortBy(v, "c_steps", "c_branches");
        JsonObject opts = new JsonObject();
        opts.add("sort", Store.parse("{\"c_order\":1}"));
        return Res.json(200, store.list(store.all("c_group_tasks", a -> gid != null && gid.equals(str(a, "c_group"))), opts, v));
    }

    private static void sortBy(Store.View v, String... lists) {
        for (String l : lists) v.opts.computeIfAbsent(l, x -> new JsonObject()).add("sort", Store.parse("{\"c_order\":1}"));
    }

    private Res signedDocs(Req r) {
        String acctQ = r.q("c_account"), puQ = r.q("c_public_user"), studyQ = r.q("c_study"), taskQ = r.q("c_task");
        if (acctQ != null && !acctQ.equals(r.acct())) throw fault(403, "kAccessDenied", "axon.accessDenied.account", "The account is not the one logged in.");
        if (acctQ == null && puQ == null) throw fault(400, "kInvalidArgument", "axon.invalidArgument.subjectRequired", "c_account or c_public_user is required.");
        List<JsonObject> docs = store.all("c_step_responses", s -> "c_consent_review".equals(str(s, "type")) && s.has("c_file")
                && s.getAsJsonObject("c_file").getAsJsonObject("facets").has("content")
                && (studyQ == null || studyQ.equals(str(s, "c_study"))) && (taskQ == null || taskQ.equals(str(s, "c_task")))
                && (acctQ != null ? acctQ.equals(str(s, "c_account")) : puQ.equals(str(s, "c_public_user"))));
        Store.sort(docs, Store.parse("{\"created\":-1}").getAsJsonObject());
        JsonArray out = new JsonArray();
        for (JsonObject s : docs) {
            JsonObject d = new JsonObject();
            for (String k : List.of("_id", "object", "created")) d.add(k, s.get(k));
            d.add("c_task", store.ref("c_task", str(s, "c_task")));
            d.add("c_file", store.renderFile(s.getAsJsonObject("c_file")));
            out.add(d);
        }
        return Res.json(200, Api.list(out));
    }

    // ---- task responses ----
    private Res createTaskResponse(Req r) {
        JsonObject b = r.obj();
        if (!b.has("c_task_response") || !b.get("c_task_response").isJsonObject())
            throw Fault.validation(List.of(new Fault(400, "kRequired", "c_task_response is required.").path("c_task_response")));
        JsonObject tr = b.getAsJsonObject("c_task_response").deepCopy();
        String acctQ = str(tr, "c_account"), puQ = str(tr, "c_public_user");
        if (acctQ != null && !acctQ.equals(r.acct())) throw fault(403, "kAccessDenied", "axon.accessDenied.account", "The account is not the one logged in.");
        if (acctQ == null && (puQ == null || store.get("c_public_users", puQ) == null))
            throw fault(400, "kInvalidArgument", "axon.invalidArgument.subjectRequired", "A logged in account or a known c_public_user is required.");
        String uuid = str(tr, "c_uuid");
        if (uuid != null) for (JsonObject old : store.all("c_task_responses", t -> uuid.equals(str(t, "c_uuid")) && Objects.equals(acctQ, str(t, "c_account")) && Objects.equals(puQ, str(t, "c_public_user")))) {
            store.data.get("c_task_responses").remove(str(old, "_id"));
            store.data.get("c_step_responses").values().removeIf(s -> str(old, "_id").equals(str(s, "c_task_response")));
        }
        JsonElement steps = tr.remove("c_step_responses");
        JsonObject resp = store.create(store.schema("c_task_response"), tr, r.acct, null), forced = new JsonObject();
        forced.addProperty("c_task_response", str(resp, "_id"));
        List<Fault> errs = new ArrayList<>();
        if (steps != null && steps.isJsonArray()) for (int i = 0; i < steps.getAsJsonArray().size(); i++) {
            try {
                store.create(store.schema("c_step_response"), steps.getAsJsonArray().get(i).getAsJsonObject(), r.acct, forced);
            } catch (Fault f) {
                errs.add(f.path("c_step_responses." + i));
            }
        }
        if (!errs.isEmpty()) {
            store.data.get("c_task_responses").remove(str(resp, "_id"));
            store.data.get("c_step_responses").values().removeIf(s -> str(resp, "_id").equals(str(s, "c_task_response")));
            throw Fault.validation(errs);
        }
        return Res.json(200, store.render(resp, system(r, "c_step_responses")));
    }

    private Res updatePublicResponse(Req r) {
        JsonObject b = r.obj(), tr = store.get("c_task_responses", str(b, "c_task_response"));
        if (tr == null) throw fault(404, "kNotFound", "axon.notFound.taskResponse", "No such task response.");
        JsonObject d = b.has("taskResponseData") ? b.getAsJsonObject("taskResponseData") : new JsonObject(), upd = new JsonObject();
        if (str(tr, "c_public_user") == null || !str(tr, "c_public_user").equals(str(d, "c_public_user")))
            throw fault(403, "kAccessDenied", "axon.accessDenied.publicUser", "This task response belongs to another participant.");
        for (String k : List.of("c_completed", "c_success")) if (d.has(k)) upd.add(k, d.get(k));
        store.update(tr, upd, null);
        return Res.json(200, store.render(tr, system(r)));
    }

    private Res taskResponses(Req r) {
        JsonObject opts = Api.opts(r), where = opts.has("where") ? opts.getAsJsonObject("where") : new JsonObject();
        if (opts.has("pipeline") && opts.getAsJsonArray("pipeline").size() > 0) {
            JsonObject first = opts.getAsJsonArray("pipeline").get(0).getAsJsonObject();
            if (first.has("$match")) where = first.getAsJsonObject("$match");
        }
        String pu = str(where, "c_public_user");
        if (pu == null || store.get("c_public_users", pu) == null)
            throw fault(400, "kInvalidArgument", "axon.invalidArgument.publicUserRequired", "Filter by a known c_public_user.");
        return Res.json(200, store.list(store.all("c_task_responses", t -> pu.equals(str(t, "c_public_user"))), opts, system(r)));
    }

    private Res researchRegister(Req r) {
        JsonObject b = r.obj();
        JsonObject pu = publicUser(str(b, "c_public_user"), null), accountBody = b.has("account") ? b.getAsJsonObject("account") : new JsonObject();
        if (str(pu, "c_account") != null || api.account(str(accountBody, "email")) != null)
            throw fault(400, "kInvalidArgument", "axon.invalidArgument.publicUserExists", "An account already exists for this participant. Please log in.");
        JsonObject acct = api.newAccount(accountBody);
        String id = str(acct, "_id");
        pu.addProperty("c_account", id);
        if (!pu.has("c_email")) pu.addProperty("c_email", str(acct, "email"));
        for (String plural : List.of("c_task_responses", "c_step_responses"))
            for (JsonObject o : store.all(plural, o -> str(pu, "_id").equals(str(o, "c_public_user")))) o.addProperty("c_account", id);
        if (b.has("c_task")) {
            JsonObject done = new JsonObject();
            done.addProperty("c_task", str(b, "c_task"));
            done.addProperty("c_study", str(pu, "c_study"));
            if (pu.has("c_group")) done.addProperty("c_group", str(pu, "c_group"));
            done.addProperty("c_public_user", str(pu, "_id"));
            done.addProperty("c_account", id);
            done.addProperty("c_uuid", UUID.randomUUID().toString());
            done.addProperty("c_completed", true);
            done.addProperty("c_success", true);
            store.create(store.schema("c_task_response"), done, id, null);
        }
        JsonObject d = new JsonObject();
        d.add("c_group", refOrNull("c_group", str(pu, "c_group")));
        d.add("c_public_user", store.ref("c_public_user", str(pu, "_id")));
        d.add("account", store.ref("account", id));
        return Res.json(200, Api.result(d));
    }

    /** Scores a password 0-5 on length and character classes; common words and the email lower it. */
    static JsonObject strength(String pw, String email) {
        int score = 0;
        JsonArray suggestions = new JsonArray();
        String warning = "", lower = pw.toLowerCase();
        if (pw.length() >= 8) score++; else suggestions.add("Use at least 8 characters.");
        if (pw.length() >= 12) score++;
        if (pw.matches(".*[a-z].*") && pw.matches(".*[A-Z].*")) score++; else suggestions.add("Mix upper and lower case letters.");
        if (pw.matches(".*[0-9].*")) score++; else suggestions.add("Add a number.");
        if (pw.matches(".*[^A-Za-z0-9].*")) score++; else suggestions.add("Add a symbol.");
        for (String common : List.of("password", "123456", "qwerty", "letmein", "111111", "abc123"))
            if (lower.contains(common)) { score = Math.min(score, 1); warning = "This is a very common password."; }
        String local = email == null ? "" : email.split("@")[0].toLowerCase();
        if (local.length() >= 3 && lower.contains(local)) { score = Math.min(score, 1); warning = "Avoid using your email in the password."; }
        boolean valid = pw.length() >= 8 && score >= 3;
        if (!valid && warning.isEmpty()) warning = "This password is too weak.";
        JsonObject o = new JsonObject(), f = new JsonObject();
        o.addProperty("isValid", valid);
        o.addProperty("score", score);
        f.addProperty("warning", warning);
        f.add("suggestions", suggestions);
        o.add("feedback", f);
        return o;
    }
}
