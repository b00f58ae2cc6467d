/*
 * Stores favorite places in the private SharedPreferences file "FAVORITE", one entry per place:
 * the key is the place id as a decimal string and the value is "name/x/y". toggleFavorite checks
 * whether a non-empty value exists and hands off to removeFavorite or addFavorite. Those two also
 * swap the button's top icon, tint it and show a toast. isFavorite uses the same non-empty test,
 * and getFavorites parses every entry back into PoiItem objects.
 */
package org.zenvevex.neshan.handler;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;

import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.map.markers.PoiItem;
import org.talsario.core.MapPos;

public class FavoriteHelper {
    public static void toggleFavorite(Context context, PoiItem destination, Button fabFave) {
        SharedPreferences sharedPref = context.getSharedPreferences("FAVORITE", Context.MODE_PRIVATE);
        // An absent key returns the default "", so an empty value counts as not favorite, here and
        // in isFavorite.
        String value = sharedPref.getString("" + destination.getId(), "");
        if (!value.equals("")) {
            removeFavorite(context, destination, fabFave);
        } else {
            addFavorite(context, destination, fabFave);
        }
    }

    private static void removeFavorite(Context context, PoiItem destination, Button fabFave) {
        SharedPreferences sharedPref = context.getSharedPreferences("FAVORITE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("" + destination.getId());
        editor.apply();
        // Slot 1 of the compound drawables is the top one, which the next line tints.
        fabFave.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.ic_list_add_black_24dp), null, null);
        // mutate gives this button its own drawable state, so the color filter does not tint other
        // views that use the same resource.
        fabFave.getCompoundDrawables()[1].mutate().setColorFilter(context.getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        Toast.makeText(context, context.getString(R.string.unfavored), Toast.LENGTH_SHORT).show();
    }

    private static void addFavorite(Context context, PoiItem destination, Button fabFave) {
        SharedPreferences sharedPref = context.getSharedPreferences("FAVORITE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Example: id 12, name "Cafe" and position (51.4, 35.7) are stored as key "12" with value
        // "Cafe/51.4/35.7".
        editor.putString("" + destination.getId(), destination.getName() + "/" + destination.getPosition().getX() + "/" + destination.getPosition().getY());
        editor.apply();
        fabFave.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.ic_list_remove_black_24dp), null, null);
        fabFave.getCompoundDrawables()[1].mutate().setColorFilter(context.getResources().getColor(R.color.fave), PorterDuff.Mode.SRC_ATOP);
        Toast.makeText(context, context.getString(R.string.favored), Toast.LENGTH_SHORT).show();
    }

    public static boolean isFavorite(Context context, int poiID) {
        SharedPreferences sharedPref = context.getSharedPreferences("FAVORITE", Context.MODE_PRIVATE);
        String value = sharedPref.getString("" + poiID, "");
        return !value.equals("");
    }

    public static ArrayList<PoiItem> getFavorites(Context context) {
        ArrayList<PoiItem> favs = new ArrayList<>();
        SharedPreferences sharedPref = context.getSharedPreferences("FAVORITE", Context.MODE_PRIVATE);
        Map<String, ?> allValues = sharedPref.getAll();
        for (Map.Entry<String, ?> pairs : allValues.entrySet()) {
            String data = pairs.getValue().toString();
            // Slashes are searched from the end so that a name containing '/' stays whole: for
            // "A/B/51.4/35.7", yIndex is 8, xIndex is 3 and the name is "A/B".
            int yIndex = data.lastIndexOf('/');
            int xIndex = data.lastIndexOf('/', yIndex - 1);
            String name = data.substring(0, xIndex);
            double lat = Double.parseDouble(data.substring(xIndex + 1, yIndex));
            double lon = Double.parseDouble(data.substring(yIndex + 1));
            MapPos position = new MapPos(lat, lon);
            // The key becomes the id, and the other text fields are empty because only the name
            // and position are stored.
            PoiItem item = new PoiItem(Integer.parseInt(pairs.getKey()), position, "", "", name, "");
            favs.add(item);

        }
        return favs;
    }
}
