/*
 * Shows the user's saved favorites. The constructor starts a background AsyncTask that reads them
 * with FavoriteHelper and lets each PoiItem add itself to this data source. Tapping any element
 * reads its "id" metadata as an int and opens MainActivity2's point detail view on the UI thread.
 */
package org.zenvevex.neshan.layers;

import android.content.Context;
import android.os.AsyncTask;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.overlay.ElementFilter;
import org.zenvevex.map.overlay.MarkerDataSource;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.handler.FavoriteHelper;
import org.zenvevex.neshan.map.markers.PoiItem;
import org.talsario.vectorelements.VectorElement;

public class FavoritesLayer extends MarkerDataSource implements ElementFilter {
    private final Context context;


    public FavoritesLayer(Context context) {
        super(MapView.projection);
        this.context = context;
        new FavoritesLoadTask().execute();
    }

    @Override
    public boolean accept(final VectorElement element) {
        try {
            ((MainActivity2) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity2) context).showPointDetail(Integer.parseInt(element.getMetaDataElement("id")), false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // False is returned for every element, including ones whose detail view was just posted.
        return false;
    }

    private class FavoritesLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            loadFavorites(params);
            return null;

        }

        /**
         * Runs on the AsyncTask worker thread, so the markers arrive after the constructor has
         * returned.
         */
        protected Void loadFavorites(Void... voids) {

            for (PoiItem poiItem: FavoriteHelper.getFavorites(context)) {
                poiItem.addToLayer(context, FavoritesLayer.this);
            }

            return null;
        }
    }
}
