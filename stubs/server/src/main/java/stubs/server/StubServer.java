// Stand-in for the app's servers, on one port of 127.0.0.1: the GraphQL API (news, library,
// community centres), Hebcal's REST API and the news site's file download.
package stubs.server;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class StubServer {

    private StubServer() {}

    /** Starts the server on the given port (0 picks a free one); read the port from the result. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/graphql", new GraphQLHandler());
        server.createContext("/images/", new GraphQLHandler.ImageHandler());
        server.createContext("/hebcal/", new HebcalHandler());
        server.createContext("/shabbat", new HebcalHandler());
        server.createContext("/files/", new FileHandler());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = start(port);
        System.out.println("Stub server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
