/*
 * Lists the routes saved in the route store, lets the user open one, delete one or clear them all,
 * and closes itself once nothing is left. initComponents sets the layout and the ListView.
 * initData wires the back and clear-all controls. initListeners loads the routes into an
 * ItemListAdapter and is called again after each delete to refresh the list. Tapping a row hands
 * that route's storeId back to the calling activity as the result.
 */
package org.zenvevex.neshan.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.zenvevex.neshan.core.BaseActivity;
import org.zenvevex.neshan.core.ItemListAdapter;
import org.zenvevex.neshan.handler.OptionDialog;
import org.zenvevex.neshan.handler.RouteCache;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.routing.cache.RoutingUtils;
import org.zenvevex.neshan.util.FontManager;

public class SavedRouteActivity extends BaseActivity {
    /**
     * Set in initComponents and read by initListeners, which needs it non-null to attach or
     * refresh the adapter.
     */
    private ListView listView;

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {
        findViewById(R.id.tvBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.tvClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirmation dialog: the first button only dismisses it, and the second wipes
                // every stored route.
                new OptionDialog(SavedRouteActivity.this, "حذف همه", "آیا می\u200cخواهید تمام مسیریابی\u200cهای ذخیره شده حذف شود؟", null, null,
                        new OptionDialog.DialogButton("خیر", new OptionDialog.DialogAction() {
                            @Override
                            public void run() {
                                getDialog().dismiss();
                            }
                        }),
                        new OptionDialog.DialogButton("بله", R.color.theme_color, new OptionDialog.DialogAction() {
                            @Override
                            public void run() {
                                // The store is cleared before the screen finishes, and no result
                                // is set, so the caller gets no route id from this path.
                                RouteCache.getInstance(SavedRouteActivity.this).clear();
                                getDialog().dismiss();
                                SavedRouteActivity.this.finish();
                            }
                        }), null);
            }
        });
    }

    @Override
    protected void initComponents() {
        // The layout must be set here before any findViewById call in initData or initListeners.
        setContentView(R.layout.saved_route_activity);
        listView = (ListView) findViewById(R.id.lvMain);
    }

    @Override
    protected void initListeners() {
        List<org.zenvevex.neshan.routing.cache.RouteCache> list = RouteCache.getInstance(this).getRoutes();
        if (list.size() > 0) {
            // On a refresh the existing adapter is fed the new list and notified; a new adapter is
            // built only when none of this type is attached yet.
            if (listView.getAdapter() != null && listView.getAdapter() instanceof ItemListAdapter) {
                ((ItemListAdapter) listView.getAdapter()).setItems(list);
                ((ItemListAdapter) listView.getAdapter()).notifyDataSetChanged();
            } else {
                listView.setAdapter(new ItemListAdapter(list) {
                    @Override
                    public View getView(final int position, View converterView, ViewGroup parent) {
                        // Rows are inflated and given the app font only when no recycled view is
                        // offered; everything below is rebound on every call so that text, icon
                        // and listeners refer to the current position.
                        if (converterView == null) {
                            converterView = LayoutInflater.from(SavedRouteActivity.this).inflate(R.layout.saved_route_activity_row, parent, false);
                            FontManager.applyFontToViews(SavedRouteActivity.this, (ViewGroup) converterView);
                        }
                        ((TextView) converterView.findViewById(R.id.tvFrom)).setText(((org.zenvevex.neshan.routing.cache.RouteCache) getItems().get(position)).fromName);
                        ((TextView) converterView.findViewById(R.id.tvTo)).setText(((org.zenvevex.neshan.routing.cache.RouteCache) getItems().get(position)).toName);

                        ImageButton delButton = (ImageButton) converterView.findViewById(R.id.ibDelete);
                        // SRC_ATOP tints the opaque pixels of the delete icon with the theme
                        // color.
                        delButton.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                        delButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Removes the route by storeId and then reruns initListeners: with
                                // rows left, the adapter gets the shorter list, and if this was
                                // the last row the empty branch shows its toast and closes the
                                // screen.
                                RouteCache.getInstance(SavedRouteActivity.this).remove(((org.zenvevex.neshan.routing.cache.RouteCache) getItems().get(position)).storeId);
                                initListeners();
                            }
                        });

                        ImageView ivIcon = (ImageView) converterView.findViewById(R.id.ivIcon);
                        // routeType must be the exact name of a RoutingType constant, because
                        // valueOf throws IllegalArgumentException for any other string and
                        // NullPointerException for null.
                        ivIcon.setImageResource(getRoutingIcon(((org.zenvevex.neshan.routing.cache.RouteCache) getItems().get(position)).routeType));
                        ivIcon.setColorFilter(getResources().getColor(getRoutingColor(((org.zenvevex.neshan.routing.cache.RouteCache) getItems().get(position)).routeType)), PorterDuff.Mode.SRC_ATOP);

                        converterView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Tapping a row returns its storeId under the "id" extra with
                                // RESULT_OK and closes the screen, so the caller can read the
                                // route id.
                                Intent intent = new Intent();
                                intent.putExtra("id", ((org.zenvevex.neshan.routing.cache.RouteCache) getItems().get(position)).storeId);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        });
                        return converterView;
                    }

                    // Maps a route type name to a color resource; for example ROUTING_TYPE_BUS
                    // yields R.color.routing_bus, and only a constant not listed here falls
                    // through to theme_color.
                    private int getRoutingColor(String type) {
                        switch (RoutingUtils.RoutingType.valueOf(type)) {
                            case ROUTING_TYPE_BIKE:
                                return R.color.routing_bike;
                            case ROUTING_TYPE_BUS:
                                return R.color.routing_bus;
                            case ROUTING_TYPE_CAR:
                                return R.color.routing_car;
                            case ROUTING_TYPE_TAXI:
                                return R.color.routing_taxi;
                            case ROUTING_TYPE_WALK:
                                return R.color.routing_walk;
                            case ROUTING_TYPE_HYBRID:
                                return R.color.routing_hybrid;
                            default:
                                return R.color.theme_color;
                        }
                    }

                    // Does the same lookup for the row icon; the default case returns the bike
                    // icon.
                    private int getRoutingIcon(String type) {
                        switch (RoutingUtils.RoutingType.valueOf(type)) {
                            case ROUTING_TYPE_BIKE:
                                return R.drawable.ic_directions_bike_white_24dp;
                            case ROUTING_TYPE_BUS:
                                return R.drawable.ic_directions_bus_white_24dp;
                            case ROUTING_TYPE_CAR:
                                return R.drawable.ic_directions_car_white_24dp;
                            case ROUTING_TYPE_TAXI:
                                return R.drawable.ic_directions_taxi_white_24dp;
                            case ROUTING_TYPE_WALK:
                                return R.drawable.ic_directions_walk_white_24dp;
                            case ROUTING_TYPE_HYBRID:
                                return R.drawable.ic_directions_hybrid_white_24dp;
                            default:
                                return R.drawable.ic_directions_bike_white_24dp;
                        }
                    }
                });
            }
        } else {
            // A null adapter means no list was ever shown, so the toast says nothing is saved; a
            // non-null adapter means the list was emptied by deletes, so a different toast reports
            // that all routes are gone.
            if (listView.getAdapter() == null) {
                Toast.makeText(this, "هیج مسیری ذخیره نشده است", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "تمام مسیرها حذف شده است", Toast.LENGTH_SHORT).show();
            }
            // The screen closes whenever the list is empty, without setting a result.
            finish();
        }
    }
}
