// Stand-in for the log server that NetworkClient posts to (RequestLogger/rmf/prod/SimplySave/): it
// keeps each form post {appname, module, data} as a line of received/app-logs.jsonl in its data folder.
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

final class LogServerHandler implements HttpHandler {

    static final String PATH = "/RequestLogger/rmf/prod/SimplySave/";

    private final DataStore data;

    LogServerHandler(DataStore data) {
        this.data = data;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = Http.params(exchange, Http.readAll(exchange.getRequestBody()));
        if (!"POST".equals(exchange.getRequestMethod()) || params.get("data") == null) {
            Http.text(exchange, 400, "Expected a form post with data");
            return;
        }
        JsonObject record = new JsonObject();
        record.addProperty("appname", params.get("appname"));
        record.addProperty("module", params.get("module"));
        record.addProperty("data", params.get("data"));
        data.append("app-logs.jsonl", record);
        Http.text(exchange, 200, "OK");
    }
}
