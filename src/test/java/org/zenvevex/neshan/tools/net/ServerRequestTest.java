/*
 * Starts a loopback HTTP server before each test and points the JVM's HTTP proxy properties at it,
 * so requests the app addresses to its own hosts arrive there instead. The handler records each
 * request as one line and answers with canned JSON picked by path. Each test then checks the
 * recorded line and what the app parsed from the reply. After each test the proxy properties are
 * cleared and the server is stopped.
 */
package org.zenvevex.neshan.tools.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.zenvevex.neshan.model2.FollowStatus;
import org.zenvevex.neshan.tools.database.ServiceFactory;

import retrofit2.Response;

/**
 * The app's HTTP clients reach their hosts through the JVM proxy settings, here pointed at a local server: one
 * ApiClient request and one request of the Retrofit WhereApi that ServiceFactory builds; the replies are read
 * back through the app's listener, security-key header, response check and model classes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerRequestTest {
    private HttpServer server;
    /**
     * Written by the server's handler thread and read by the test thread, hence the copy-on-write
     * list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body
                    + " uuid=" + exchange.getRequestHeaders().getFirst("uuid"));
            String path = exchange.getRequestURI().getPath();
            // Paths under /where/ get the follow-status reply; every other path gets the
            // res/error/data reply with score 12.
            String reply = path.startsWith("/where/")
                    ? "{\"code\":123456,\"time\":5,\"followings\":[{\"player_id\":7,\"name\":\"Sara\",\"always\":true}],\"followers\":[]}"
                    : "{\"res\":{\"error\":0,\"data\":{\"score\":12}}}";
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The value 42 is what apiClientPostsFormAndReadsJsonAndKey expects to find in
            // ApiClient.securityKey.
            exchange.getResponseHeaders().add("X-RIS-Sec", "42");
            // The length is the UTF-8 byte count, not the string's character count.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Set after start so the bound address and its actual port are known.
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        // Cleared so that later tests do not route through a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    @Test
    public void apiClientPostsFormAndReadsJsonAndKey() throws Exception {
        ApiClient.deviceUuid = "token-1";
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV10");
        params.put("method", "getScore");
        params.put("resName", "res");
        // Both the success and error callbacks count down, so the wait ends either way; after an
        // error the reply stays null and the score check fails.
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        ApiClient.getJson(params, response -> {
            reply.set(response);
            done.countDown();
        }, error -> done.countDown());

        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("POST http://api.example/ZurichMobileV10/getScore resName=res uuid=token-1", requests.get(0));
        assertEquals(12, reply.get().getJSONObject("res").getJSONObject("data").getInt("score"));
        assertEquals(42, ApiClient.securityKey);
    }

    @Test
    public void whereApiGetsFollowStatus() throws Exception {
        Response<FollowStatus> response = ServiceFactory.getWhereisService().getWhere(3, "token-1", "karaj", "Ali").execute();

        // The two spaces come from the empty body of the GET, and "uuid=null" shows this client
        // sent no uuid header.
        assertEquals("GET http://whereis.mapvendor.example/where/?playerId=3&token=token-1&flavor=karaj&playerName=Ali  uuid=null",
                requests.get(0));
        assertTrue(ServiceFactory.isSuccessful(response));
        assertEquals(123456, response.body().code);
        assertEquals(7, response.body().followings.get(0).player_id);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at end of stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
