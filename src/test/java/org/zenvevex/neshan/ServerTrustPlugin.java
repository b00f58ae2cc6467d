package org.zenvevex.neshan;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.zenvevex.neshan.stub.server.ReplacementServer;

/**
 * Robolectric hook (META-INF/services), run in the test's sandbox before each test's application is created:
 * the replacement servers' certificate is made the trusted one (javax.net.ssl.trustStore) before the app's
 * OkHttp client in ApiClient takes its trust anchors, which happens once per sandbox, when NeshanApplication
 * first touches ApiClient (before a test's rules run). Without it the app's https calls (traffic colours on
 * https://tiles.example/, the plugin list on https://map.city.example/) fail the TLS handshake. The servers are
 * started and made the proxy here too, as the OneSignal SDK calls its service from the application's start.
 */
public class ServerTrustPlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            System.setProperty("javax.net.ssl.trustStore", ReplacementServer.getTrustStore().getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            AppHarness.server();
        } catch (Exception e) {
            throw new IllegalStateException("replacement servers", e);
        }
    }
}
