package org.zenvevex.neshan.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenvevex.neshan.AppHarness;
import org.zenvevex.neshan.model.core.RightMenuItem;

/**
 * The manifest's application reads the raw layer and menu files at start; an unknown layer key falls
 * back to the first layer, and the right drawer finds every menu icon by name among the drawables.
 */
@RunWith(RobolectricTestRunner.class)
public class NeshanApplicationTest {
    // keeps uncaught exceptions of what the start began away from ACRA's handler, which ends the JVM
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void startReadsLayersAndMenu() {
        NeshanApplication application = (NeshanApplication) RuntimeEnvironment.getApplication();

        assertFalse(application.getLayers().isEmpty());
        assertNotNull(application.getLayers().get(0).maps);
        assertSame(application.getLayers().get(0), application.getLayerItem("no such layer"));
        assertFalse(application.getRightMenuItems().isEmpty());
        for (RightMenuItem item : application.getRightMenuItems()) {
            assertNotNull(item.key, item.type);
            if (item.icon != null)
                assertNotEquals(item.icon, 0, application.getResources()
                        .getIdentifier(item.icon, "drawable", application.getPackageName()));
        }
    }
}
