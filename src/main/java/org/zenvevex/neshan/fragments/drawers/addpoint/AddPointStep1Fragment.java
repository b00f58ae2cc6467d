/*
 * Builds the screen where a layer is picked for a new point, filling lists from database queries
 * through ServiceFactory's connection. When the activity's type is 12, one flat list shows layers
 * whose ids fall in 30000–30999. For any other type, a spinner lists categories and the list below
 * shows the layers of the selected category; the spinner position is kept in the "NESHAN"
 * preferences across visits. In both modes, tapping a layer passes that item's order value to the
 * activity's setLayerId and moves the pager one index lower.
 */
package org.zenvevex.neshan.fragments.drawers.addpoint;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import org.zenvevex.neshan.activities.drawers.AddPointActivity;
import org.zenvevex.neshan.addpoint.ui.CategoryAdapter;
import org.zenvevex.neshan.addpoint.ui.CategoryAdapter.CategoryItem;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.tools.database.ServiceFactory;

public class AddPointStep1Fragment extends AddPointBaseFragment
{
	/**
	 * categoryAdapter is filled only in category mode and stays null in group mode; groupAdapter
	 * backs the visible list in both modes and, in category mode, is refilled on each spinner
	 * selection.
	 */
	private CategoryAdapter categoryAdapter, groupAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Either loader can throw SQLException; it is caught here so the fragment still gets a
		// view.
		try
		{
            // Type 12 lists the layers directly, without the category spinner
            if (((AddPointActivity) getActivity()).getType() != 12)
                return createCategoryView(inflater);
            else
                return createGroupView(inflater);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}

		// Blank fallback view when a query fails, so onCreateView never returns null and the pager
		// page is simply empty.
		return new View(getActivity());
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser)
		{
			// setUserVisibleHint can be called while the fragment is not attached, when
			// getActivity() is null; the checks skip the title update in that case.
			if (getActivity() != null && isAdded() && getActivity() instanceof AddPointActivity)
				if (((AddPointActivity) getActivity()).getToolbar() != null)
					((AddPointActivity) getActivity()).getToolbar().setTitle(getStepTitle());
		}
	}

	public String getStepTitle()
	{
		return getString(R.string.add_step_1_title);
	}

	private View createCategoryView(LayoutInflater inflater) throws SQLException
	{
		// The loaded font is applied only to the category label.
		final Typeface fontFace = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources().getString(R.string.font_path));
		View view = inflater.inflate(R.layout.fragment_add_point_step_1, null);

		TextView categoryTextView = (TextView) view.findViewById(R.id.categoryTextView);
		final Spinner categorySpinner = (Spinner) view.findViewById(R.id.categorySpinner);
		ListView groupListView = (ListView) view.findViewById(R.id.groupListView);

		categoryTextView.setTypeface(fontFace);
		// Tapping the label opens the spinner's dropdown, so the label works as part of the
		// spinner.
		categoryTextView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				categorySpinner.performClick();
			}
		});

		// LinkedHashMap keeps categories in the query's ORDER BY order, which becomes the spinner
		// order.
		final Map<Integer, CategoryItem> categories = loadCategories();

		categoryAdapter = new CategoryAdapter(getActivity());
		categoryAdapter.addAll(categories.values());

		groupAdapter = new CategoryAdapter(getActivity());

		// The value saved by the selection listener is read back here and used as the spinner
		// position; with nothing saved the default 1 selects the second entry.
		int categorySelected = getActivity().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getInt("add_point_category_selected", 1);

		categorySpinner.setAdapter(categoryAdapter);
		categorySpinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
			{
				// The row id l is saved and also used as the adapter index on the next line, so
				// this relies on the id matching the position.
				getActivity().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().putInt("add_point_category_selected", (int) l).apply();

				// Clearing first means the list shows only the newly selected category's layers
				// instead of adding to the previous ones.
				groupAdapter.clear();
				groupAdapter.addAll(categoryAdapter.getItem((int) l).children);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView)
			{
			}
		});

		groupListView.setAdapter(groupAdapter);
		// A tap stores the layer and animates the pager to the previous index, which is how this
		// flow advances to the next step.
		groupListView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
			{
				((AddPointActivity) getActivity()).setLayerId(groupAdapter.getItem(i).order);
				((AddPointActivity) getActivity()).getViewPager().setCurrentItem(((AddPointActivity) getActivity()).getViewPager().getCurrentItem() - 1, true);
			}
		});

		// The selection is set after the listener is attached, so the selection event fills
		// groupAdapter with that category's layers.
		categorySpinner.setSelection(categorySelected);

		return view;
	}

	/**
	 * Each row of the join is one (category, layer) pair, limited to isGamification = 1 and
	 * category ids below 1000, and sorted by category order and then by link order. Rows are
	 * grouped by category id: for rows (5,"A",101), (5,"A",102), (7,"B",103) the result is
	 * category 5 with layers 101 and 102, then category 7 with layer 103. An empty result gives an
	 * empty map and an empty spinner.
	 */
	private Map<Integer, CategoryItem> loadCategories() throws SQLException
	{
		Map<Integer, CategoryItem> categories = new LinkedHashMap<>();
		Connection connection = ServiceFactory.getConnection(getActivity());
		Statement statement = connection.createStatement();
		try
		{
			ResultSet result = statement.executeQuery("" +
					"SELECT category.id as cat_id, category.name as cat_name,layers.id as layer_id,layers.title as layer_name from layers\n" +
					"join layers_categories as cl on (layers.id=cl.layer_id)\n" +
					"join category on(cl.category_id=category.id)\n" +
					" where isGamification =1 and category.id<1000\n" +
					"order by category.`order`,cl.`order` ");

			while (result.next())
			{
				int catId = result.getInt("cat_id");

				// The first row seen for a category creates its entry; later rows for the same id
				// only append children.
				if (categories.get(catId) == null)
					categories.put(catId, new CategoryItem(result.getString("cat_name"), catId));

				categories.get(catId).children.add(new CategoryItem(result.getString("layer_name"), result.getInt("layer_id")));
			}
		}
		finally
		{
			// Closing the statement also closes its result set.
			statement.close();
		}

		return categories;
	}

	/**
	 * Reuses the step-1 layout but hides the category section, so only the layer list remains.
	 */
	private View createGroupView(LayoutInflater inflater) throws SQLException
	{
		View view = inflater.inflate(R.layout.fragment_add_point_step_1, null);
		ListView groupListView = (ListView) view.findViewById(R.id.groupListView);

		view.findViewById(R.id.categoryLinearLayout).setVisibility(View.GONE);

		Map<Integer, CategoryItem> layers = loadLayers();

		groupAdapter = new CategoryAdapter(getActivity());
		groupAdapter.addAll(layers.values());

		groupListView.setAdapter(groupAdapter);
		groupListView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
			{
				((AddPointActivity) getActivity()).setLayerId(groupAdapter.getItem(i).order);
				((AddPointActivity) getActivity()).getViewPager().setCurrentItem(((AddPointActivity) getActivity()).getViewPager().getCurrentItem() - 1, true);
			}
		});

		return view;
	}

	/**
	 * Selects layers with ids 30000 to 30999 inclusive. The query has no ORDER BY, so list order
	 * follows the database's return order.
	 */
	private Map<Integer, CategoryItem> loadLayers() throws SQLException
	{
		Map<Integer, CategoryItem> layers = new LinkedHashMap<>();
		Connection connection = ServiceFactory.getConnection(getActivity());
		Statement statement = connection.createStatement();
		try
		{
			ResultSet result = statement.executeQuery("" +
					"SELECT id, title from layers where id>=30000 and id<31000"
			);

			while (result.next())
			{
				int id = result.getInt("id");

				// A repeated id keeps the first title seen and adds no second entry.
				if (layers.get(id) == null)
					layers.put(id, new CategoryItem(result.getString("title"), id));
			}
		}
		finally
		{
			// Closing the statement also closes its result set.
			statement.close();
		}

		return layers;
	}
}
