/*
 * Shows a street-level panorama for the coordinates passed in the intent, and lets the user step
 * to neighbouring panoramas and switch on a higher-quality view. onCreate posts the coordinates
 * and layer ids as JSON. The parsed reply sets the current panorama id, the tile base URL and the
 * neighbour list. Tiles are then downloaded on an IO thread, stitched with Canvas, and handed on
 * the main thread to the scene, level z=0 first and z=2 last. currentPanoId, loadedPanoId and
 * hqEnabled are shared between these chains and decide whether an arriving image is still wanted,
 * and once a panorama's tiles finish, the z=1 images of the listed features are prefetched into
 * bitmapCache.
 */
package org.zenvevex.neshan.activities;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import com.panoramagl.ad;
import com.panoramagl.ah;
import com.panoramagl.s;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.NeshanConfig;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.model.FeatureModel;
import org.zenvevex.neshan.model.PanoramaServerResult;
import org.zenvevex.neshan.tools.PanoramaTouchListener;

public class PanoramaActivity extends ah {
    private boolean autoRotate = false;
    private boolean hqEnabled = false;
    private ImageButton autoRotateButton;
    private ImageButton hqButton;
    private ImageButton moreButton;
    private ProgressBar progressBar;
    /**
     * LruCache without a sizeOf override counts entries, so this holds at most 20 stitched z=1
     * panoramas. Only the prefetch in handleResult puts entries; handleResult and showCachedPano
     * read them.
     */
    private LruCache<String, Bitmap> bitmapCache = new LruCache<>(20);
    /**
     * Keyed by the JSON request body string; requestPanoData returns a stored non-empty reply for
     * an identical body without going to the network.
     */
    private Map<String, String> responseCache = new android.support.v4.util.ArrayMap<>();
    /**
     * Stays empty when no city below matches the build, so the request then names no layers.
     */
    private int[] layerIds = {};
    /**
     * Code of the panorama whose images may be shown. It is -1 until the first reply, and while it
     * is -1 both showTile and showIfCurrent accept any image.
     */
    private int currentPanoId = -1;
    /**
     * Built in bindViews with the two hotspots; every image, cached or downloaded, is given to it
     * wrapped in a new s.
     */
    private ad panoramaScene;
    /**
     * Tile server prefix taken from the last reply's panoProvider; it is null until then, and
     * getTilesUrls and showCachedPano both build URLs from it.
     */
    private String baseUrl;
    /**
     * The currentPanoId for which the eight z=2 tiles were last requested through the HQ button;
     * -1 when none was requested or after a failed download.
     */
    private int loadedPanoId = -1;
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Features of the last reply; moveToNeighbor searches it for the code one above or below
     * currentPanoId.
     */
    private List<FeatureModel> panoramas;

    /**
     * Puts the given panorama view at child index 0 of the inflated layout, so it is drawn first
     * and the buttons and progress bar from the layout lie on top of it. bindViews runs here,
     * before the container is handed to the superclass.
     */
    @Override
    protected View a(View panoramaView) {
        ViewGroup container = (ViewGroup) getLayoutInflater().inflate(R.layout.activity_panorama, null);
        container.addView(panoramaView, 0);
        bindViews(container);
        return super.a(container);
    }

    /**
     * Finds the controls and builds the scene with two hotspots that share the hotspot image and
     * differ only in id (1 or 2) and in the fifth argument (0 or 180). moveToNeighbor reads
     * direction values 1 and 2 as steps of +1 and -1 on the feature code. layerIds is chosen here
     * too, so this must run before loadFromIntent sends the first request.
     */
    private void bindViews(ViewGroup parentView) {
        autoRotateButton = (ImageButton) parentView.findViewById(R.id.ibAutoRotate);
        hqButton = (ImageButton) parentView.findViewById(R.id.ibHQ);
        moreButton = (ImageButton) parentView.findViewById(R.id.ibMore);
        progressBar = (ProgressBar) parentView.findViewById(R.id.pbLoad);
        panoramaScene = new ad();
        PanoramaTouchListener rightButton = new PanoramaTouchListener(this, 1L, new s(BitmapFactory.decodeResource(getResources(), R.raw.hotspot)), -20f, 0f, 0.05f, 0.05f);
        PanoramaTouchListener leftButton = new PanoramaTouchListener(this, 2L, new s(BitmapFactory.decodeResource(getResources(), R.raw.hotspot)), -20f, 180f, 0.05f, 0.05f);
        panoramaScene.a(rightButton);
        panoramaScene.a(leftButton);
        panoramaScene.g().b(55f);
        panoramaScene.g().a(40f, 110f);

        // The chosen ids go into the "layers" array of every request that sendResult builds,
        // including those sent when stepping to a neighbour.
        if ("karaj".equals("mashhad")) {
            layerIds = new int[]{661};
        } else if ("karaj".equals("tehran")) {
            layerIds = new int[]{201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213, 214,
                    215, 216, 217, 218, 219, 220, 221, 222, 223, 224, 225};
        } else if ("karaj".equals("kashan")) {
            layerIds = new int[]{1, 2, 3, 4, 5};
        }
    }

    /**
     * loadFromIntent, tintHqIcon and setupListeners use panoramaScene, the buttons and layerIds.
     * They rely on bindViews having run by the time super.onCreate returns, and moving them above
     * that call would meet null fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadFromIntent();
        this.tintHqIcon();
        this.setupListeners();
    }

    /**
     * mutate() gives this button its own drawable state, so the tint does not spread to other
     * views that use the same drawable resource. The icon starts gray; toggleHq turns it white
     * when on and dark gray when off or after a failure.
     */
    private void tintHqIcon() {
        hqButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
    }

    private void setupListeners() {
        autoRotateButton.setOnClickListener(this::toggleAutoRotate);
        this.hqButton.setOnClickListener(this::toggleHq);
    }

    /**
     * Flips autoRotate, calls l() when it becomes true and m() when it becomes false, and swaps
     * the icon to the other drawable so the icon follows the flag.
     */
    private void toggleAutoRotate(View v) {
        autoRotate = !autoRotate;
        if (autoRotate)
        {
            l();
            autoRotateButton.setImageResource(R.drawable.ic_auto_rotate_off_white_36dp);
        } else
        {
            m();
            autoRotateButton.setImageResource(R.drawable.ic_auto_rotate_on_white_36dp);
        }
    }

    /**
     * Turning HQ on fetches the eight z=2 tiles of the current panorama on an IO thread, using
     * getTilesUrls and loadTiles. Turning it off only recolours the icon: a shown HQ image stays,
     * and a running download is not cancelled. handleResult also reads hqEnabled, so while it is
     * on, each newly loaded panorama queues its z=2 tiles too.
     */
    private void toggleHq(View view) {
        hqEnabled = !hqEnabled;
        if (hqEnabled)
        {
            hqButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            // loadedPanoId is set before the download finishes. Toggling HQ off and on again for
            // the same panorama therefore sends no new request, unless that download failed.
            if (loadedPanoId == -1 || loadedPanoId != currentPanoId)
            {
                // Example: with currentPanoId 7 and loadedPanoId 7, a second tap sends nothing.
                // After the view moves to 8, the test 8 != 7 passes and the tiles of 8 are
                // requested.
                loadedPanoId = currentPanoId;
                // subscribeOn moves the blocking downloads in loadTiles onto the IO scheduler. The
                // filter drops a null image before observeOn hands the stitched result to the main
                // thread.
                Observable.just((Object) getTilesUrls()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<String[], ObservableSource>) this::loadTiles)).filter((io.reactivex.functions.Predicate<Bitmap>) PanoramaActivity::hasBitmap).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d)
                    {
                        // Added to disposables so onStop can cancel the download; the progress bar
                        // stays visible until onComplete or onError.
                        disposables.add(d);
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onNext(Object value)
                    {
                        showTile((Bitmap) value);
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        // On failure the toggle is reset to off and the icon goes back to dark
                        // gray, so state and icon match; the next toggle requests the tiles again.
                        hqEnabled = false;
                        loadedPanoId = -1;
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(PanoramaActivity.this, "خطا در دریافت", Toast.LENGTH_SHORT).show();
                        hqButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
                    }

                    @Override
                    public void onComplete()
                    {
                        progressBar.setVisibility(View.GONE);
                    }

                    private void showTile(Bitmap tile)
                    {
                        // If the user stepped to another panorama during the download,
                        // currentPanoId no longer equals loadedPanoId and the image is dropped.
                        // Example: HQ requested for 7, then a step to a cached 8 sets
                        // currentPanoId to 8, so the z=2 image of 7 is not drawn.
                        if (currentPanoId == -1 || currentPanoId == loadedPanoId)
                        {
                            panoramaScene.a(new s(tile, false));
                        }
                    }
                });
            }
        } else
        {
            hqButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Downloads the eight tiles one after another on the calling IO thread, in the order
     * getTilesUrls gives them, and stitches them with stitchCubeFaces.
     */
    private ObservableSource loadTiles(String[] tiles)
    {
        return Observable.just(stitchCubeFaces(
                downloadBitmap(tiles[0]),
                downloadBitmap(tiles[1]),
                downloadBitmap(tiles[2]),
                downloadBitmap(tiles[3]),
                downloadBitmap(tiles[4]),
                downloadBitmap(tiles[5]),
                downloadBitmap(tiles[6]),
                downloadBitmap(tiles[7])
        ));
    }

    /**
     * Builds the z=2 tile URLs from baseUrl and the cd stored in hqButton's tag, both set by
     * handleResult. The order is column by column, x=0..3 with y=0 then 1, and stitchCubeFaces
     * depends on it to place each tile. Example: the third URL has x=1&y=0 and is drawn at the top
     * of the second column.
     */
    private String[] getTilesUrls()
    {
        String panoPrefix = baseUrl + "PanoSphereProvider.ashx?cd=";
        Object cd = hqButton.getTag();
        return new String[]{
                String.format("%s%s&x=%d&y=%d&z=%d", panoPrefix, cd, 0, 0, 2),
                String.format("%s%s&x=%d&y=%d&z=%d", panoPrefix, cd, 0, 1, 2),
                String.format("%s%s&x=%d&y=%d&z=%d", panoPrefix, cd, 1, 0, 2),
                String.format("%s%s&x=%d&y=%d&z=%d", panoPrefix, cd, 1, 1, 2),
                String.format("%s%s&x=%d&y=%d&z=%d", panoPrefix, cd, 2, 0, 2),
                String.format("%s%s&x=%d&y=%d&z=%d", panoPrefix, cd, 2, 1, 2),
                String.format("%s%s&x=%d&y=%d&z=%d", panoPrefix, cd, 3, 0, 2),
                String.format("%s%s&x=%d&y=%d&z=%d", panoPrefix, cd, 3, 1, 2)
        };
    }

    /**
     * Reads lng and lat from the intent extras, using 0 when a key is absent, and starts the first
     * request; getExtras() must not be null. a(panoramaScene) runs first so the scene built in
     * bindViews is in place before any image arrives.
     */
    private void loadFromIntent() {
        a(panoramaScene);
        double longitude = getIntent().getExtras().getDouble("lng", 0D);
        double latitude = getIntent().getExtras().getDouble("lat", 0D);
        sendResult(longitude, latitude, layerIds);
    }

    /**
     * Builds the request body {"lng":…, "lat":…, "layers":[…]} and starts loadPanoData with it.
     * Before the request runs, it sets RESULT_OK with the coordinates and tag "PANORAMA". So the
     * result the caller gets carries the coordinates of the last panorama requested, including one
     * reached by stepping, whatever the request's outcome.
     */
    private void sendResult(double longitude, double latitude, int[] layerIds)
    {
        try
        {
            JSONArray layerIdsJson = new JSONArray();
            for (int id : layerIds)
            {
                layerIdsJson.put(id);
            }
            JSONObject searchRequestJson = new JSONObject();
            searchRequestJson.put("lng", longitude);
            searchRequestJson.put("lat", latitude);
            searchRequestJson.put("layers", layerIdsJson);
            Intent resultIntent = new Intent();
            resultIntent.putExtra("lng", longitude);
            resultIntent.putExtra("lat", latitude);
            resultIntent.putExtra("tag", "PANORAMA");
            setResult(RESULT_OK, resultIntent);
            loadPanoData(searchRequestJson);
        } catch (JSONException e)
        {
            // JSONObject.put throws JSONException for NaN or infinite doubles. In that case
            // neither the result nor the request is set up.
            e.printStackTrace();
        }
    }

    /**
     * defer makes the blocking HTTP call run when the chain is subscribed, on the IO scheduler,
     * and not while the chain is built on the main thread. Parsing also runs off the main thread,
     * and handleResult runs on it. A failure in the request or in parse reaches onError, which
     * shows a toast and closes the activity.
     */
    private void loadPanoData(JSONObject searchRequestJson)
    {
        Observable.defer(
                () -> requestPanoDataJson(searchRequestJson)
        )
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(PanoramaServerResult::parse)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer()
                {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d)
                    {
                        // The progress bar shown here is hidden by hideProgress, or later by the
                        // tile chain's onComplete or onError.
                        disposables.add(d);
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @SuppressLint("DefaultLocale")
                    @Override
                    public void onNext(Object result)
                    {
                        handleResult((PanoramaServerResult) result);
                    }

                    // Stores the reply's features, base URL and cd, and makes its feature current.
                    // A cached z=1 image is shown at once, and unless HQ is on, nothing more is
                    // fetched. Otherwise the needed URL groups go through queueTiles and
                    // tilesToObservable one level at a time.
                    @SuppressLint("DefaultLocale")
                    private void handleResult(PanoramaServerResult result)
                    {
                        panoramas = result.features;
                        baseUrl = result.panoProvider;
                        hqButton.setTag(result.feature.cd);
                        String panoPrefix = result.panoProvider + "PanoSphereProvider.ashx?cd=";
                        // Every result becomes current, so the tiles of a neighbour that was not
                        // cached yet are shown when they arrive.
                        currentPanoId = result.feature.code;
                        String cacheKeyPrefix = panoPrefix + result.feature.cd + "&z=";
                        // With panoProvider P and cd C, the key is P +
                        // "PanoSphereProvider.ashx?cd=" + C + "&z=1", the same string that
                        // showCachedPano and the prefetch build.
                        Bitmap cachedPano = bitmapCache.get(cacheKeyPrefix + 1);
                        if (cachedPano != null)
                        {
                            panoramaScene.a(new s(cachedPano, false));
                            // Returning here skips the tile chain, so its onComplete, and with it
                            // the neighbour prefetch, does not run for this panorama. The code is
                            // already on the main thread here, so runOnUiThread calls hideProgress
                            // at once.
                            if (!hqEnabled) {
                                runOnUiThread(this::hideProgress);
                                return;
                            }
                        }
                        // Three levels: one z=0 tile shown as it is, two z=1 tiles joined side by
                        // side, and eight z=2 tiles joined four by two.
                        String[] quality0Tiles = new String[]{
                                String.format("%s%s&x=%d&y=%d&z=%d", panoPrefix, result.feature.cd, 0, 0, 0),
                        };
                        String[] quality1Tiles = new String[]{
                                String.format("%s%s&x=%d&y=%d&z=%d", panoPrefix, result.feature.cd, 0, 0, 1),
                                String.format("%s%s&x=%d&y=%d&z=%d", panoPrefix, result.feature.cd, 1, 0, 1),
                        };
                        String[] quality2Tiles = new String[]{
                                String.format("%s%s&x=%d&y=%d&z=%d", panoPrefix, result.feature.cd, 0, 0, 2),
                                String.format("%s%s&x=%d&y=%d&z=%d", panoPrefix, result.feature.cd, 0, 1, 2),
                                String.format("%s%s&x=%d&y=%d&z=%d", panoPrefix, result.feature.cd, 1, 0, 2),
                                String.format("%s%s&x=%d&y=%d&z=%d", panoPrefix, result.feature.cd, 1, 1, 2),
                                String.format("%s%s&x=%d&y=%d&z=%d", panoPrefix, result.feature.cd, 2, 0, 2),
                                String.format("%s%s&x=%d&y=%d&z=%d", panoPrefix, result.feature.cd, 2, 1, 2),
                                String.format("%s%s&x=%d&y=%d&z=%d", panoPrefix, result.feature.cd, 3, 0, 2),
                                String.format("%s%s&x=%d&y=%d&z=%d", panoPrefix, result.feature.cd, 3, 1, 2)
                        };
                        // The emitter pushes the URL groups in order, and flatMap calls
                        // tilesToObservable for each one on the IO thread, whose downloads block
                        // until done. So the images arrive from coarse to fine, and each one
                        // replaces the previous image in the scene.
                        Observable.create((ObservableOnSubscribe<Object>) emitter -> queueTiles(cachedPano, quality0Tiles, quality1Tiles, quality2Tiles, emitter)
                        )
                                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<String[], ObservableSource>) this::tilesToObservable))
                                .filter((io.reactivex.functions.Predicate<Bitmap>) PanoramaActivity::hasBitmap)
                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                .subscribe(new Observer() {
                                    @Override
                                    public void onSubscribe(io.reactivex.disposables.Disposable d)
                                    {
                                        disposables.add(d);
                                    }

                                    @Override
                                    public void onNext(Object value) {
                                        showIfCurrent((Bitmap) value);
                                    }

                                    private void showIfCurrent(Bitmap value) {
                                        // result.feature.code is fixed for this reply. Once a
                                        // newer reply or showCachedPano changes currentPanoId,
                                        // later tiles of this panorama are dropped. Example: the
                                        // reply for 7 is still fetching z=2 when the user steps to
                                        // a cached 8, so the z=2 image of 7 is discarded.
                                        if (currentPanoId == -1 || currentPanoId == result.feature.code)
                                        {
                                            panoramaScene.a(new s(value, false));
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable e)
                                    {
                                        // Only the tile chain failed, so, unlike the data
                                        // request's onError, the activity stays open; but
                                        // onComplete is not called, so no prefetch starts.
                                        e.printStackTrace();
                                        progressBar.setVisibility(View.GONE);
                                        Toast.makeText(PanoramaActivity.this, "خطا در دریافت", Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onComplete()
                                    {
                                        progressBar.setVisibility(View.GONE);
                                        // prefetch low quality panoramas of the other features into the cache
                                        Observable.fromArray(result.features.toArray())
                                                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                                .subscribe(new Observer<Object>()
                                                {
                                                    @Override
                                                    public void onSubscribe(io.reactivex.disposables.Disposable d)
                                                    {
                                                        disposables.add(d);
                                                    }

                                                    @Override
                                                    public void onNext(Object o)
                                                    {
                                                        String panoPrefix = result.panoProvider + "PanoSphereProvider.ashx?cd=";
                                                        FeatureModel feature = (FeatureModel) o;
                                                        String cacheKeyPrefix = panoPrefix + feature.cd + "&z=";
                                                        Bitmap neighborCachedPano = bitmapCache.get(cacheKeyPrefix + 1);
                                                        // Only features without a cached z=1 image are
                                                        // downloaded. Their two z=1 tiles are joined and
                                                        // stored, while a failed tile leaves the entry
                                                        // absent, so a later prefetch tries it again.
                                                        if (neighborCachedPano == null)
                                                        {
                                                            Bitmap[] neighborsBitmaps = new Bitmap[]{
                                                                    downloadBitmap(String.format("%s%s&x=%d&y=%d&z=%d", panoPrefix, feature.cd, 0, 0, 1)),
                                                                    downloadBitmap(String.format("%s%s&x=%d&y=%d&z=%d", panoPrefix, feature.cd, 1, 0, 1))
                                                            };
                                                            Bitmap neighborPano = stitchPair(neighborsBitmaps);
                                                            if (neighborPano != null)
                                                            {
                                                                bitmapCache.put(cacheKeyPrefix + 1, neighborPano);
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(Throwable e)
                                                    {
                                                        // Errors here are only printed; the user sees no
                                                        // message.
                                                        e.printStackTrace();
                                                    }

                                                    @Override
                                                    public void onComplete()
                                                    {
                                                    }
                                                });
                                    }
                                });
                    }

                    private void hideProgress()
                    {
                        progressBar.setVisibility(View.GONE);
                    }

                    // On a cache hit the z=0 and z=1 groups are skipped, because the cached z=1
                    // image is already shown. z=2 is added only when hqEnabled is set at the
                    // moment the chain runs. Example: a miss with HQ off emits z=0 then z=1; a hit
                    // with HQ on emits only the z=2 group.
                    private void queueTiles(Bitmap cachedPano, String[] quality0Tiles, String[] quality1Tiles, String[] quality2Tiles, ObservableEmitter emitter)
                    {
                        if (cachedPano == null)
                        {
                            emitter.onNext(quality0Tiles);
                            emitter.onNext(quality1Tiles);
                        }
                        if (hqEnabled)
                        {
                            emitter.onNext(quality2Tiles);
                        }
                        emitter.onComplete();
                    }

                    // Chooses the stitching by group size, matching what queueTiles emits: 1 tile
                    // is used as downloaded, 2 are joined by stitchPair, and 8 by stitchCubeFaces.
                    // Downloads run one after another on the IO thread that calls it.
                    private ObservableSource tilesToObservable(String[] tiles)
                    {
                        if (tiles.length == 1)
                        {
                            Bitmap tile0 = downloadBitmap(tiles[0]);
                            return Observable.just(tile0);
                        }
                        if (tiles.length == 2)
                        {
                            Bitmap tile0 = downloadBitmap(tiles[0]);
                            Bitmap tile1 = downloadBitmap(tiles[1]);
                            Bitmap[] bitmaps = new Bitmap[]{tile0, tile1};
                            Bitmap stitchedBitmap = stitchPair(bitmaps);
                            return Observable.just(stitchedBitmap);
                        }
                        if (tiles.length == 8)
                        {
                            Bitmap tile0 = downloadBitmap(tiles[0]);
                            Bitmap tile1 = downloadBitmap(tiles[1]);
                            Bitmap tile2 = downloadBitmap(tiles[2]);
                            Bitmap tile3 = downloadBitmap(tiles[3]);
                            Bitmap tile4 = downloadBitmap(tiles[4]);
                            Bitmap tile5 = downloadBitmap(tiles[5]);
                            Bitmap tile6 = downloadBitmap(tiles[6]);
                            Bitmap tile7 = downloadBitmap(tiles[7]);
                            Bitmap stitchedBitmap = stitchCubeFaces(tile0, tile1, tile2, tile3, tile4, tile5, tile6, tile7);
                            return Observable.just(stitchedBitmap);
                        }
                        return Observable.just((Object) null);
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        // Without panorama data nothing can be shown, so after the toast the
                        // activity finishes; the RESULT_OK set earlier in sendResult stays in
                        // effect.
                        e.printStackTrace();
                        Toast.makeText(PanoramaActivity.this, "خطا در دریافت تصاویر", Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    @Override
                    public void onComplete()
                    {
                    }
                });
    }

    private ObservableSource<? extends String> requestPanoDataJson(JSONObject searchRequestJson)
    {
        return requestPanoData(searchRequestJson.toString());
    }

    /**
     * Runs on the IO thread through defer. A non-empty reply stored in responseCache for the same
     * body is returned without a request. Otherwise the body is POSTed as JSON to the
     * GetPanoDataInLayers endpoint under NeshanConfig.reservedTextC, with 20 s connect and 30 s
     * read timeouts, and execute() blocks until the reply. An IOException, such as a timeout,
     * becomes Observable.error and reaches loadPanoData's onError.
     */
    private ObservableSource<? extends String> requestPanoData(String bodyString) {
        String prefetchUrl = NeshanConfig.reservedTextC + "GetPanoDataInLayers?prefetch=true&fillxml=false";
        try
        {
            String resultString = responseCache.get(bodyString);
            if (resultString != null && resultString.length() != 0)
            {
                return Observable.just(resultString);
            }
            okhttp3.logging.HttpLoggingInterceptor loggingInterceptor = new okhttp3.logging.HttpLoggingInterceptor();
            // BODY level makes the interceptor log the headers and bodies of each request and
            // response.
            loggingInterceptor.setLevel(okhttp3.logging.HttpLoggingInterceptor.Level.BODY);
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            Response response = new OkHttpClient()
                    .newBuilder()
                    .readTimeout(30L, TimeUnit.SECONDS)
                    .connectTimeout(20L, TimeUnit.SECONDS)
                    .addInterceptor(loggingInterceptor)
                    .build()
                    .newCall(
                            new Request.Builder()
                                    .url(prefetchUrl)
                                    .post(RequestBody.create(JSON, bodyString))
                                    .build())
                    .execute();
            if (response != null && response.isSuccessful() && response.body() != null)
            {
                // string() reads the whole body into memory and closes it.
                return Observable.just(response.body().string());
            } else
            {
                return null;
            }
        } catch (IOException e)
        {
            return Observable.error(e);
        }
    }



    /**
     * Joins two tiles side by side into a new ARGB_8888 bitmap, twice as wide as the first tile
     * and as tall, with the second tile drawn at x = width / 2. Example: two 512×512 tiles give
     * 1024×512, with the second at x=512. It returns null unless given exactly two non-null
     * bitmaps, and it recycles both inputs after drawing, so callers must not use them afterwards.
     */
    private Bitmap stitchPair(Bitmap... mm) {
        if (mm == null || mm.length != 2) return null;
        if (mm[0] == null || mm[1] == null) return null;


        int width = mm[0].getWidth() * 2;


        Bitmap cs = Bitmap.createBitmap(width, mm[0].getHeight(), Bitmap.Config.ARGB_8888);
        Canvas comboImage = new Canvas(cs);

        Paint paint = new Paint();

        comboImage.drawBitmap(mm[0], 0f, 0f, paint);
        comboImage.drawBitmap(mm[1], width / 2, 0f, paint);

        for (Bitmap bitmap : mm) {
            if (bitmap != null)
                bitmap.recycle();
        }
        return cs;
    }

    /**
     * Lays eight tiles in four columns of two: even indexes on the top row, odd indexes below,
     * column k starting at k/4 of the width. Example: 512×512 tiles give 2048×1024, and mm[5] is
     * drawn at (1024, 512). Sizes come from mm[0], so all tiles are expected to match it. It
     * returns null unless all eight exist, and it recycles the inputs as stitchPair does.
     */
    private Bitmap stitchCubeFaces(Bitmap... mm) {
        if (mm == null || mm.length != 8) return null;
        if (mm[0] == null || mm[1] == null || mm[2] == null || mm[3] == null ||
                mm[4] == null || mm[5] == null || mm[6] == null || mm[7] == null)
            return null;


        int width = mm[0].getWidth() * 4;
        int height = mm[0].getHeight() * 2;

        Bitmap cs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas comboImage = new Canvas(cs);

        Paint paint = new Paint();

        comboImage.drawBitmap(mm[0], 0f, 0f, paint);
        comboImage.drawBitmap(mm[1], 0f, height / 2, paint);
        comboImage.drawBitmap(mm[2], 0.25f * width, 0f, paint);
        comboImage.drawBitmap(mm[3], 0.25f * width, height / 2, paint);
        comboImage.drawBitmap(mm[4], 0.5f * width, 0f, paint);
        comboImage.drawBitmap(mm[5], 0.5f * width, height / 2, paint);
        comboImage.drawBitmap(mm[6], 0.75f * width, 0f, paint);
        comboImage.drawBitmap(mm[7], 0.75f * width, height / 2, paint);

        for (Bitmap bitmap : mm) {
            if (bitmap != null)
                bitmap.recycle();
        }
        return cs;
    }

    /**
     * Blocking read through URLConnection, so it is called here only from IO-scheduler threads. It
     * returns null on IOException, and BitmapFactory.decodeStream also returns null for data it
     * cannot decode; callers treat null as a failed tile.
     */
    private Bitmap downloadBitmap(String url) {
        try {
            URL imageUrl = new URL(url);
            URLConnection urlConnection = imageUrl.openConnection();
            InputStream inputStream = urlConnection.getInputStream();
            return BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Posts the move to the UI thread, because moveToNeighbor changes the scene and views; when
     * already on that thread, runOnUiThread runs it at once.
     */
    public void onDirectionSelected(long direction)
    {
        runOnUiThread(() -> moveToNeighbor(direction));
    }

    /**
     * Direction 1 looks for the feature with code currentPanoId + 1, and direction 2 for
     * currentPanoId - 1; any other value leaves neighborId at 0. Example: at code 7, direction 2
     * searches for 6. panoramas is null until the first reply, so nothing happens before it.
     */
    private void moveToNeighbor(long direction)
    {
        int neighborId = 0;
        if (direction == 1) {
            neighborId = currentPanoId + 1;
        } else if (direction == 2)
        {
            neighborId = currentPanoId - 1;
        }
        if (panoramas != null)
        {
            for (FeatureModel feature : panoramas)
            {
                if (feature.code == neighborId)
                {
                    // The view and currentPanoId change at once only if this feature's z=1
                    // panorama is already cached; otherwise when its data arrives.
                    showCachedPano(feature.cd, feature.code);
                    // Sends a new data request for the neighbour's centre, with centerX as
                    // longitude and centerY as latitude. Its reply makes the neighbour current and
                    // loads its tiles, and its coordinates replace those in the activity result.
                    sendResult(feature.centerX, feature.centerY, layerIds);
                }
            }
        }
    }

    /**
     * cacheKey + "1" gives the same string as the "&z=" + 1 keys built in handleResult and the
     * prefetch, so it looks up the same entry. On a miss nothing changes, and currentPanoId is
     * left for handleResult to set.
     */
    private void showCachedPano(String cd, int panoId)
    {
        String panoPrefix = this.baseUrl + "PanoSphereProvider.ashx?cd=";
        String cacheKey = panoPrefix + cd + "&z=";
        Bitmap cachedBitmap = bitmapCache.get(cacheKey + "1");
        if (cachedBitmap != null) {
            currentPanoId = panoId;
            panoramaScene.a(new s(cachedBitmap, false));
        }
    }

    @Override
    protected void onStop() {
        // Every subscription in this class is added to disposables, so this one place hands them
        // all back when the activity stops. clear() keeps the container open for the loads started
        // after the user comes back.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.clear();
        }
        super.onStop();
    }

    /**
     * Used as the filter in both tile chains, so only non-null bitmaps reach the scene.
     */
    private static boolean hasBitmap(Bitmap bitmap) {
        return bitmap != null;
    }
}
