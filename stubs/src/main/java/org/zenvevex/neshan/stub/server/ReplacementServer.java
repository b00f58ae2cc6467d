/*
 * Replacement for the web servers the app calls, for runs and tests on this machine: one small HTTP
 * server on 127.0.0.1 that the JVM's proxy settings (http.proxyHost/http.proxyPort, https.*) point
 * at. The app's URLs stay as written; requests arrive with absolute URLs (or through CONNECT for
 * https) and are dispatched on their host:
 *   api.example                  form-POST data API (AppDataApi)
 *   map.city.example             map-data REST under /neshan/ (MapDataService), plugin list (StandIns)
 *   whereis.mapvendor.example    "where is" (WhereIsService)
 *   tts.maps.example             text-to-speech through espeak-ng (StandIns)
 *   onesignal.com, api.onesignal.com  push service: devices, their tags, "opened" reports (PushService)
 *   tiles.example, maps.example, update.example, bugs.crashreports.example,
 *   map.example                  plain stand-ins (StandIns)
 * Start: java ... org.zenvevex.neshan.stub.server.ReplacementServer [port] [seed folder], or
 * start(port)/stop() from a test; useAsProxy() sets the JVM proxy properties to this server.
 */
package org.zenvevex.neshan.stub.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class ReplacementServer {

    /** One request as the handlers see it: host, path, query and form parameters merged. */
    public static class Request {
        public String method;
        public String host;
        public String path;
        public final Map<String, String> headers = new HashMap<>();
        public final Map<String, String> params = new LinkedHashMap<>();
        public byte[] body = new byte[0];

        public String param(String name) {
            return params.get(name);
        }

        public int intParam(String name, int fallback) {
            try {
                return Integer.parseInt(params.get(name).trim());
            } catch (Exception e) {
                return fallback;
            }
        }

        public double doubleParam(String name, double fallback) {
            try {
                return Double.parseDouble(params.get(name).trim());
            } catch (Exception e) {
                return fallback;
            }
        }
    }

    /** A reply: status, content type and bytes. */
    public static class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply json(Object json) {
            return new Reply(200, "application/json; charset=utf-8", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
        }

        public static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply notFound() {
            return text(404, "not found");
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private final CityStore store;
    private final StandIns standIns;
    private final Map<String, Handler> hosts = new HashMap<>();
    private ServerSocket serverSocket;
    private ExecutorService workers;
    private SSLContext tlsContext;
    private static File trustStore;

    public ReplacementServer() {
        this(CityStore.findSeedFolder());
    }

    public ReplacementServer(File seedFolder) {
        store = new CityStore(seedFolder);
        CarRouter router = new CarRouter(store);
        standIns = new StandIns(store);
        MapDataService mapData = new MapDataService(store);
        hosts.put("api.example", new AppDataApi(store, router, new TransitRouter(store)));
        hosts.put("map.city.example", request -> request.path.startsWith("/neshan/")
                ? mapData.handle(request) : standIns.handle(request));
        hosts.put("whereis.mapvendor.example", new WhereIsService(store));
        hosts.put("onesignal.com", new PushService(store));
        hosts.put("api.onesignal.com", hosts.get("onesignal.com"));
        for (String host : new String[]{"tts.maps.example", "tiles.example", "maps.example", "update.example",
                "bugs.crashreports.example", "map.example"})
            hosts.put(host, standIns);
    }

    public CityStore getStore() {
        return store;
    }

    public StandIns getStandIns() {
        return standIns;
    }

    /** Listens on 127.0.0.1; port 0 picks a free one (see getPort). */
    public synchronized void start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        workers = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "replacement-server");
            thread.setDaemon(true);
            return thread;
        });
        final ServerSocket listening = serverSocket;
        workers.execute(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket socket = listening.accept();
                    workers.execute(() -> serve(socket));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    public synchronized void stop() {
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException ignored) {
        }
        if (workers != null)
            workers.shutdownNow();
        serverSocket = null;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Points the JVM's standard proxy settings (http and https) at this server. */
    public void useAsProxy() {
        String port = String.valueOf(getPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.setProperty("http.nonProxyHosts", "");
    }

    /**
     * The PKCS12 trust store (password "changeit") holding the certificate these servers show for
     * https hosts; a client trusts it through javax.net.ssl.trustStore. Made by the JDK's keytool on
     * first use.
     */
    public static synchronized File getTrustStore() throws Exception {
        if (trustStore == null) {
            File dir = java.nio.file.Files.createTempDirectory("replacement-tls").toFile();
            File store = new File(dir, "stub.p12");
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA",
                    "-keysize", "2048", "-dname", "CN=replacement", "-validity", "3650",
                    "-ext", "SAN=dns:map.city.example,dns:tiles.example,dns:map.example,dns:update.example,dns:onesignal.com,dns:api.onesignal.com,dns:maps.example,dns:api.example",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                    .redirectErrorStream(true).start();
            process.getInputStream().readAllBytes();
            if (process.waitFor() != 0)
                throw new IOException("keytool failed");
            trustStore = store;
        }
        return trustStore;
    }

    /** Made at the first https request, so that it comes from the TLS provider in force then. */
    private synchronized SSLContext tls() throws Exception {
        if (tlsContext == null) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new java.io.FileInputStream(getTrustStore())) {
                keyStore.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, "changeit".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            tlsContext = context;
        }
        return tlsContext;
    }

    private void serve(Socket socket) {
        try (Socket client = socket) {
            InputStream in = new BufferedInputStream(client.getInputStream());
            Request request = readRequest(in, null);
            if (request == null)
                return;
            if ("CONNECT".equals(request.method)) {
                // https through the proxy: acknowledge, then speak TLS for the named host (the client
                // sends nothing more before the acknowledgement, so nothing is left in the buffer)
                OutputStream out = client.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                SSLSocket tlsSocket = (SSLSocket) tls().getSocketFactory().createSocket(client, request.host, 443, true);
                tlsSocket.setUseClientMode(false);
                try (SSLSocket secure = tlsSocket) {
                    // Only one request is read and answered through the tunnel before it closes. A
                    // CONNECT tunnel to a real host carries every request the client sends on it
                    // until either side closes it.
                    Request inner = readRequest(new BufferedInputStream(secure.getInputStream()), request.host);
                    if (inner != null)
                        writeReply(secure.getOutputStream(), dispatch(inner));
                }
                return;
            }
            writeReply(client.getOutputStream(), dispatch(request));
        } catch (Exception e) {
            // a broken connection ends only that request
        }
    }

    Reply dispatch(Request request) {
        Handler handler = hosts.get(request.host);
        if (handler == null)
            return Reply.notFound();
        try {
            Reply reply = handler.handle(request);
            return reply != null ? reply : Reply.notFound();
        } catch (Exception e) {
            e.printStackTrace();
            return Reply.text(500, String.valueOf(e));
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r')
                line.write(c);
        }
        if (c == -1 && line.size() == 0)
            return null;
        return line.toString(StandardCharsets.UTF_8);
    }

    private static Request readRequest(InputStream in, String tunnelHost) throws IOException {
        String first = readLine(in);
        if (first == null || first.isEmpty())
            return null;
        String[] parts = first.split(" ");
        Request request = new Request();
        request.method = parts[0].toUpperCase(Locale.ROOT);
        String target = parts.length > 1 ? parts[1] : "/";
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0)
                request.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
        }
        if (request.method.equals("CONNECT")) {
            request.host = target.contains(":") ? target.substring(0, target.indexOf(':')) : target;
            return request;
        }
        String query = null;
        if (target.startsWith("http://") || target.startsWith("https://")) {
            URI uri = URI.create(target);
            request.host = uri.getHost();
            request.path = uri.getRawPath();
            query = uri.getRawQuery();
        } else {
            int mark = target.indexOf('?');
            request.path = mark < 0 ? target : target.substring(0, mark);
            query = mark < 0 ? null : target.substring(mark + 1);
            String host = tunnelHost != null ? tunnelHost : request.headers.get("host");
            request.host = host == null ? "" : host.replaceAll(":\\d+$", "");
        }
        if (request.path == null || request.path.isEmpty())
            request.path = "/";
        request.path = URLDecoder.decode(request.path.replace("+", "%2B"), "UTF-8");
        request.body = readBody(in, request.headers);
        parseForm(query, request.params);
        String type = request.headers.get("content-type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded"))
            parseForm(new String(request.body, StandardCharsets.UTF_8), request.params);
        return request;
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            while (true) {
                String size = readLine(in);
                int length = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (length == 0) {
                    // Only the single line after the zero-size chunk is read here, so trailer
                    // fields, which HTTP/1.1 chunked coding allows at that point, are not handled.
                    readLine(in);
                    return body.toByteArray();
                }
                body.write(in.readNBytes(length));
                readLine(in);
            }
        }
        String length = headers.get("content-length");
        return length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length.trim()));
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty())
            return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.put(key, value);
        }
    }

    private static void writeReply(OutputStream out, Reply reply) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(reply.status)
                .append(reply.status < 300 ? " OK" : reply.status == 404 ? " Not Found" : " Error").append("\r\n");
        head.append("Content-Type: ").append(reply.type).append("\r\n");
        head.append("Content-Length: ").append(reply.body.length).append("\r\n");
        head.append("X-RIS-Sec: 0\r\n");
        for (Map.Entry<String, String> header : reply.headers.entrySet())
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        // Every reply closes the connection, and serve reads one request per socket, so there is
        // no keep-alive. HTTP/1.1 connections, by contrast, stay open by default.
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        out.write(reply.body);
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        ReplacementServer server = args.length > 1 ? new ReplacementServer(new File(args[1])) : new ReplacementServer();
        server.start(port);
        System.out.println("replacement servers on 127.0.0.1:" + server.getPort()
                + " (use -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.getPort()
                + " -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + server.getPort() + ")");
        Thread.currentThread().join();
    }
}
