// Stand-in for the rates host, which can't be reached from here: a small HTTPS server that serves
// GET /questions/analyse/<name>.txt with the file <name>.txt of a folder, 404 when there is none.
// Its key, stubs/rates-host.p12 (password "changeit", for www.rates-host.example), is the tests'
// trust store too, and stubs/hosts points that name at this machine (see the surefire argLine).
// Run alone from the project's root, as root for port 443: java stubs/RatesServer.java <folder> [port]
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RatesServer {

    private static final String PATH = "/questions/analyse/";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;

    public RatesServer(Path folder, int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/rates-host.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PATH, exchange -> {
            String name = exchange.getRequestURI().getPath().substring(PATH.length());
            Path file = folder.resolve(name);
            if (name.endsWith(".txt") && !name.contains("/") && Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new RatesServer(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 443);
    }
}
