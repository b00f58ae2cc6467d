/*
 * Runs three of the app's server jobs in a Robolectric test against the replacement servers from
 * AppHarness, then checks the results through the server's own API or the local database. Before
 * each test, setToken makes "device-1" the device's identity, and the where-is test switches it to
 * "ali" partway through. JobManager and ApiClient.getStream return before their replies arrive. So
 * the tests wait, either by polling with short sleeps or on a latch. readAll turns a streamed
 * reply into UTF-8 text.
 */
package org.zenvevex.neshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.talsario.core.MapPos;
import org.zenvevex.neshan.api.WhereApi;
import org.zenvevex.neshan.data.dao.PointDao;
import org.zenvevex.neshan.data.sender.JobManager;
import org.zenvevex.neshan.model2.ApprovalOption;
import org.zenvevex.neshan.model2.FollowStatus;
import org.zenvevex.neshan.routing.cache.RouteDetails;
import org.zenvevex.neshan.routing.cache.RoutingUtils;
import org.zenvevex.neshan.routing.instruction.CarInstruction;
import org.zenvevex.neshan.routing.instruction.RouteSegment;
import org.zenvevex.neshan.stub.server.ReplacementServer;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.zenvevex.neshan.tools.net.ApiClient;

/**
 * The app's server jobs against the replacement servers of stubs/, reached through the JVM proxy
 * settings: a point queued in JobManager reaches the server's list, a location shared in "where is"
 * is read back by the friend, and a car route between two seed places is parsed into instructions.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    @Rule
    public AppHarness harness = new AppHarness();
    private ReplacementServer server;
    private Context context;

    @Before
    public void startServer() throws Exception {
        server = AppHarness.server();
        context = RuntimeEnvironment.getApplication();
        // Every test starts as "device-1"; the point test later asks the server for this same
        // uuid's points.
        setToken("device-1");
    }

    /**
     * The stored login token and ApiClient.deviceUuid are changed together, so both carry the same
     * identity.
     */
    private void setToken(String token) {
        // commit() writes synchronously, so the token is stored before any request that follows.
        context.getSharedPreferences("LOGIN", Context.MODE_PRIVATE).edit().putString("loginToken", token).commit();
        ApiClient.deviceUuid = token;
    }

    @Test
    public void pointQueuedInJobManagerIsInTheServersList() throws Exception {
        Map<Integer, String> fields = new HashMap<>();
        fields.put(31, "رستوران کنار پارک");   // dic 31: title of layer 3 (restaurants)
        // The returned local row id is kept to check later that the server's id was written back
        // onto this row.
        int localId = new PointDao(context).savePoint(new MapPos(5673700, 4279300), 3, true, 0, null,
                0, 0, 0, null, 0, fields, false);

        JobManager.getInstance(context).addPointJob(localId);
        // Sending happens off this thread, so the loop below polls the server rather than reading
        // a result here.
        JobManager.getInstance(context).executeAll();

        JSONArray mine = new JSONArray();
        // Polls at most 100 times at 100 ms each, about 10 s. It stops as soon as the server lists
        // any point.
        for (int i = 0; i < 100 && mine.length() == 0; i++) {
            Thread.sleep(100);
            Map<String, String> params = new HashMap<>();
            params.put("module", "ZurichMobileV10");
            params.put("method", "myPointPagination");
            params.put("resName", "res");
            params.put("lastId", "0");
            params.put("uuid", "device-1");
            mine = AppHarness.post(params).getJSONObject("res").getJSONArray("data");
        }
        // Exactly one point means the queued job reached the server once, not twice.
        assertEquals(1, mine.length());
        assertEquals("رستوران کنار پارک", mine.getJSONObject(0).getJSONObject("metadata").getString("31"));
        assertEquals(3, mine.getJSONObject(0).getInt("layer_id"));

        // the reply's server id is written back on the local row
        int serverId = mine.getJSONObject(0).getInt("id");
        int stored = 0;
        // Same polling pattern. A missing row reads as 0, so the loop keeps waiting until the
        // write-back matches.
        for (int i = 0; i < 100 && stored != serverId; i++) {
            Thread.sleep(100);
            try (Connection connection = ServiceFactory.getConnection(context);
                 ResultSet row = connection.createStatement().executeQuery("SELECT server_id FROM points WHERE id=" + localId)) {
                stored = row.next() ? row.getInt(1) : 0;
            }
        }
        assertEquals(serverId, stored);
    }

    @Test
    public void locationSharedWithAFriendIsReadBack() throws Exception {
        WhereApi where = ServiceFactory.getWhereisService();
        // Sara shows her code, Ali follows it, Sara accepts
        FollowStatus sara = where.getWhere(0, "sara", "karaj", "سارا").execute().body();
        // Ali follows Sara with the code her getWhere reply gave. His own player id is not known
        // yet, so 0 is passed.
        assertTrue(where.addWhere(0, "ali", "karaj", sara.code).execute().isSuccessful());
        // From here on, requests the app builds carry Ali's token.
        setToken("ali");
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV10");
        params.put("method", "profile");
        params.put("resName", "res");
        params.put("uuid", "ali");
        // Ali's server id is needed to accept him, to identify him in later calls, and to address
        // Sara's location to him.
        int ali = AppHarness.post(params).getJSONObject("res").getJSONObject("data").getInt("id");
        assertTrue(where.confirmWhere(0, "sara", "karaj", ali, ApprovalOption.Accept).execute().isSuccessful());
        FollowStatus alis = where.getWhere(ali, "ali", "karaj", "علی").execute().body();
        assertEquals(1, alis.followings.size());
        // Sara's id is read from Ali's followings. This list only holds her after the accept
        // above.
        int saraId = alis.followings.get(0).player_id;

        // Ali asks, Sara answers with her position
        assertTrue(where.fetchLocateRequest(ali, "ali", "karaj", saraId).execute().isSuccessful());
        // The longitude 50.9712 and latitude 35.8431 sent here are the values the locate reply
        // must return, within 1e-9.
        assertTrue(where.updateLocation(saraId, "sara", "karaj", ali, 50.9712, 35.8431, 12, 1700000000000L).execute().isSuccessful());

        // Both the success and the error callback release the latch, so a failed request does not
        // block the wait. In that case body is left unset.
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<String> body = new AtomicReference<>();
        ApiClient.getStream(ApiClient.HttpMethod.GET, "http://whereis.mapvendor.example/where/locate?playerId=" + ali
                + "&token=ali&flavor=karaj&requestId=" + saraId, null, in -> {
            body.set(readAll(in));
            done.countDown();
        }, error -> done.countDown());
        // Fails if neither callback runs within 20 seconds.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        JSONObject location = new JSONObject(body.get());
        assertEquals(50.9712, location.getDouble("lng"), 1e-9);
        assertEquals(35.8431, location.getDouble("lat"), 1e-9);
    }

    @Test
    public void carRouteBetweenSeedPlacesFollowsTheRoads() throws Exception {
        // seed points 24 (clinic on Jomhouri boulevard) and 15 (park by the Hemmat highway), as NavigatorService sends them
        Map<String, String> params = new HashMap<>();
        // The endpoints go as bracketed form keys, longitude before latitude for each point.
        params.put("p1[lng]", "50.966");
        params.put("p1[lat]", "35.847");
        params.put("p2[lng]", "50.98");
        params.put("p2[lat]", "35.82");
        params.put("uuid", "device-1");
        params.put("resName", "res");
        params.put("method", "getCarRoute");
        params.put("module", "NativeV6");
        params.put("avoidTrafficZone", "0");
        params.put("avoidOddEvenZone", "0");

        RouteDetails route = RoutingUtils.parseRouteResponse(context, AppHarness.post(params), RoutingUtils.RoutingType.ROUTING_TYPE_CAR);

        assertNotNull(route);
        List<String> roads = new ArrayList<>();
        // Only the first instruction list is read. Each step is cast to CarInstruction to get its
        // road name.
        for (RouteSegment step : route.getRouteInstructions().get(0))
            roads.add(((CarInstruction) step).getName());
        // The final step has an empty name, hence the trailing ", " before the closing bracket.
        assertEquals("[بلوار جمهوری, خیابان طالقانی, بزرگراه شهید همت, ]", roads.toString());
    }

    private static String readAll(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies 4096-byte chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            // Any read or decoding failure yields null rather than an exception.
            return null;
        }
    }
}
