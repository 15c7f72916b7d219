/*
 * Stand-in for the analytics collector server that ServerCommunicater posts to: a JDK HTTP server
 * on 127.0.0.1 (free port) that answers 200 to each POST whose body is a JSON object and records
 * it, 400 to anything else. failNext(n) makes it answer 503 to the next n JSON posts (still
 * recorded), so a run can see the client retry.
 */
package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class CollectorServer {

    /** One recorded POST: the path after the collector URL and the parsed body. */
    public static class Request {
        public final String path;
        public final JSONObject json;

        Request(String path, JSONObject json) {
            this.path = path;
            this.json = json;
        }
    }

    private final HttpServer server;
    private final List<Request> received = new ArrayList<>();
    private int failNext = 0;

    private CollectorServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
    }

    public static CollectorServer start() throws IOException {
        CollectorServer collector = new CollectorServer();
        collector.server.start();
        return collector;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void failNext(int count) {
        failNext = count;
    }

    public synchronized List<Request> received() {
        return new ArrayList<>(received);
    }

    /** Waits until at least count requests arrived (or the timeout passed) and returns them all. */
    public synchronized List<Request> await(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (received.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return new ArrayList<>(received);
    }

    private void answer(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(buf);
        }
        int code = 400;
        String reply = "{\"error\":\"body is not JSON\"}";
        if ("POST".equals(exchange.getRequestMethod())) {
            try {
                JSONObject json = new JSONObject(buf.toString(StandardCharsets.UTF_8));
                synchronized (this) {
                    received.add(new Request(exchange.getRequestURI().getPath(), json));
                    if (failNext > 0) {
                        failNext--;
                        code = 503;
                        reply = "{\"error\":\"unavailable\"}";
                    } else {
                        code = 200;
                        reply = "{\"result\":\"ok\"}";
                    }
                    notifyAll();
                }
            } catch (JSONException e) {
                // answered 400 below
            }
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
