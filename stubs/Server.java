// Stand-in for the outside analysis server: an HTTP server on 127.0.0.1 and the port of its first argument
// that serves index.html and main.js from stubs/ and, at /files, the files beside the project file of its
// second argument. It analyses nothing.
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Server {

    public static void main(String[] args) throws IOException {
        Path stubs = Path.of(System.getProperty("stubs.exe")).toAbsolutePath().getParent().getParent();
        Path project = Path.of(args[1]).toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath();
            byte[] body;
            if (name.equals("/files")) {
                try (Stream<Path> files = Files.list(project.getParent())) {
                    body = files.filter(f -> Files.isRegularFile(f) && !f.equals(project)).map(Path::toString)
                        .sorted().collect(Collectors.joining("\n")).getBytes(StandardCharsets.UTF_8);
                }
            } else if (name.equals("/index.html") || name.equals("/main.js")) {
                body = Files.readAllBytes(stubs.resolve(name.substring(1)));
            } else {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".js") ? "text/javascript" : "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("[Stand-in Server] Serving " + project + " on port " + args[0]);
    }
}
