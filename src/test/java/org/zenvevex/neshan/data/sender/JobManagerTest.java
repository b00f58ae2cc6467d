/*
 * Tests JobManager against a local HttpServer that records each request as its URI plus its
 * sorted, decoded form fields, and answers every one as a success. setUp reserves a port, points
 * the JVM's HTTP proxy at it and clears the JobManager singleton. The server starts only when a
 * test calls startServer, so sends made before that cannot connect. queued counts stored jobs
 * straight from the JOB_QUEUE preferences, which lets the tests check the queue across a simulated
 * restart.
 */
package org.zenvevex.neshan.data.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.talsario.core.MapPos;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.tools.net.ApiClient;

/**
 * The job queue: work queued while the server can't be reached stays stored, is read back after a restart and
 * leaves the queue once the server has taken it (an ApiRequest through its res-keyed reply, a RemoteJob through
 * its callback). The server is a local one that the JVM's proxy settings lead the app's fixed hosts to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JobManagerTest {
    /**
     * Written by the server's handler thread and read by the test thread, hence a copy-on-write
     * list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private int port;

    @Before
    public void setUp() throws IOException {
        // Binding port 0 lets the OS pick a free loopback port; the socket is closed again so that
        // startServer can bind the same port later.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        // NeshanApplication.onCreate sets it at start
        ApiClient.deviceUuid = "device-1";
        // Without this reset, getInstance would hand back a manager left by an earlier test
        // instead of one that reads the stored queue afresh.
        ReflectionHelpers.setStaticField(JobManager.class, "instance", null);
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null)
            server.stop(0);
    }

    private void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = URLDecoder.decode(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), "UTF-8");
            String[] fields = body.split("&");
            // Sorting makes the recorded string independent of the order in which the app sends
            // its fields.
            Arrays.sort(fields);
            requests.add(exchange.getRequestURI() + " " + String.join("&", fields));
            // A request with resName=res0 gets {"res0":{"error":0,"data":{}}}, the res-keyed reply
            // an ApiRequest expects; substring(8) drops the eight characters of "resName=". Any
            // other request gets true.
            String reply = "true";
            for (String field : fields)
                if (field.startsWith("resName="))
                    reply = "{\"" + field.substring(8) + "\":{\"error\":0,\"data\":{}}}";
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    private static int queued(Context context) {
        SharedPreferences store = context.getSharedPreferences("JOB_QUEUE", Context.MODE_PRIVATE);
        // Subtracts the counter entry if it is stored. For example, two jobs plus the counter make
        // three entries and give 2.
        return store.getAll().size() - (store.contains("counter") ? 1 : 0);
    }

    /**
     * Runs main-looper tasks every 50 ms until the time is up, so callbacks posted from background
     * sends get delivered.
     */
    private static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void queuedJobsAreSentWhenTheServerIsReachable() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppHelper.saveLoginToken(context, "token-1");
        JobManager jobs = JobManager.getInstance(context);
        jobs.registerJob("Ali");
        jobs.crowdReportJob("accident", new MapPos(5675000, 4275000), new MapPos(5675010, 4275010), 40, 90f,
                System.currentTimeMillis());

        // Nothing listens on the port yet, so both sends fail and both jobs must stay queued.
        jobs.executeAll();
        idleFor(1000);
        assertEquals(2, queued(context));

        // the app restarts and the server is up again
        ReflectionHelpers.setStaticField(JobManager.class, "instance", null);
        startServer();
        JobManager.getInstance(context).executeAll();
        // Polls for up to about 200 rounds of 50 ms, stopping as soon as the queue is empty.
        for (int i = 0; i < 200 && queued(context) > 0; i++)
            idleFor(50);

        assertEquals(0, queued(context));
        assertEquals(2, requests.size());
        assertTrue(requests.toString(), requests.contains(
                "http://api.example/ZurichMobileV10/register name=Ali&resName=res0&uuid=token-1"));
        assertTrue(requests.toString(), requests.stream().anyMatch(r ->
                r.startsWith("http://map.city.example/neshan/UserEvents/saveEvent ") && r.contains("&type=accident&")
                        && r.endsWith("&uuid=token-1")));
    }

    @Test
    public void deleteJobsForPointRemovesOnlyThatPointsUnsentJobs() {
        Context context = RuntimeEnvironment.getApplication();
        JobManager jobs = JobManager.getInstance(context);
        jobs.addPointJob(7);
        jobs.addPointJob(8);
        jobs.registerJob("Ali");

        // The second call returns false because point 7's job is already gone; point 8's job and
        // the register job remain, giving 2.
        assertTrue(jobs.deleteJobsForPoint(7));
        assertFalse(jobs.deleteJobsForPoint(7));
        assertEquals(2, queued(context));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at end of stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
