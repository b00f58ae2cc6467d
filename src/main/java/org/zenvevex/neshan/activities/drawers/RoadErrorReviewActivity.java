/*
 * Presents reported road errors one at a time so the user can accept, reject or mark each as
 * unknown, while a map shows the affected road or U-turn point. The entities list comes from the
 * intent's "entity_list" extra and is shared by reference with the pager adapter, so changes made
 * here are what the pager shows. Selecting a page updates the title, icon, map and arrow buttons,
 * and reaching page position preloadThreshold fetches another server page around centerX/centerY
 * and inserts it at the front. Submitting a verdict sends it, removes the item and rebuilds the
 * adapter, finishing once the list is empty.
 */
package org.zenvevex.neshan.activities.drawers;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.overlay.MarkerDataSource;
import org.zenvevex.neshan.model2.RoadError;
import org.zenvevex.neshan.fragments.drawers.RoadReviewFragment;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.handler.RoadTypeHelper;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.map.MapIcons;
import org.zenvevex.neshan.tools.LocationTracker;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.zenvevex.neshan.util.FontManager;
import org.talsario.core.MapBounds;
import org.talsario.core.MapPos;
import org.talsario.core.ScreenBounds;
import org.talsario.core.ScreenPos;
import org.talsario.geometry.LineGeometry;
import org.talsario.graphics.Color;
import org.talsario.layers.VectorLayer;
import org.talsario.styles.LineJointType;
import org.talsario.styles.LineStyleBuilder;
import org.talsario.styles.MarkerStyleBuilder;
import org.talsario.vectorelements.Line;
import org.talsario.vectorelements.Marker;
import org.talsario.wrappedcommons.MapPosVector;

public class RoadErrorReviewActivity extends AppCompatActivity {
    /**
     * The constant names are what gets sent, because submitReview receives name(), so renaming a
     * constant changes the value the server receives.
     */
    public enum ReviewAction {
        Accept,
        Reject,
        DontKnow
    }

    /**
     * Reads the same list object the activity holds and mutates, so items inserted or removed by
     * the activity appear here once the pager is told about the change.
     */
    public class ReviewPagerAdapter extends FragmentPagerAdapter {
        private final List<RoadError> entities;

        /**
         * Builds a new fragment whose arguments copy the entity's fields; the two enum fields
         * travel as ordinal(), so the reading side depends on the enum constant order staying the
         * same.
         */
        @Override
        public Fragment getItem(final int position) {
            final RoadReviewFragment roadReviewFragment = new RoadReviewFragment();
            final Bundle arguments = new Bundle();
            arguments.putBoolean("name", this.entities.get(position).invalidName);
            arguments.putString("newName", this.entities.get(position).newName);
            arguments.putBoolean("shapeError", this.entities.get(position).shapeError);
            arguments.putInt("directionError", this.entities.get(position).directionError.ordinal());
            arguments.putBoolean("roadPublic", this.entities.get(position).roadPublic);
            arguments.putBoolean("closed", this.entities.get(position).closed);
            arguments.putInt("limitAccessError", this.entities.get(position).limitAccessError.ordinal());
            arguments.putBoolean("uturn", this.entities.get(position).uturn);
            arguments.putString("description", this.entities.get(position).description);
            arguments.putString("highway", this.entities.get(position).highway);
            roadReviewFragment.setArguments(arguments);
            return roadReviewFragment;
        }

        @Override
        public int getCount() {
            return this.entities.size();
        }

        /**
         * FragmentPagerAdapter tags and reuses fragments by this id, so keying on the road error
         * id keeps a fragment tied to its entity even when insertions at the front shift its
         * position.
         */
        @Override
        public long getItemId(final int position) {
            return this.entities.get(position).id;
        }

        /**
         * Returning POSITION_NONE makes the pager discard and rebuild every page on
         * notifyDataSetChanged, which is needed because loading more shifts every existing
         * position.
         */
        @Override
        public int getItemPosition(final Object object) {
            return POSITION_NONE;
        }

        public ReviewPagerAdapter(final FragmentManager supportFragmentManager, final List<RoadError> entities) {
            super(supportFragmentManager);
            this.entities = entities;
        }
    }

    private ImageButton prevButton;
    private ImageButton nextButton;
    private Button acceptButton;
    private Button rejectButton;
    private Button dontKnowButton;
    private ViewPager pager;
    private ImageView iconView;
    private TextView titleView;
    private ProgressBar progressBar;
    private MapView mapView;
    /**
     * Pager position that triggers the next server page; the pager starts at the last item and the
     * user moves toward index 0, so reaching position 8 requests more.
     */
    private int preloadThreshold;
    /**
     * Set while a page request is in flight so selecting the threshold again does not start a
     * second one; it is cleared on failure or when a response adds at least one entity, and an
     * empty or null response leaves it set, so no further page is requested.
     */
    private boolean loadingMore;
    /**
     * Incremented before each request, so the first fetch asks for page 1; decremented on failure
     * so the next attempt asks for the same page again.
     */
    private int pageNumber;
    /**
     * Center sent with every page request; taken from the intent extras or, failing that, the
     * location tracker, and left at 0.0 if neither provides one.
     */
    private double centerX;
    private double centerY;
    private List<RoadError> entities;
    private MarkerDataSource vectorSource;

    public RoadErrorReviewActivity() {
        this.preloadThreshold = 8;
        this.loadingMore = false;
        this.pageNumber = 0;
        this.centerX = 0.0;
        this.centerY = 0.0;
        this.vectorSource = null;
    }

    /**
     * Only a WKT LineString is drawn; a parse failure or any other geometry type leaves
     * lineGeometry null, and then the map keeps whatever was drawn before. Coordinates are copied
     * into MapPos unchanged.
     */
    private void drawRoad(final int index) {
        final RoadError roadError = this.entities.get(index);
        final WKTReader wktReader = new WKTReader();
        LineGeometry lineGeometry = null;
        try {
            final Geometry geometry = wktReader.read(roadError.shape);
            if (geometry instanceof LineString) {
                final Coordinate[] coordinates = ((LineString)geometry).getCoordinates();
                final MapPosVector mapPosVector = new MapPosVector();
                for (int length = coordinates.length, i = 0; i < length; ++i) {
                    final Coordinate coordinate = coordinates[i];
                    mapPosVector.add(new MapPos(coordinate.x, coordinate.y));
                }
                lineGeometry = new LineGeometry(mapPosVector);
            }
        }
        catch (ParseException ex) {
            ex.printStackTrace();
        }
        if (lineGeometry != null) {
            // The data source and its layer are created on the first successful draw and reused
            // afterwards, so only one layer is ever added.
            if (this.vectorSource == null) {
                this.vectorSource = new MarkerDataSource(MapView.PROJECTION);
                this.mapView.getLayers().add(new VectorLayer(this.vectorSource));
            }
            // Clears the previous entity's drawing so each page shows only its own road.
            this.vectorSource.removeAll();
            // The point is used only when the U-turn flag is set and both coordinates are
            // positive; the line geometry must still parse for this branch to be reached. The
            // marker is size 15, white at alpha 200, and stays visible when overlapped.
            if (roadError.uturn && roadError.x > 0.0 && roadError.y > 0.0) {
                // A U-turn error is shown as a point marker
                final MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
                markerStyleBuilder.setSize(15.0f);
                markerStyleBuilder.setHideIfOverlapped(false);
                markerStyleBuilder.setColor(new Color(android.graphics.Color.argb(200, 255, 255, 255)));
                markerStyleBuilder.setPlacementPriority(2);
                this.vectorSource.add(new Marker(new MapPos(roadError.x, roadError.y), markerStyleBuilder.buildStyle()));
            }
            else if (roadError.closed || roadError.invalidName || roadError.roadPublic || roadError.shapeError
                    || roadError.limitAccessError != RoadError.LimitAccessErrorType.None
                    || roadError.directionError != RoadError.DirectionErrorType.None
                    || !com.google.common.base.Strings.isNullOrEmpty(roadError.description)) {
                final LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
                lineStyleBuilder.setWidth(8.0f);
                lineStyleBuilder.setLineJointType(LineJointType.LINE_JOINT_TYPE_ROUND);
                lineStyleBuilder.setStretchFactor(10.0f);
                lineStyleBuilder.setColor(new Color(1610671615));
                this.vectorSource.add(new Line(lineGeometry, lineStyleBuilder.buildStyle()));
            }
            this.vectorSource.notifyChanged();
            final MapBounds mapBounds = new MapBounds(this.vectorSource.getDataExtent().getMin(), this.vectorSource.getDataExtent().getMax());
            // A third of the view on each side is kept as margin, so the road fits the middle
            // third; for a 900 by 600 view the target box runs from (300,200) to (600,400).
            final int marginX = this.mapView.getWidth() / 3;
            final int marginY = this.mapView.getHeight() / 3;
            // A zero margin means the view is narrower than 3 pixels, which is the case before
            // layout, when getWidth() returns 0.
            if (marginX != 0) {
                this.mapView.moveToFitBounds(mapBounds, new ScreenBounds(new ScreenPos(marginX, marginY), new ScreenPos(this.mapView.getWidth() - marginX, this.mapView.getHeight() - marginY)), true, 0.5f);
                return;
            }
            // The map has not been laid out yet; retry fitting the bounds later
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final MapBounds mapBounds = new MapBounds(RoadErrorReviewActivity.this.vectorSource.getDataExtent().getMin(), RoadErrorReviewActivity.this.vectorSource.getDataExtent().getMax());
                    final int marginX = RoadErrorReviewActivity.this.mapView.getWidth() / 3;
                    final int marginY = RoadErrorReviewActivity.this.mapView.getHeight() / 3;
                    if (marginX != 0) {
                        RoadErrorReviewActivity.this.mapView.moveToFitBounds(mapBounds, new ScreenBounds(new ScreenPos(marginX, marginY), new ScreenPos(RoadErrorReviewActivity.this.mapView.getWidth() - marginX, RoadErrorReviewActivity.this.mapView.getHeight() - marginY)), true, 0.5f);
                    }
                }
            }, 1500L);
        }
    }

    /**
     * Besides binding the views, this creates the empty entity list that setupMapAndData keeps if
     * the intent carries no list; it must run before the other setup methods.
     */
    private void findViews() {
        this.mapView = (MapView)this.findViewById(R.id.map);
        this.pager = (ViewPager)this.findViewById(R.id.vpMain);
        this.titleView = (TextView)this.findViewById(R.id.tvTitle);
        this.iconView = (ImageView)this.findViewById(R.id.ivIcon);
        this.nextButton = (ImageButton)this.findViewById(R.id.ibRight);
        this.prevButton = (ImageButton)this.findViewById(R.id.ibLeft);
        this.acceptButton = (Button)this.findViewById(R.id.btnAccept);
        this.rejectButton = (Button)this.findViewById(R.id.btnReject);
        this.dontKnowButton = (Button)this.findViewById(R.id.btnDoNotKnow);
        this.progressBar = (ProgressBar)this.findViewById(R.id.pBar);
        this.entities = new ArrayList<RoadError>();
    }

    private void setupListeners() {
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                // Moves forward only when not on the last page; changing the page also fires
                // onPageSelected, which recalculates both arrows, and this listener then sets the
                // arrows again.
                if (RoadErrorReviewActivity.this.pager.getCurrentItem() < RoadErrorReviewActivity.this.pager.getAdapter().getCount() - 1) {
                    RoadErrorReviewActivity.this.pager.setCurrentItem(RoadErrorReviewActivity.this.pager.getCurrentItem() + 1);
                    RoadErrorReviewActivity.this.prevButton.setColorFilter(RoadErrorReviewActivity.this.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                    RoadErrorReviewActivity.this.prevButton.setVisibility(View.VISIBLE);
                }
                if (RoadErrorReviewActivity.this.pager.getCurrentItem() == RoadErrorReviewActivity.this.pager.getAdapter().getCount() - 1) {
                    RoadErrorReviewActivity.this.nextButton.setVisibility(View.INVISIBLE);
                    return;
                }
                RoadErrorReviewActivity.this.nextButton.setVisibility(View.VISIBLE);
            }
        });
        this.prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                // Mirrors the next button: moves back only when not on the first page and hides
                // the back arrow once index 0 is reached.
                if (RoadErrorReviewActivity.this.pager.getCurrentItem() > 0) {
                    RoadErrorReviewActivity.this.pager.setCurrentItem(RoadErrorReviewActivity.this.pager.getCurrentItem() - 1);
                    RoadErrorReviewActivity.this.nextButton.setColorFilter(RoadErrorReviewActivity.this.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                    RoadErrorReviewActivity.this.nextButton.setVisibility(View.VISIBLE);
                }
                if (RoadErrorReviewActivity.this.pager.getCurrentItem() == 0) {
                    RoadErrorReviewActivity.this.prevButton.setVisibility(View.INVISIBLE);
                    return;
                }
                RoadErrorReviewActivity.this.prevButton.setVisibility(View.VISIBLE);
            }
        });
        this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            private void loadMoreIfNeeded(final int position) {
                // Exact equality means the load is triggered only when that exact position is
                // selected; pages are selected one at a time by arrows or swipes.
                if (position == RoadErrorReviewActivity.this.preloadThreshold && !RoadErrorReviewActivity.this.loadingMore) {
                    RoadErrorReviewActivity.this.loadingMore = true;
                    ++RoadErrorReviewActivity.this.pageNumber;
                    // The request carries the login token, the new page number and the center from
                    // setupMapAndData.
                    ServiceFactory.getNeshanService().getRoadErrors(AppHelper.getLoginToken(RoadErrorReviewActivity.this.getBaseContext()), RoadErrorReviewActivity.this.pageNumber, RoadErrorReviewActivity.this.centerX, RoadErrorReviewActivity.this.centerY).enqueue(new Callback<List<RoadError>>() {
                        @Override
                        public void onFailure(final Call<List<RoadError>> call, final Throwable t) {
                            t.printStackTrace();
                            --RoadErrorReviewActivity.this.pageNumber;
                            RoadErrorReviewActivity.this.loadingMore = false;
                        }
                        
                        @Override
                        public void onResponse(final Call<List<RoadError>> call, final Response<List<RoadError>> response) {
                            if (response != null && response.body() != null) {
                                // Size before insertion, compared afterwards to detect whether the
                                // response added anything.
                                final int size = RoadErrorReviewActivity.this.entities.size();
                                // New entities go in front; the current page is shifted to stay on the same entity
                                final Iterator<RoadError> iterator = response.body().iterator();
                                while (iterator.hasNext()) {
                                    // Each item is inserted at index 0, so the batch ends up
                                    // reversed at the front: a response [a, b, c] gives [c, b, a,
                                    // old items...].
                                    RoadErrorReviewActivity.this.entities.add(0, iterator.next());
                                }
                                if (RoadErrorReviewActivity.this.entities.size() > size) {
                                    RoadErrorReviewActivity.this.loadingMore = false;
                                    RoadErrorReviewActivity.this.pager.getAdapter().notifyDataSetChanged();
                                    // Shifting by the batch size keeps the same entity on screen;
                                    // at position 8 with 10 new items, the pager jumps to 18
                                    // without animation. Position 18 is not the threshold, so no
                                    // new load starts.
                                    RoadErrorReviewActivity.this.pager.setCurrentItem(response.body().size() + RoadErrorReviewActivity.this.pager.getCurrentItem(), false);
                                }
                            }
                        }
                    });
                }
            }
            
            @Override
            public void onPageScrollStateChanged(final int state) {
            }
            
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }
            
            @Override
            public void onPageSelected(final int currentItem) {
                // Display is updated first, then the arrows, then the threshold check, all using
                // the newly selected index.
                RoadErrorReviewActivity.this.showEntity(currentItem);
                RoadErrorReviewActivity.this.updateNavButtons();
                this.loadMoreIfNeeded(currentItem);
            }
        });
        this.acceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                RoadErrorReviewActivity.this.submitReview(ReviewAction.Accept.name());
            }
        });
        this.rejectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                RoadErrorReviewActivity.this.submitReview(ReviewAction.Reject.name());
            }
        });
        this.dontKnowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                RoadErrorReviewActivity.this.submitReview(ReviewAction.DontKnow.name());
            }
        });
    }

    private void setupMapAndData() {
        this.mapView.getOptions().setRotatable(false);
        // Keeps one page on each side of the current one alive in memory.
        this.pager.setOffscreenPageLimit(1);
        this.centerX = this.getIntent().getDoubleExtra("X", 0.0);
        this.centerY = this.getIntent().getDoubleExtra("Y", 0.0);
        // A zero in either coordinate counts as missing and triggers the location tracker
        // fallback.
        if (this.centerX == 0.0 || this.centerY == 0.0) {
            final LocationTracker tracker = LocationTracker.getInstance(this, MapView.PROJECTION);
            tracker.start();
            final MapPos position = tracker.getPosition();
            if (position != null) {
                this.centerX = position.getX();
                this.centerY = position.getY();
            }
        }
        this.progressBar.setVisibility(View.GONE);
        // The extra is read as a raw list and used directly as the entity list, replacing the
        // empty one from findViews.
        final ArrayList list = this.getIntent().getParcelableArrayListExtra("entity_list");
        if (list != null) {
            this.entities = list;
        }
        this.pager.setAdapter(new ReviewPagerAdapter(this.getSupportFragmentManager(), this.entities));
        // Starts on the last entity so that moving backward leads toward index 0 and the preload
        // threshold.
        this.pager.setCurrentItem(this.entities.size() - 1, false);
        // showEntity indexes the list, so it is skipped when there is nothing to show.
        if (!this.entities.isEmpty()) {
            this.showEntity(this.entities.size() - 1);
        }
        this.updateNavButtons();
    }

    private void setupViews() {
        // The next arrow starts hidden because the pager opens on the last item; updateNavButtons
        // later sets both arrows from the actual position.
        FontManager.applyFont(this);
        this.acceptButton.getBackground().setColorFilter(this.getResources().getColor(R.color.validatation_green), PorterDuff.Mode.SRC_ATOP);
        this.rejectButton.getBackground().setColorFilter(this.getResources().getColor(R.color.validatation_red), PorterDuff.Mode.SRC_ATOP);
        this.dontKnowButton.getBackground().setColorFilter(this.getResources().getColor(R.color.deep_gray), PorterDuff.Mode.SRC_ATOP);
        this.nextButton.setVisibility(View.INVISIBLE);
    }

    private void showEntity(final int index) {
        // Uses the old road name as the title, falling back to the no-name string when it is null
        // or empty.
        if (this.entities.get(index).oldName != null && this.entities.get(index).oldName.length() > 0) {
            this.titleView.setText(this.entities.get(index).oldName);
        }
        else {
            this.titleView.setText(R.string.road_no_name);
        }
        // The icon is chosen from the entity's highway value after conversion to a street type.
        this.iconView.setImageDrawable(MapIcons.getIcon(this.getBaseContext(), RoadTypeHelper.toStreetType(this.entities.get(index).highway)));
        this.drawRoad(index);
    }

    /**
     * Sends the verdict for the current entity, then removes it locally without waiting for the
     * reply, whose outcome is ignored. An empty list just closes the screen.
     */
    private void submitReview(final String reviewAction) {
        if (this.entities.size() == 0) {
            this.finish();
            return;
        }
        final int currentItem = this.pager.getCurrentItem();
        ServiceFactory.getNeshanService().setRoadErrorValidation(this.entities.get(currentItem).id, AppHelper.getLoginToken(this.getBaseContext()), reviewAction).enqueue(new Callback<Boolean>() {
            @Override
            public void onFailure(final Call<Boolean> call, final Throwable t) {
            }
            
            @Override
            public void onResponse(final Call<Boolean> call, final Response<Boolean> response) {
            }
        });
        this.entities.remove(currentItem);
        // The next entity shown is the previous one, or the new index 0 when the first was
        // removed; removing at 5 shows 4, and removing at 0 shows the item that moved into 0.
        int nextIndex = currentItem;
        if (currentItem > 0) {
            nextIndex = currentItem - 1;
        }
        if (this.entities.size() != 0) {
            // Clearing the adapter before setting a new one makes the pager drop its existing
            // pages so they are rebuilt from the shortened list.
            this.pager.setAdapter(null);
            this.pager.setAdapter(new ReviewPagerAdapter(this.getSupportFragmentManager(), this.entities));
            try {
                // Pauses the calling thread for 100 ms before selecting the next page.
                Thread.sleep(100L);
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            this.pager.setCurrentItem(nextIndex);
            // Called directly so the title, icon and map reflect nextIndex without relying on the
            // pager reporting a page change.
            this.showEntity(nextIndex);
            this.updateNavButtons();
            return;
        }
        // Reached only when the last entity has been reviewed.
        Toast.makeText(this, R.string.review_tnx_for_taking_part, Toast.LENGTH_SHORT).show();
        this.finish();
    }

    /**
     * Both arrows are hidden first, then back is shown unless on the first page and next unless on
     * the last; with a single entity both stay hidden.
     */
    private void updateNavButtons() {
        this.prevButton.setVisibility(View.INVISIBLE);
        this.nextButton.setVisibility(View.INVISIBLE);
        if (this.pager.getCurrentItem() != 0) {
            this.prevButton.setVisibility(View.VISIBLE);
        }
        if (this.pager.getCurrentItem() != this.pager.getAdapter().getCount() - 1) {
            this.nextButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Order matters: findViews binds the views and creates the list, setupViews styles the
     * buttons, setupMapAndData fills the pager, and setupListeners runs last.
     */
    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_road_error_review);
        this.findViews();
        this.setupViews();
        this.setupMapAndData();
        this.setupListeners();
    }
}
