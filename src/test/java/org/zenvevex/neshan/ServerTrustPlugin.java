package org.zenvevex.neshan;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.zenvevex.neshan.stub.server.ReplacementServer;

/**
 * Robolectric hook (META-INF/services), run in the test's sandbox before each test's application is created:
 * the replacement servers are started and their certificate made the trusted one (javax.net.ssl.trustStore)
 * before the app's OkHttp client in ApiClient takes its trust anchors, which happens once per sandbox, when
 * NeshanApplication first touches ApiClient. Without it the app's https calls (traffic colours on
 * https://tiles.example/) fail the TLS handshake.
 */
public class ServerTrustPlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            ReplacementServer server = AppHarness.server();
            System.setProperty("javax.net.ssl.trustStore", server.getTrustStore().getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        } catch (Exception e) {
            throw new IllegalStateException("replacement servers", e);
        }
    }
}
