/*
 * Loads point markers for one named layer from a SQL database and serves them as a marker data
 * source that also filters taps. The public constructor builds two marker styles from the
 * drawable, records the mode, and then starts a background task that runs queryElements and
 * loadElements. queryElements reads the layer's own table, or falls back to the shared points
 * table joined to layers. loadElements turns each row into a marker whose style follows its
 * is_transparent flag, and accept hands tapped database markers to onElementSelected.
 */
package org.zenvevex.neshan.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.overlay.DbMarkerItem;
import org.zenvevex.map.overlay.ElementFilter;
import org.zenvevex.map.overlay.MarkerDataSource;
import org.zenvevex.map.util.BitmapHelper;
import org.talsario.core.MapPos;
import org.talsario.datasources.LocalSpatialIndexType;
import org.talsario.graphics.Color;
import org.talsario.styles.MarkerStyle;
import org.talsario.styles.MarkerStyleBuilder;
import org.talsario.utils.BitmapUtils;
import org.talsario.vectorelements.Marker;
import org.talsario.vectorelements.VectorElement;
import org.talsario.wrappedcommons.VectorElementVector;

public abstract class BaseDbMarkerLayer extends MarkerDataSource implements ElementFilter{
	private final String tableName;
	final Context context;
	/**
	 * Both styles stay null until applyDrawable runs, and with a null drawable the constructor
	 * also skips loading.
	 */
	private MarkerStyle transparentStyle;
	private MarkerStyle defaultStyle;
	/**
	 * Read by queryElements on the background thread: values above 1 keep transparent points in
	 * the fallback query, while 0 or 1 drop them.
	 */
	private int mode=0;
	private final String idColumn;

	public BaseDbMarkerLayer(Context context,String tableName,Drawable markerImageDrawable,Connection connection,int mode){
		this(context,tableName,markerImageDrawable,connection,"id");
		// mode is set before the task starts because queryElements reads it when it builds the
		// fallback query.
		this.mode=mode;
		if(markerImageDrawable!=null)
			new LoadTask().execute(connection);
	}
	private BaseDbMarkerLayer(Context context,String tableName,Drawable markerImageDrawable,Connection connection,String idColumn) {
		super(MapView.PROJECTION,LocalSpatialIndexType.LOCAL_SPATIAL_INDEX_TYPE_KDTREE);
		this.tableName=tableName;
		this.context=context;
		this.idColumn=idColumn;
		if(markerImageDrawable!=null){
			applyDrawable(markerImageDrawable);
		}
	}


    public void applyDrawable(Drawable markerImageDrawable) {
    	
		Bitmap markerBitmap=BitmapHelper.toBitmap(markerImageDrawable);
		MarkerStyleBuilder styleBuilder = new MarkerStyleBuilder();

		styleBuilder
				.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(markerBitmap));
		styleBuilder.setSize(15);

		styleBuilder.setHideIfOverlapped(false);
		styleBuilder.setColor(new Color(0xFF_FF_FF_FF));

		defaultStyle = styleBuilder.buildStyle();
		// The fourth component is 0xFF/0xFF*100, which integer arithmetic makes 1*100 = 100.
		styleBuilder.setColor(new Color((short) 0xFF,(short)  0xFF,  (short) 0xFF,(short)  (0xFF/0xFF*100)));
		styleBuilder.buildStyle();

		// Built after the colour change, so it differs from defaultStyle only in that colour.
		transparentStyle = styleBuilder.buildStyle();
	}


	private class LoadTask extends AsyncTask<Connection,Void,Void>{
		@Override
		protected Void doInBackground(Connection... connections) {
			try {
				// Any SQLException is only printed, and markers reach the layer only if addAll was
				// reached.
				loadElements(connections[0]);
			} catch (SQLException e) {
				e.printStackTrace();
			}

			return null;
		}
	}

	void loadElements(Connection connection) throws SQLException {
		ResultSet resultSet=queryElements(connection);
		if(resultSet==null)
			return;
		try {
			// An empty result returns here, and the finally block still closes it.
			if(!resultSet.next())
				return;

			int colTransparent;
			try {
				colTransparent = resultSet.findColumn("is_transparent");
			}catch (SQLException e){
				// If a table has no is_transparent column, every row uses defaultStyle.
				colTransparent=-1;
			}

			VectorElementVector markers = new VectorElementVector();

			do {
				MapPos mapPos=new MapPos(resultSet.getDouble("X"),resultSet.getDouble("Y"));
				int id=resultSet.getInt(idColumn);

				DbMarkerItem dbMarkerItem=new DbMarkerItem(id,mapPos,selectStyle(resultSet,colTransparent));

				markers.add(dbMarkerItem.getMarker());
			}while (resultSet.next());

			addAll(markers);
		} finally {
			// Closing the statement also closes its result set, which covers the prepared
			// statement from the fallback branch; a result set with no statement is closed
			// directly.
			Statement statement=resultSet.getStatement();
			if(statement!=null)
				statement.close();
			else
				resultSet.close();
		}
	}

	private MarkerStyle selectStyle(ResultSet resultSet,int colTransparent) throws SQLException{
		// A column index of -1 or a stored 0 gives defaultStyle, and any other value, such as 1,
		// gives transparentStyle.
		if (colTransparent==-1||resultSet.getInt(colTransparent) == 0)
			return defaultStyle;
		else
			return transparentStyle;
	}
	
	/**
	 * Returns an open result set whose statement the caller must close, or null when both the
	 * table query and the fallback fail.
	 */
	ResultSet queryElements(Connection connection){
		ResultSet resultSet=null;
		Statement plainStatement=null;
		try {
			plainStatement=connection.createStatement();
			resultSet= plainStatement.executeQuery("SELECT *,ST_X(GEOMETRY) as x ,ST_Y(GEOMETRY) as y from " + tableName);
		} catch (SQLException e) {
			// The failed plain statement is closed here, since no result set will carry it back to
			// the caller.
			if(plainStatement!=null)
				try { plainStatement.close(); } catch (SQLException ignored) { }
			// No table of that name: read the layer's points from the shared points table instead
			try {
				String query;

				// For example, mode 2 keeps points with any is_transparent value, while mode 0 or
				// 1 keeps only those with 0; both drop rows whose is_trap isn't 0.
				if(mode>1){
					query ="SELECT points.*,ST_X(GEOMETRY) as x ,ST_Y(GEOMETRY) as y from points join layers on(points.layer_id=layers.id) where layers.`table`=?" +
							" and points.is_trap = 0";
				}else {
					query ="SELECT points.*,ST_X(GEOMETRY) as x ,ST_Y(GEOMETRY) as y from points join layers on(points.layer_id=layers.id) where layers.`table`=?" +
							" and points.is_transparent = 0 and points.is_trap = 0";
				}

				PreparedStatement statement=connection.prepareStatement(query);
				statement.setString(1,tableName);
				resultSet=statement.executeQuery();

			} catch (Exception e2) {
				e2.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return resultSet;
	}

	@Override
	public boolean accept(VectorElement element) {
		// Only markers tagged with the class name OverlayItemDb are wrapped and passed on, and
		// every other element is rejected.
		if(element instanceof Marker&&"OverlayItemDb".equals(element.getMetaDataElement("__class_name")))
			return onElementSelected(new DbMarkerItem((Marker) element));

		return false;
	}

	protected abstract boolean onElementSelected( DbMarkerItem dbMarkerItem);
}
