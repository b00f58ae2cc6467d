package org.zenvevex.neshan.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The manifest's application reads the raw layer and menu files at start; an unknown layer key falls
 * back to the first layer.
 */
@RunWith(RobolectricTestRunner.class)
public class NeshanApplicationTest {

    @Test
    public void startReadsLayersAndMenu() {
        NeshanApplication application = (NeshanApplication) RuntimeEnvironment.getApplication();

        assertFalse(application.getLayers().isEmpty());
        assertFalse(application.getRightMenuItems().isEmpty());
        assertSame(application.getLayers().get(0), application.getLayerItem("no such layer"));
    }
}
