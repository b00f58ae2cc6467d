package org.zenvevex.neshan.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zenvevex.neshan.AppHarness;
import org.zenvevex.neshan.data.sender.JobManager;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.stub.server.CityStore;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.zenvevex.neshan.tools.net.ApiClient;

/**
 * Background work as the program starts it: the main screen's periodic run, the alarms set at boot,
 * against the replacement servers.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    private CityStore server;
    private String token;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.server().getStore();
        token = "background-" + System.nanoTime();
        AppHelper.saveLoginToken(app.app(), token);
        ApiClient.deviceUuid = token;
        app.installDatabase();
    }

    /** Runs the IntentService the app started last of this class, as the system would. */
    private static void runStartedService(Application application, Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                Robolectric.buildIntentService(type.asSubclass(android.app.IntentService.class), intent).create().handleIntent();
                return;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    private int localCount(String sql) throws Exception {
        try (Connection connection = ServiceFactory.getConnection(app.app());
             ResultSet row = connection.createStatement().executeQuery(sql)) {
            return row.next() ? row.getInt(1) : -1;
        }
    }

    private Map<String, Object> serverRow(String sql, Object... args) {
        try {
            return server.first(sql, args);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** J39: a queued "don't know" vote reaches the server and a remote command deletes a point. */
    @Test
    public void mainScreenSendsQueuedJobsAndRunsRemoteCommands() throws Exception {
        int me = server.playerFor(token);
        JobManager.getInstance(app.app()).dontKnowJob(20);   // local point 20 is the server's 1020
        server.update("INSERT INTO SRV_COMMANDS(PLAYER_ID, COMMAND, DATA, DONE) VALUES(?, 'point', ?, FALSE)",
                me, "{\"id\":1012,\"action\":\"PointDeleted\"}");

        app.startFromLauncher();
        runStartedService(app.app(), JobSendingService.class);

        AppHarness.await(() -> serverRow("SELECT ID FROM SRV_VOTES WHERE PLAYER_ID=? AND POINT_ID=1020 AND KIND='notknow'", me), 30);
        AppHarness.await(() -> serverRow("SELECT ID FROM SRV_COMMANDS WHERE PLAYER_ID=? AND DONE=TRUE", me), 30);
        assertEquals(0, localCount("SELECT COUNT(*) FROM points WHERE server_id=1012"));
        AppHarness.await(() -> app.app().getSharedPreferences("JOB_QUEUE", 0).getAll().size() == 1, 10);
    }
}
