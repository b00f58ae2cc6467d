package org.zenvevex.neshan;

import java.util.Properties;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.zenvevex.neshan.stub.server.ReplacementServer;

/**
 * Robolectric hook (META-INF/services), run in the test's sandbox before each test's application is created:
 * the replacement servers' certificate is made the trusted one (javax.net.ssl.trustStore) before the app's
 * OkHttp client in ApiClient takes its trust anchors, which happens once per sandbox, when NeshanApplication
 * first touches ApiClient (before a test's rules run). Without it the app's https calls (traffic colours on
 * https://tiles.example/) fail the TLS handshake.
 */
public class ServerTrustPlugin implements TestEnvironmentLifecyclePlugin {
    private static final String[] PROXY_KEYS = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort",
            "http.nonProxyHosts"};

    @Override
    public void onSetupApplicationState() {
        // only the trust is set here; the proxy settings stay as they were until a test asks for the servers
        Properties proxies = new Properties();
        for (String key : PROXY_KEYS)
            if (System.getProperty(key) != null)
                proxies.setProperty(key, System.getProperty(key));
        try {
            ReplacementServer server = AppHarness.server();
            System.setProperty("javax.net.ssl.trustStore", server.getTrustStore().getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        } catch (Exception e) {
            throw new IllegalStateException("replacement servers", e);
        } finally {
            for (String key : PROXY_KEYS)
                if (proxies.containsKey(key))
                    System.setProperty(key, proxies.getProperty(key));
                else
                    System.clearProperty(key);
        }
    }
}
