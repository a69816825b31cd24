// Stand-in for the bug-report server (POST /api/v1/bug-report/upload, multipart): keeps each body it
// receives (in memory and as a file in its folder) and answers with the status set (200 by default).
// In tests: new BugReportServer(dir), then System.setProperty("bugreport.url", server.url()).
// By hand: java host.BugReportServer PORT DIR
package host;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BugReportServer {
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    public volatile int status = 200;
    private final HttpServer server;

    public BugReportServer(File dir) throws IOException {
        this(0, dir);
    }

    public BugReportServer(int port, File dir) throws IOException {
        dir.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/bug-report/upload", exchange -> {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            int n;
            synchronized (received) {
                received.add(new String(body, StandardCharsets.ISO_8859_1));
                n = received.size();
            }
            Files.write(new File(dir, "upload-" + n + ".multipart").toPath(), body);
            byte[] answer = (status == 200 ? "OK" : "Error " + status).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/bug-report/upload";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        BugReportServer s = new BugReportServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println(s.url());
    }
}
