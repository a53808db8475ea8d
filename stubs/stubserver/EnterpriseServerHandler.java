// Stand-in for the enterprise server that ApiService talks to (service_url + /wsvc, /mobiledata,
// /userservice). It answers each action the app sends the way the app reads it (code 103 is
// success), from the files of its data folder: users.json ({username: {password, fname, lname,
// roles, email, pin}}), packs.json ([pack with "users"/"roles" who may have it]) and packs/<id>.pack,
// system.json ({version, build, modifiedon}) with system.zip, policy.json ({policy, updatedAt}) and
// notifications.json ({username: [notification]}). What the app sends is stored under received/.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

final class EnterpriseServerHandler implements HttpHandler {

    static final int OK = 103;
    static final int DENIED = 104;
    static final int NOT_FOUND = 105;
    static final int NO_CHANGE = 455;
    static final int PIN_FAILED = 529;

    private final DataStore data;

    EnterpriseServerHandler(DataStore data) {
        this.data = data;
    }

    private static String reply(int code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        if (message != null) {
            reply.addProperty("msg", message);
        }
        return reply.toString();
    }

    private static String reply(int code, String key, JsonElement value) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.add(key, value);
        return reply.toString();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = Http.readAll(exchange.getRequestBody());
            Map<String, String> params = Http.params(exchange, body);
            String action = params.get("a");
            if (action == null) {
                Http.json(exchange, reply(NOT_FOUND, "No action"));
                return;
            }
            switch (action) {
                case "verifyuser":
                case "synchronizeuser": {
                    JsonObject user = authenticate(params);
                    Http.json(exchange, user == null ? reply(DENIED, "Invalid username or password")
                            : reply(OK, "data", userData(user)));
                    return;
                }
                case "changepassword":
                    Http.json(exchange, changePassword(params));
                    return;
                case "packsbyuser": {
                    JsonObject user = authenticate(params);
                    Http.json(exchange, user == null ? reply(DENIED, "Invalid username or password")
                            : reply(OK, "data", packsOf(params.get("uname"), user)));
                    return;
                }
                case "getpackzip":
                    sendPack(exchange, params);
                    return;
                case "library":
                    sendSystem(exchange, params);
                    return;
                case "getclientpolicy":
                    Http.json(exchange, clientPolicy(params));
                    return;
                case "receiveobligations":
                    data.append("obligations.jsonl", JsonParser.parseString(params.get("o")).getAsJsonObject());
                    Http.json(exchange, reply(OK, null));
                    return;
                case "receiveanalytics":
                    for (byte[] part : Http.parts(exchange, body)) {
                        data.append("analytics.jsonl", JsonParser.parseString(new String(part, "UTF-8")).getAsJsonObject());
                    }
                    Http.json(exchange, reply(OK, null));
                    return;
                case "receivelogs":
                    for (byte[] part : Http.parts(exchange, body)) {
                        data.append("logs-" + params.get("deviceid") + ".txt", part);
                    }
                    Http.json(exchange, reply(OK, null));
                    return;
                case "registerdevice":
                    record("devices.jsonl", params, "deviceid", "registrationid", "client");
                    Http.json(exchange, reply(OK, null));
                    return;
                case "removedevicefromuser":
                case "pushnotificationsacknowledgement":
                case "userpushnotification": {
                    if (authenticate(params) == null) {
                        Http.json(exchange, reply(DENIED, "Invalid username or password"));
                        return;
                    }
                    record(action + ".jsonl", params, "uname", "deviceid", "ids", "notifications");
                    Http.json(exchange, reply(OK, null));
                    return;
                }
                case "getnotificationsbyusername": {
                    if (authenticate(params) == null) {
                        Http.json(exchange, reply(DENIED, "Invalid username or password"));
                        return;
                    }
                    JsonElement notifications = data.read("notifications.json", "{}").getAsJsonObject().get(params.get("username"));
                    Http.json(exchange, reply(OK, "data", notifications != null ? notifications : new JsonArray()));
                    return;
                }
                case "verifypin":
                case "synchronizepin":
                case "createpin":
                case "resetpin":
                    Http.json(exchange, pin(action, params));
                    return;
                default:
                    Http.json(exchange, reply(NOT_FOUND, "Unknown action " + action));
            }
        } catch (RuntimeException e) {
            Http.text(exchange, 500, String.valueOf(e));
        }
    }

    private void record(String file, Map<String, String> params, String... names) throws IOException {
        JsonObject record = new JsonObject();
        for (String name : names) {
            if (params.containsKey(name)) {
                record.addProperty(name, params.get(name));
            }
        }
        record.addProperty("receivedAt", System.currentTimeMillis());
        data.append(file, record);
    }

    private JsonObject users() throws IOException {
        return data.read("users.json", "{}").getAsJsonObject();
    }

    /** The user when the request's uname and pwd match, else null. */
    private JsonObject authenticate(Map<String, String> params) throws IOException {
        JsonElement user = users().get(String.valueOf(params.get("uname")));
        if (user == null || !user.getAsJsonObject().get("password").getAsString().equals(params.get("pwd"))) {
            return null;
        }
        return user.getAsJsonObject();
    }

    private static String text(JsonObject user, String key) {
        JsonElement value = user.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject userData(JsonObject user) {
        JsonObject users = new JsonObject();
        users.addProperty("fname", text(user, "fname"));
        users.addProperty("lname", text(user, "lname"));
        users.add("customproperties", new JsonObject());
        users.add("roles", user.has("roles") ? user.get("roles") : new JsonArray());
        JsonObject meta = new JsonObject();
        meta.add("custommeta", JsonNull.INSTANCE);
        meta.addProperty("email", text(user, "email"));
        meta.addProperty("systemrole", 1);
        meta.addProperty("status", 1);
        JsonObject profile = new JsonObject();
        profile.add("aboutme", JsonNull.INSTANCE);
        profile.add("occupation", JsonNull.INSTANCE);
        profile.add("country", JsonNull.INSTANCE);
        profile.add("city", JsonNull.INSTANCE);
        JsonObject pin = new JsonObject();
        pin.addProperty("pin", text(user, "pin") != null ? text(user, "pin") : "");
        pin.addProperty("attempts", user.has("pinAttempts") ? user.get("pinAttempts").getAsInt() : 0);
        pin.addProperty("status", text(user, "pin") != null ? 1 : 0);
        JsonObject result = new JsonObject();
        result.add("users", users);
        result.add("usersmeta", meta);
        result.add("userprofiles", profile);
        result.add("pin", pin);
        return result;
    }

    private String changePassword(Map<String, String> params) throws IOException {
        JsonObject all = users();
        JsonObject user = authenticate(params);
        if (user == null) {
            return reply(DENIED, "Invalid username or password");
        }
        user.addProperty("password", params.get("npwd"));
        all.add(params.get("uname"), user);
        data.write("users.json", all);
        return reply(OK, null);
    }

    /** The packs given to the user by name or by one of their roles, without those lists. */
    private JsonArray packsOf(String username, JsonObject user) throws IOException {
        JsonArray roles = user.has("roles") ? user.getAsJsonArray("roles") : new JsonArray();
        JsonArray packs = new JsonArray();
        for (JsonElement element : data.read("packs.json", "[]").getAsJsonArray()) {
            JsonObject pack = element.getAsJsonObject().deepCopy();
            boolean given = pack.has("users") && pack.getAsJsonArray("users").contains(new com.google.gson.JsonPrimitive(username));
            if (pack.has("roles")) {
                for (JsonElement role : pack.getAsJsonArray("roles")) {
                    given |= roles.contains(role);
                }
            }
            if (given) {
                pack.remove("users");
                pack.remove("roles");
                packs.add(pack);
            }
        }
        return packs;
    }

    private void sendPack(HttpExchange exchange, Map<String, String> params) throws IOException {
        JsonObject user = authenticate(params);
        if (user == null) {
            Http.json(exchange, reply(DENIED, "Invalid username or password"));
            return;
        }
        for (JsonElement pack : packsOf(params.get("uname"), user)) {
            String id = pack.getAsJsonObject().get("_eid").getAsString();
            File zip = data.file("packs/" + id + ".pack");
            if (id.equals(params.get("pid")) && zip.isFile()) {
                Http.reply(exchange, 200, "application/zip", Files.readAllBytes(zip.toPath()));
                return;
            }
        }
        Http.json(exchange, reply(NOT_FOUND, "Unknown pack " + params.get("pid")));
    }

    /** The system zip when it is another version or a newer build than the app's. */
    private void sendSystem(HttpExchange exchange, Map<String, String> params) throws IOException {
        JsonObject system = data.read("system.json", "{}").getAsJsonObject();
        File zip = data.file("system.zip");
        if (!system.has("version") || !zip.isFile()) {
            Http.json(exchange, reply(NOT_FOUND, "No system"));
            return;
        }
        long build = system.get("build").getAsLong();
        boolean newer = !system.get("version").getAsString().equals(params.get("version"))
                || build > parseLong(params.get("build"));
        if (!newer) {
            Http.json(exchange, reply(NO_CHANGE, "No update"));
            return;
        }
        exchange.getResponseHeaders().set("Mowbly-version", system.get("version").getAsString());
        exchange.getResponseHeaders().set("Mowbly-build", String.valueOf(build));
        exchange.getResponseHeaders().set("Mowbly-_modifiedon", system.get("modifiedon").getAsString());
        Http.reply(exchange, 200, "application/zip", Files.readAllBytes(zip.toPath()));
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The client policy unless the app's copy (_lastdate) is as new. */
    private String clientPolicy(Map<String, String> params) throws IOException {
        JsonObject stored = data.read("policy.json", "{}").getAsJsonObject();
        if (!stored.has("policy")) {
            return reply(NOT_FOUND, "No client policy");
        }
        if (parseLong(params.get("_lastdate")) >= stored.get("updatedAt").getAsLong()) {
            return reply(NO_CHANGE, null);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("code", OK);
        reply.add("policy", stored.get("policy"));
        reply.addProperty("current_time", System.currentTimeMillis());
        return reply.toString();
    }

    private String pin(String action, Map<String, String> params) throws IOException {
        JsonObject all = users();
        JsonObject user = authenticate(params);
        if (user == null) {
            return reply(DENIED, "Invalid username or password");
        }
        String username = params.get("uname");
        if (action.equals("verifypin")) {
            if (params.get("pin") == null || !params.get("pin").equals(text(user, "pin"))) {
                user.addProperty("pinAttempts", user.has("pinAttempts") ? user.get("pinAttempts").getAsInt() + 1 : 1);
                all.add(username, user);
                data.write("users.json", all);
                return reply(PIN_FAILED, "Invalid Pin");
            }
            user.addProperty("pinAttempts", 0);
        } else if (action.equals("synchronizepin")) {
            user.addProperty("pinAttempts", 0);
        } else {
            user.addProperty("pin", params.get(action.equals("resetpin") ? "newpin" : "pin"));
        }
        all.add(username, user);
        data.write("users.json", all);
        return reply(OK, null);
    }
}
