// Stand-in, not a real device: the Roku's ECP port. An HTTP server on 127.0.0.1:8060 that answers
// POST /keydown/<key> and POST /keyup/<key> with 200 and logs "keydown <key>" / "keyup <key>" on the TV.
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public class RokuEcp {
    private final HttpServer server;

    private RokuEcp(HttpServer server) {
        this.server = server;
    }

    public static RokuEcp start(StandInTv tv) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(StandInTv.ADDRESS, 8060), 0);
            for (String action : new String[] {"keydown", "keyup"}) {
                server.createContext("/" + action + "/", exchange -> {
                    String key = exchange.getRequestURI().getPath().substring(action.length() + 2);
                    boolean post = exchange.getRequestMethod().equals("POST");
                    if (post) tv.log(action + " " + key);
                    exchange.sendResponseHeaders(post ? 200 : 405, -1);
                    exchange.close();
                });
            }
            Thread starter = new Thread(server::start); // its threads inherit daemon status from this one
            starter.setDaemon(true);
            starter.start();
            starter.join();
            return new RokuEcp(server);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("can't listen on port 8060", e);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
