package org.zenvevex.neshan.map;

import android.content.Context;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.zenvevex.neshan.handler.AppHelper;
import org.talsario.core.MapTile;
import org.talsario.core.TileData;
import org.talsario.datasources.HTTPTileDataSource;
import org.talsario.wrappedcommons.UnsignedCharVector;

/**
 * HTTP tile source that fetches tiles itself. When offline or when a request fails, it returns an
 * empty tile marked to show its parent.
 */
public class ApiTileDataSource extends HTTPTileDataSource {

    private final OkHttpClient httpClient;
    private Context ctx;
    private final String apiKey;

    public ApiTileDataSource(Context ctx, int minZoom, int maxZoom, String baseURL) {
        // The default timeout is 8 seconds.
        this(ctx, minZoom, maxZoom, baseURL, 8);
    }

    /**
     * Creates a new HTTP tile data source.
     *
     * @param minZoom    The minimum zoom level supported by the data source.
     * @param maxZoom    The maximum zoom level supported by the data source.
     * @param baseURL    The base URL to use for fetching tiles from the remote host.
     * @param apiKey The api key to use for fetching tiles from the remote host.
     */
    public ApiTileDataSource(Context ctx, int minZoom, int maxZoom, String baseURL, int timeout, String apiKey) {
        // timeout is in seconds and is applied twice to the client.
        super(minZoom, maxZoom, baseURL);
        this.ctx = ctx;
        this.httpClient = new OkHttpClient()
                .newBuilder()
                .readTimeout(timeout, TimeUnit.SECONDS)
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .build();
        this.apiKey = apiKey;
    }

    public ApiTileDataSource(Context ctx, int minZoom, int maxZoom, String baseURL, int timeout) {
        this(ctx, minZoom, maxZoom, baseURL,timeout,"");
    }


    @Override
    public TileData loadTile(final MapTile tile) {
        // Checks connectivity before building a request, so no network call is attempted offline.
        if(!AppHelper.isPingOnline(ctx)){
            return emptyTile();
        }else {
            final String url = buildTileUrl(tile);
            Request request = null;
            try {
                request = new Request.Builder()
                        .get()
                        .url(url)
                        .header("secret", this.apiKey)
                        .build();
                Response response = httpClient.newCall(request).execute();
                // Any value other than 200 is treated like a failed request.
                if (response.code() != 200) {
                    response.close();
                    return emptyTile();
                }
                byte[] array = response.body().bytes();
                // Sized up front so every set(i) within the array length stays in range.
                UnsignedCharVector unsignedCharVector = new UnsignedCharVector(array.length);
                for (int i = 0; i < array.length; i++) {
                    unsignedCharVector.set(i, (short) array[i]);
                }
                return new TileData(unsignedCharVector);
            } catch (IOException e) {
                // on failure the parent tile is shown instead
                return emptyTile();
            }
        }
    }

    /**
     * Empty data flagged replace-with-parent.
     */
    private TileData emptyTile() {
        TileData tileData= new TileData(new UnsignedCharVector());
        tileData.setReplaceWithParent(true);
       return tileData;
    }

}
