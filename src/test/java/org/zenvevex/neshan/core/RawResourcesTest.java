package org.zenvevex.neshan.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Scanner;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.model.core.LayerItem;
import org.zenvevex.neshan.model.core.RightMenuItem;

/**
 * The raw data the application parses at start (NeshanApplication.onCreate: layer and menu), read with
 * the app's own parsers; the right drawer looks every menu icon up by name, and the stop notification
 * plays the raw resource at its hard-coded id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RawResourcesTest {

    private static String read(Context context, int id) {
        try (Scanner scanner = new Scanner(context.getResources().openRawResource(id), "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }

    @Test
    public void layersAndMenuParseAndEveryMenuIconIsADrawable() {
        Context context = RuntimeEnvironment.getApplication();

        List<LayerItem> layers = LayerItem.parsJsonArray(read(context, R.raw.layer));
        assertFalse(layers.isEmpty());
        assertNotNull(layers.get(0).key);
        assertNotNull(layers.get(0).maps);

        List<RightMenuItem> menu = RightMenuItem.parsJsonArray(read(context, R.raw.menu));
        assertFalse(menu.isEmpty());
        for (RightMenuItem item : menu) {
            assertNotNull(item.key, item.type);
            if (item.icon != null) {
                assertNotEquals(item.icon, 0,
                        context.getResources().getIdentifier(item.icon, "drawable", context.getPackageName()));
            }
        }
    }

    @Test
    public void hardCodedNotificationSoundIdIsARawResource() throws IOException {
        try (InputStream sound = RuntimeEnvironment.getApplication().getResources().openRawResource(2131623942)) {
            assertTrue(sound.read() >= 0);
        }
    }
}
