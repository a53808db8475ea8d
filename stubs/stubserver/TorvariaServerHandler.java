// Stand-in for the Torvaria push server: it registers devices (nms/mobile/1/registerAndroid.jssp,
// answering "Success", or "Error=<n>" when a required field is missing) and records the tracking
// hits (r/?id=h<hex message id>,<delivery id>,<1 received|2 opened>), under received/ in its data folder.
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

final class TorvariaServerHandler implements HttpHandler {

    static final String REGISTER = "/nms/mobile/1/registerAndroid.jssp";
    static final String TRACK = "/r/";

    private final DataStore data;

    TorvariaServerHandler(DataStore data) {
        this.data = data;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = Http.readAll(exchange.getRequestBody());
        Map<String, String> params = Http.params(exchange, body);
        String path = exchange.getRequestURI().getPath();
        if (path.equals(REGISTER)) {
            for (String required : new String[] {"registrationToken", "mobileAppUuid", "userKey"}) {
                if (params.get(required) == null || params.get(required).isEmpty()) {
                    Http.text(exchange, 200, "Error=1");
                    return;
                }
            }
            JsonObject record = new JsonObject();
            for (Map.Entry<String, String> param : params.entrySet()) {
                record.addProperty(param.getKey(), param.getValue());
            }
            data.append("torvaria-registrations.jsonl", record);
            Http.text(exchange, 200, "Success");
        } else if (path.equals(TRACK) && params.get("id") != null && params.get("id").matches("h[0-9a-f]+,[^,]*,[12]")) {
            String[] id = params.get("id").split(",");
            JsonObject record = new JsonObject();
            record.addProperty("messageId", Long.parseLong(id[0].substring(1), 16));
            record.addProperty("deliveryId", id[1]);
            record.addProperty("event", id[2].equals("1") ? "received" : "opened");
            data.append("torvaria-tracking.jsonl", record);
            Http.text(exchange, 200, "");
        } else {
            Http.text(exchange, 404, "Not found");
        }
    }
}
