package org.zenvevex.neshan.core;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The stop notification plays the raw resource at its hard-coded id (the layer and menu files are read
 * through the application's start in NeshanApplicationTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RawResourcesTest {

    @Test
    public void hardCodedNotificationSoundIdIsARawResource() throws IOException {
        try (InputStream sound = RuntimeEnvironment.getApplication().getResources().openRawResource(2131623942)) {
            assertTrue(sound.read() >= 0);
        }
    }
}
