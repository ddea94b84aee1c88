/*
 * Stand-in for the station's web service and site (www.wavevault.example), which can't be had here.
 * Serves a catalogue folder on 127.0.0.1 port 80: mobileapp.php?type=T answers with the folder's
 * file T, any other path with the file of that name (covers, ad images); a missing file is a 404.
 * stubs/hosts points the station's host name at this machine.
 */
package webservice;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class StationWebService {
    public static HttpServer start(File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            String query = exchange.getRequestURI().getQuery();
            if (name.equals("mobileapp.php") && query != null)
                for (String parameter : query.split("&"))
                    if (parameter.startsWith("type="))
                        name = parameter.substring(5);
            File file = new File(folder, name);
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(new File(args.length > 0 ? args[0] : "stubs/catalogue"));
    }
}
