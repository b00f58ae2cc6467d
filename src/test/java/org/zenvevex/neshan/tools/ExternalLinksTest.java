package org.zenvevex.neshan.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.talsario.core.MapPos;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.AppHarness;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.FloatFragment.FloatBottomSheetFragment;
import org.zenvevex.neshan.fragments.FloatFragment.FloatRoutingFragment;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.util.ShareHelper;

/**
 * Links opened from other apps reach the launcher activity (its VIEW filters) and the running main screen,
 * where GeoParser reads them: the app's own short link, as it shares a place, opens that place's sheet; a map
 * link with a start and a destination opens routing between them; a geo: link opens its spot's sheet.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalLinksTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void sharedPlaceLinkOpensThePlaceAndDirectionsLinkOpensRouting() throws Exception {
        MainActivity2 main = app.startFromLauncher();
        // the short link the app shares for the position of the seed's hospital
        ShareHelper.share(main, new MapPos(5674065.8, 4278902.5), null, "بیمارستان", false);
        String shared = shadowOf(main).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        String link = shared.substring(shared.lastIndexOf('\n') + 1);
        assertTrue(link, link.startsWith("https://map.karaj.example/"));

        open(link);
        FloatBottomSheetFragment sheet = (FloatBottomSheetFragment) main.getSupportFragmentManager().findFragmentByTag("showPointDetail");
        AppHarness.await(() -> "بیمارستان امام علی".contentEquals(((TextView) sheet.getBottomSheet().getInnerFragment().getView().findViewById(R.id.tvH1)).getText()), 30);

        open("http://maps.google.com/maps?saddr=35.846,50.96(Moazen)&daddr=35.8305,50.9895(Beheshti)");
        FloatRoutingFragment routing = (FloatRoutingFragment) main.getTopFragment();
        assertEquals("Moazen", ((TextView) routing.getView().findViewById(R.id.tvFrom)).getText().toString());
        assertEquals("Beheshti", ((TextView) routing.getView().findViewById(R.id.tvTo)).getText().toString());

        open("geo:0,0?q=35.8305,50.9895");
        MapPos spot = MapView.projection.fromWgs84(new MapPos(50.9895, 35.8305));
        assertEquals(spot.getX(), main.getSupportFragmentManager().findFragmentByTag("showRoadDetail").getArguments().getDouble("x"), 0.01);
    }

    /** A link to the site itself, with no short code after the host, is read as an ordinary link: it holds no place. */
    @Test
    public void siteLinkWithoutShortCodeIsReadAsOrdinaryLink() throws Exception {
        app.startFromLauncher();
        open("https://map.karaj.example/");
        assertEquals("مکان مورد نظر خارج از محدوده است", ShadowToast.getTextOfLatestToast());
    }

    /** As Android delivers a link: to the splash, which hands it to the main screen already running. */
    private void open(String link) throws Exception {
        app.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        Intent next = AppHarness.await(() -> shadowOf(app.app()).getNextStartedActivity(), 30);
        app.main.newIntent(next);
        AppHarness.idleFor(1600); // the map parses the link 1.5 s after it stops the navigator
        AppHarness.idle();
    }
}
