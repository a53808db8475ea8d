// The server stand-ins in one HTTP server on 127.0.0.1: the enterprise server (/wsvc, /mobiledata,
// /userservice), the Torvaria push server and the log server, answering from and storing into one
// data folder. Runs and tests start it with start(folder, port); "java stubserver.StubServers
// <folder> <port>" runs it alone.
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class StubServers {

    private final HttpServer server;

    private StubServers(HttpServer server) {
        this.server = server;
    }

    /** Starts the servers on 127.0.0.1 at the port (0: any free one). */
    public static StubServers start(File dataDir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        DataStore data = new DataStore(dataDir);
        EnterpriseServerHandler enterprise = new EnterpriseServerHandler(data);
        server.createContext("/wsvc", enterprise);
        server.createContext("/mobiledata", enterprise);
        server.createContext("/userservice", enterprise);
        TorvariaServerHandler torvaria = new TorvariaServerHandler(data);
        server.createContext(TorvariaServerHandler.REGISTER, torvaria);
        server.createContext(TorvariaServerHandler.TRACK, torvaria);
        server.createContext(LogServerHandler.PATH, new LogServerHandler(data));
        server.start();
        return new StubServers(server);
    }

    /** http://127.0.0.1:port, with no trailing slash. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StubServers servers = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Stand-in servers at " + servers.getUrl());
    }
}
