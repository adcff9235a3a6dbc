// Stand-in for the app's backend server (the real one can't be had here): a fault, sent as
// {"object":"fault","code":...} with a non-2xx status.
package stubserver;

import com.google.gson.*;
import java.util.List;

final class Fault extends RuntimeException {
    final int status;
    final String code;
    String errCode, path;
    final JsonArray subfaults = new JsonArray();

    Fault(int status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    Fault path(String p) { path = p; return this; }
    Fault errCode(String e) { errCode = e; return this; }

    static Fault validation(List<Fault> subs) {
        Fault f = new Fault(400, "kValidationError", "Validation error.");
        for (Fault s : subs) f.subfaults.add(s.toJson());
        return f;
    }

    JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("object", "fault");
        o.addProperty("name", status == 400 ? "validation" : "error");
        o.addProperty("code", code);
        o.addProperty("errCode", errCode != null ? errCode : "cortex." + code.substring(1, 2).toLowerCase() + code.substring(2));
        o.addProperty("status", status);
        o.addProperty("message", getMessage());
        o.addProperty("reason", getMessage());
        if (path != null) o.addProperty("path", path);
        o.add("subfaults", subfaults);
        return o;
    }
}
