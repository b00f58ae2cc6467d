package org.zenvevex.neshan.data;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.zenvevex.neshan.data.dao.PointDao;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.index.PointSearcher;
import org.zenvevex.neshan.map.markers.PoiItem;
import org.zenvevex.neshan.tools.net.ApiClient;

/**
 * The bundled city data (asset karaj.zip, built from src/main/data): NeshanDatabase unzips it on first use
 * and opens it through NeshanDB; a point of the seed is read through the app's PointDao and found by a
 * Persian word through its PointSearcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BundledDataTest {

    @Test
    public void bundledPointIsReadAndFoundBySearch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // a device has one; the first opening of the database sends it with its page request
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2a9c01d3e4b687");
        ApiClient.deviceUuid = AppHelper.getLoginToken(context); // as NeshanApplication.onCreate does
        PointDao dao = new PointDao(context);
        int id = dao.findIdByServerId(1003);
        // dictionary row 21: the pharmacy layer's title
        assertEquals("داروخانه دکتر صالحی", dao.loadMetadata(id).get(21));

        List<PoiItem> found = new PointSearcher(context).search("صالحی", new ArrayList<>(Collections.singletonList(1)));
        assertEquals(1, found.size());
        assertEquals(id, found.get(0).getId());
        assertEquals("pharmacy", found.get(0).getType());
    }
}
