/*
 * Each onResume starts a LoadPointsTask. The task shows the progress bar, runs one SQL query on a
 * background thread, and in onPostExecute hands the rows to the MyPointAdapter built in
 * createView. The query joins each point to its layer, and through left joins on metadata to its
 * address and title values. When no rows come back, including when the query throws before any
 * row, showEmptyError reveals the error frame; otherwise the frame is hidden.
 */
package org.zenvevex.neshan.fragments.drawers;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.zenvevex.neshan.adapters.MyPointAdapter;
import org.zenvevex.neshan.data.profile.UserProfile;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.tools.database.ServiceFactory;

/**
 * Lists points the current player created or edited, read from the local database and newest
 * first. They are reloaded each time onResume() runs.
 */
public class MyActionPointFragment extends Fragment {

    private RecyclerView recyclerView;
    private MyPointAdapter adapter;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater);
    }

    private View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_my_action_point, null);
        recyclerView = (RecyclerView) view.findViewById(R.id.rvMain);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        progressBar = (ProgressBar) view.findViewById(com.onesignal.R.id.progressBar);
        // Created here but attached only by the first onPostExecute, so the list has no adapter
        // until the first load finishes.
        adapter = new MyPointAdapter(getActivity());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume runs a new task with its own points list, so results from separate loads
        // never mix.
        new LoadPointsTask().execute();
    }

    /**
     * Any failure, such as getView() returning null once the view is gone, is caught, and the
     * error frame stays as it was.
     */
    private void showEmptyError() {
        try {
            FrameLayout frameLayout = (FrameLayout) getView().findViewById(R.id.errorFrameLayout);
            ImageView errorImageView = (ImageView) getView().findViewById(R.id.errorImageView);
            TextView errorTextView = (TextView) getView().findViewById(R.id.errorTextView);
            errorTextView.setText(getResources().getString(R.string.point_not_found));
            Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),
                    getResources().getString(R.string.font_path));
            errorTextView.setTypeface(tf);
            errorImageView.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
            frameLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public class LoadPointsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Filled on the background thread in doInBackground and read in onPostExecute, which
         * AsyncTask runs after doInBackground returns.
         */
        private final List<MyPointAdapter.MyPoint> points = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Connection conn = ServiceFactory.getConnection(getActivity());
                // The left joins keep points that have no address or title metadata; their name or
                // description comes back null. The numbered placeholder ?1 appears twice, so the
                // single setInt binds both the creator and the editor test to the current player's
                // id.
                PreparedStatement stmt = conn.prepareStatement("SELECT  titles.value as name ,\n" +
                        "st_x(GEOMETRY) as x,st_y(GEOMETRY) as y,\n" +
                        "address.value as description,points.*,layers.`table` as type,\n" +
                        "layers.id as layer_id\n" +
                        "from points\n" +
                        "join layers ON(layers.id=points.layer_id)\n" +
                        "left join (select point_id,value\n" +
                        "from metadata as mtv\n" +
                        "join metadata_dic as mtvd on(mtv.dic_id=mtvd.id and mtvd.fieldName='address')\n" +
                        ") as address\n" +
                        "on(address.point_id=points.id)\n" +
                        "left join (select point_id,value\n" +
                        "from metadata as mtv\n" +
                        "join metadata_dic as mtvd on(mtv.dic_id=mtvd.id and mtvd.fieldName='title')\n" +
                        ") as titles\n" +
                        "on(titles.point_id=points.id)" +
                        "WHERE (points.player_id=?1 OR points.editor_id=?1) and layers.id!=20000 ORDER BY points.id desc");
                stmt.setInt(1, UserProfile.getInstance(getActivity()).getPlayerId());
                ResultSet res = stmt.executeQuery();
                while (res.next()) {
                    points.add(new MyPointAdapter.MyPoint(res.getInt("id"), res.getInt("version"),
                            res.getInt("server_id"), res.getString("name"), res.getString("description"),
                            res.getString("type"), res.getInt("x"), res.getInt("y"),
                            res.getBoolean("is_transparent")));
                }
            } catch (Exception ex) {
                // A failure partway through keeps the rows read so far, and onPostExecute still
                // runs with them. A failure before the first row leads to the empty error.
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressBar.setVisibility(View.GONE);
            adapter.setItems(points);
            // The first load attaches the adapter. Later loads reuse it and call notifyDataSetChanged().
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(adapter);
            else adapter.notifyDataSetChanged();
            // Hiding the frame on a non-empty result clears an empty state left by an earlier
            // load.
            if (points.size() == 0)
                showEmptyError();
            else if (getView() != null)
                getView().findViewById(R.id.errorFrameLayout).setVisibility(View.GONE);
        }
    }
}
