package org.zenvevex.neshan.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.zenvevex.neshan.AppHarness;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.karaj.R;

/**
 * Five seconds after the start the map pings the server (NativeV6/ping on the replacement server) and the
 * app counts as online; when the network goes, the connectivity receiver records offline and the map shows the
 * connection-status button; when a network comes back, the main screen's network callback pings again and the
 * button goes. A closed main screen leaves no network callback behind.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void offlineShowsStatusAndReturningNetworkPingsOnline() throws Exception {
        MainActivity2 main = app.startFromLauncher();
        View status = main.findViewById(R.id.ibConnectionStatus);
        ConnectivityManager connectivity = (ConnectivityManager) app.app().getSystemService(Context.CONNECTIVITY_SERVICE);

        AppHarness.idleFor(5000);
        AppHarness.await(() -> AppHelper.isPingOnline(main), 10);
        AppHarness.await(() -> status.getVisibility() == View.GONE, 10);

        Network network = connectivity.getActiveNetwork();
        NetworkInfo[] connected = connectivity.getAllNetworkInfo();
        for (NetworkInfo info : connected)
            shadowOf(connectivity).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    info.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
        app.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHarness.idle();
        assertEquals("offline", main.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getString("ping_state", ""));
        assertEquals(View.VISIBLE, status.getVisibility());

        for (NetworkInfo info : connected)
            shadowOf(connectivity).setNetworkInfo(info.getType(), info);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            callback.onAvailable(network);
        AppHarness.await(() -> AppHelper.isPingOnline(main), 10);
        AppHarness.await(() -> status.getVisibility() == View.GONE, 10);

        app.main.pause().stop().destroy();
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }
}
