/*
 * Stores map points in a SQL database reached through the JDBC connection from ServiceFactory,
 * together with their metadata rows and a players name table, and keeps a PointIndexer in step
 * with the metadata. savePoint is the main write path: inside a manual transaction it looks the
 * point up by server id, then either updates it (only when the incoming version is not older) or
 * inserts it, records player and editor names, and rewrites the point's metadata. Metadata writes
 * reindex the point through the indexer unless it is a trap, and every delete removes the point
 * from the indexer. The connection, the indexer and the in-memory name cache are shared by all
 * methods of one instance.
 */
package org.zenvevex.neshan.data.dao;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.index.PointIndexer;
import org.zenvevex.neshan.data.profile.UserProfile;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.talsario.core.MapPos;

/**
 * This class is responsible for accessing database and fill it with point data.
 */
public class PointDao implements Dao {

    /**
     * Last name written per player id, so savePlayerName can skip repeated REPLACE statements; it
     * is filled only by this instance and never cleared.
     */
    private final Map<Integer, String> playerNames = new HashMap<>();
    private final Context context;
    private final Connection connection;
    private PointIndexer metadataStore = null;

    /**
     * Create data access object for points.
     * @param context application context
     */
    public PointDao(Context context) {
        this.context = context;

        // init database
        connection = ServiceFactory.getConnection(context);
        // The indexer is built with this same connection object.
        metadataStore = new PointIndexer(context, connection);
    }

    /**
     * Updates the point having the given server id, or inserts a new one, in a single transaction.
     * @return the local id of the point, or 0 when the transaction was rolled back.
     */
    public synchronized int savePoint(MapPos position, int layerId, boolean hasImpact, int playerId, String playerName, int serverId, int version, int editorId, String editorName, int group, Map<Integer, String> properties, boolean isTrap) throws IOException, SQLException {
        // Runs with autocommit off. SQLiteException rolls back and returns 0. SQLException and
        // IOException roll back and propagate to the caller.
        int id = 0;
        try {
            // Autocommit is turned off before the lookup so that the point row, player names and
            // metadata commit or roll back as one unit; the finally block turns it back on.
            connection.createStatement().execute("SET AUTOCOMMIT OFF");
            PreparedStatement ps = connection.prepareStatement("SELECT id FROM points WHERE server_id=?");
            ps.setInt(1, serverId);
            ResultSet r = ps.executeQuery();
            // Only the write and the commit run under the application-wide lock.
            synchronized (NeshanApplication.lock) {
                if (r.next()) {
                    id = updatePoint(r.getInt(1), position, layerId, hasImpact, playerId, playerName, serverId, version, editorId, editorName, group, properties,isTrap);
                } else {
                    id = insertPoint(position, layerId, hasImpact, playerId, playerName, serverId, version, editorId, editorName, group, properties,isTrap);
                }
                connection.createStatement().execute("Commit");
            }
        }catch (SQLiteException e){
            e.printStackTrace();
            connection.createStatement().execute("ROLLBACK ");
            return 0;
        } catch (SQLException | IOException e) {
            connection.createStatement().execute("ROLLBACK ");
            throw e;
        }
        finally {
            try {
                // Runs on every exit, including the early return of 0, and a failure here is only
                // printed so it cannot hide the real result or exception.
                connection.createStatement().execute("SET AUTOCOMMIT ON");
            }catch (Exception e){
                e.printStackTrace();
            }
        }
            return id;
    }

    /**
     * Sets a validation status for a point.
     * @param id The id of point to validated
     * @param validate The status of validation.
     * @throws SQLException Whenever a database error occurs.
     */
    public void setValidated(int id, int validate) throws SQLException {
        // The value is stored as given; any update applied by updatePoint resets is_validate to
        // null.
        PreparedStatement ps = connection.prepareStatement("UPDATE points set is_validate=? WHERE id=?");
        ps.setInt(1, validate);
        ps.setInt(2, id);
        ps.execute();

    }

    private int updatePoint(int id, MapPos position, int layerId, boolean hasImpact, int playerId, String playerName, int serverId, int version, int editorId, String editorName, int group, Map<Integer, String> properties,boolean isTrap) throws IOException, SQLException {
        // ?6 is bound once and used twice. An incoming version older than the stored one leaves
        // the row untouched. is_trap<=?10 means a trap row is only overwritten when isTrap is
        // true. Metadata is replaced below only if the row matched.
        PreparedStatement ps = connection.prepareStatement("UPDATE points SET GEOMETRY=ST_GEOMFROMTEXT(?1,3857)" +
                " ,server_id=?2,is_transparent=?3,player_id=?4, layer_id=?5,version=?6,editor_id=?7, `group`=?8, is_validate=null WHERE id=?9 and version<=?6 " +
                " and is_trap<=?10 ");

        // Locale.US keeps a dot as decimal separator in the WKT text, e.g. position (5.5, 3) gives
        // "POINT(5.500000 3.000000)", read in the Web Mercator SRID 3857.
        ps.setString(1, String.format(Locale.US, "POINT(%f %f)", position.getX(), position.getY()));
        // A zero id means none and is stored as NULL; the player and editor ids below follow the
        // same rule.
        if (serverId == 0)
            ps.setNull(2, Types.INTEGER);
        else
            ps.setInt(2, serverId);

        ps.setInt(3, hasImpact ? 1 : 0);

        if (playerId == 0)
            ps.setNull(4, Types.INTEGER);
        else
            ps.setInt(4, playerId);

        ps.setInt(5, layerId);
        ps.setInt(6, version);

        if (editorId == 0)
            ps.setNull(7, Types.INTEGER);
        else
            ps.setInt(7, editorId);

        ps.setInt(8, group);
        ps.setInt(9, id);
        ps.setBoolean(10, isTrap);
        // Names are saved before the update runs, so they are written even when the version or
        // trap check rejects the row.
        if (playerName != null) {
            savePlayerName(playerId, playerName);
        }

        if (editorName != null) {
            savePlayerName(editorId, editorName);
        }

        // No matched row leaves metadata and index untouched, and the given local id is still
        // returned.
        if (ps.executeUpdate() == 0)
            return id;

        // Deleting metadata first drops the point from the indexer; insertMetadata adds it back
        // only when isTrap is false.
        deleteMetadata(id);
        insertMetadata(id, properties,isTrap);

        return id;
    }

    private void savePlayerName(int playerId, String playerName) throws SQLException {
        // Id 0 stands for no player, so nothing is stored.
        if (playerId == 0)
            return;

        // A cached identical name skips the write; a new or changed name is written and then
        // cached.
        if (playerNames.get(playerId) != null && playerNames.get(playerId).equals(playerName))
            return;

        // The numbered parameters put the id first and the name second in the row values.
        PreparedStatement ps = connection.prepareStatement("REPLACE into players values(?2,?1)");
        ps.setString(1, playerName);
        ps.setInt(2, playerId);
        ps.execute();
        playerNames.put(playerId, playerName);
    }

    private void deleteMetadata(int id) throws IOException, SQLException {
        PreparedStatement ps = connection.prepareStatement("DELETE FROM metadata WHERE point_id=?");
        ps.setInt(1, id);
        ps.execute();
        ps.close();
        refreshPointCache(id);
    }

    private void refreshPointCache(int id) throws IOException {
        // Removes the point from the indexer; used after both metadata deletes and point deletes.
        metadataStore.deletePoint(id);
    }

    private int insertPoint(MapPos position, int layerId, boolean hasImpact, int playerId, String playerName, int serverId, int version, int editorId, String editorName, int group, Map<Integer, String> properties,boolean isTrap) throws IOException, SQLException {
        PreparedStatement ps = connection.prepareStatement("insert INTO points " +
                "(GEOMETRY,server_id,is_transparent,player_id,layer_id,version,editor_id,`group`,`is_trap`) " +
                "VALUES (ST_GEOMFROMTEXT(?,3857),?,?,?,?,?,?,?,?)");

        ps.setString(1, String.format(Locale.US, "POINT(%f %f)", position.getX(), position.getY()));
        if (serverId == 0)
            ps.setNull(2, Types.INTEGER);
        else
            ps.setInt(2, serverId);

        ps.setInt(3, hasImpact ? 1 : 0);

        if (playerId == 0)
            ps.setNull(4, Types.INTEGER);
        else
            ps.setInt(4, playerId);

        ps.setInt(5, layerId);
        ps.setInt(6, version);

        if (editorId == 0)
            ps.setNull(7, Types.INTEGER);
        else
            ps.setInt(7, editorId);

        ps.setInt(8, group);
        ps.setBoolean(9, isTrap);
        if (playerName != null) {
            savePlayerName(playerId, playerName);
        }
        if (editorName != null) {
            savePlayerName(editorId, editorName);
        }

        ps.execute();

        // The new local id is found by server id when one was given; otherwise, e.g. serverId 0,
        // it comes from the database's SCOPE_IDENTITY() for this connection.
        int id = serverId > 0 ? findIdByServerId(serverId) : lastInsertId();
        try {
            insertMetadata(id, properties,isTrap);
        } catch (IllegalStateException ex) {
            Log.e("PointDao","error insertPoint: "+serverId);
            ex.printStackTrace();
        }
        return id;
    }

    private void insertMetadata(int id, Map<Integer, String> metadata, boolean isTraped) throws IOException, SQLException {
        PreparedStatement ps = connection.prepareStatement("INSERT INTO metadata (point_id,dic_id,value) " +
                "VALUES (?,?,?)");

        // An empty map inserts no rows but the point is still reindexed below unless it is a trap.
        for (Map.Entry<Integer, String> item : metadata.entrySet()) {
            try {
                ps.clearParameters();
                ps.setInt(1, id);
                ps.setInt(2, item.getKey());
                // Null values and the literal text "null" are skipped, so those keys get no
                // metadata row.
                if (item.getValue() != null && !item.getValue().equals("null")) {
                    ps.setString(3, item.getValue());
                    ps.execute();
                }
            }catch (Exception e){
                if(e instanceof IllegalStateException){throw e;}
                e.printStackTrace();
            }
        }


        // Trap points are never handed to the indexer here.
        if (!isTraped) {
            refreshMetadataCache(id);
        }
    }

    private void refreshMetadataCache(int id) throws IOException, SQLException {
        metadataStore.indexPoint(id);
    }

    /**
     * Returns 0 when no row has that server id.
     */
    public int findIdByServerId(int serverId) throws SQLException {
        PreparedStatement ps = connection.prepareStatement("SELECT id from points WHERE server_id=?");
        ps.setInt(1, serverId);
        ResultSet result = ps.executeQuery();
        if (result.next())
            return result.getInt(1);
        return 0;
    }

    private synchronized int lastInsertId() throws SQLException {
        Statement st = connection.createStatement();
        // Reads the last identity value generated on this connection; 0 if the call yields no row.
        ResultSet result = st.executeQuery("CALL SCOPE_IDENTITY();");
        if (result.next())
            return result.getInt(1);
        return 0;
    }

    /**
     * Removes the point row and its indexer entry through deletePoint.
     */
    public void deleteByServerId(int serverId) throws IOException, SQLException {
        deletePoint(findIdByServerId(serverId));
    }

    /**
     * Returns false without writing when the point is transparent, had an impact within the last
     * hour, or the current nonzero player owns or edited it; otherwise stamps impact_date with now
     * and returns true. SQL errors are printed and give false.
     */
    public boolean updateImpactDate(int id)  {
        long now = System.currentTimeMillis() / 1000;
        // Both values are Unix seconds, e.g. now 7200 gives hourAgo 3600, so an impact_date of
        // 5000 blocks the update.
        long hourAgo = now - 60 * 60; // 1 hour ago
        try {
            PreparedStatement ps = connection.prepareStatement("SELECT count(1) from points WHERE id=?1 and(is_transparent=1 or  impact_date>?2 or (player_id=?3 or editor_id=?3 ) and 0!=?3)");
            ps.setInt(1, id);
            ps.setLong(2, hourAgo);
            ps.setInt(3, UserProfile.getInstance(context).getPlayerId());
            ResultSet r = ps.executeQuery();
            if (r.next() && r.getInt(1) > 0)
                return false;

            r.close();
            ps.close();

            ps = connection.prepareStatement("UPDATE points set impact_date=? WHERE id=?");
            ps.setLong(1, now);
            ps.setInt(2, id);
            ps.execute();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Re-saves a point at a new position, taking layer, owner and group from the stored row;
     * returns 0 when the id does not exist.
     */
    public int refreshPoint(int id, MapPos position, Map<Integer, String> properties) throws IOException, SQLException {
        PreparedStatement ps = connection.prepareStatement("SELECT layer_id,player_id,pl.name as player_name,p.`group`" +
                " from points p left join players pl on(pl.id=p.player_id) WHERE p.id=?");
        ps.setInt(1, id);

        ResultSet result = ps.executeQuery();
        if (!result.next())
            return 0;

        // Null properties means keeping the metadata already stored for the point.
        if (properties == null)
            properties = loadMetadata(id);

        UserProfile user = UserProfile.getInstance(context);

        // The current user is recorded as editor, the point is marked as having impact and not as
        // a trap.
        int pointId = savePoint(
                position,
                result.getInt("layer_id"),
                true,
                result.getInt("player_id"),
                result.getString("player_name"),
                0,
                0,
                user.getPlayerId(),
                user.getFullName(),
                result.getInt("group"),
                properties,
                false
        );
        return pointId;
    }

    /**
     * One entry per dic_id; a point without metadata gives an empty map.
     */
    public Map<Integer, String> loadMetadata(int pointId) throws SQLException {
        Map<Integer, String> result = new HashMap<>();
        PreparedStatement ps = connection.prepareStatement("SELECT dic_id,value FROM metadata WHERE point_id=?");
        ps.setInt(1, pointId);
        ResultSet items = ps.executeQuery();
        while (items.next()) result.put(items.getInt(1), items.getString(2));
        return result;
    }

    public void deletePoint(int pointId) throws IOException, SQLException {
        PreparedStatement ps = connection.prepareStatement("DELETE FROM points WHERE id=?");
        ps.setInt(1, pointId);
        ps.execute();
        ps.close();
        // The indexer entry is removed after the row delete succeeds; if the delete throws, the
        // indexer is left unchanged.
        refreshPointCache(pointId);

    }

    public int getServerId(int pointId) throws SQLException {
        // Gets a connection from ServiceFactory instead of using the field; returns 0 both for an
        // unknown id and for a NULL server_id, since JDBC getInt reads SQL NULL as 0.
        Connection conn = ServiceFactory.getConnection(context);

        PreparedStatement ps = conn.prepareStatement("SELECT server_id FROM points WHERE id=?");
        ps.setInt(1, pointId);
        ResultSet result = ps.executeQuery();
        if (result.next())
            return result.getInt(1);
        return 0;
    }

}
