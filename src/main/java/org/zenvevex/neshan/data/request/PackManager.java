/*
 * Pulls data packs from the server page by page, applies them to the local database, then syncs
 * point validation states. requestPacks sends the stored user and player cursors. Each response's
 * jobs are dispatched by action code to a PackAction with the matching Dao, the cursors advance to
 * the returned values and are persisted, and the call repeats until the server reports finished. A
 * validation request then marks points as validated or not known and stores its own two cursors.
 * All four cursors live in the SETTINGS table and are loaded once when the singleton is built; a
 * shared preference flag records whether the pack stream completed.
 */
package org.zenvevex.neshan.data.request;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.data.dao.CategoryDao;
import org.zenvevex.neshan.data.dao.LayerCategoryDao;
import org.zenvevex.neshan.data.dao.LayerDao;
import org.zenvevex.neshan.data.dao.MetadataDao;
import org.zenvevex.neshan.data.dao.MetroLineDao;
import org.zenvevex.neshan.data.dao.MetroStationDao;
import org.zenvevex.neshan.data.dao.PointDao;
import org.zenvevex.neshan.index.IndexManager;
import org.zenvevex.neshan.data.profile.UserProfile;
import org.zenvevex.neshan.data.request.PackAction.ActionType;
import org.zenvevex.neshan.data.request.station.BookmarkAddHandler;
import org.zenvevex.neshan.data.request.station.BookmarkRemoveHandler;
import org.zenvevex.neshan.data.request.layer.IconFetchHandler;
import org.zenvevex.neshan.data.request.layer.IconRefreshHandler;
import org.zenvevex.neshan.data.request.layer.IconRemoveHandler;
import org.zenvevex.neshan.data.request.layercategory.LayerAddHandler;
import org.zenvevex.neshan.data.request.layercategory.LayerCategoryHandler;
import org.zenvevex.neshan.data.request.category.MenuAddHandler;
import org.zenvevex.neshan.data.request.category.MenuRemoveHandler;
import org.zenvevex.neshan.data.request.category.MenuUpdateHandler;
import org.zenvevex.neshan.data.request.line.NoticeAddHandler;
import org.zenvevex.neshan.data.request.line.NoticeRemoveHandler;
import org.zenvevex.neshan.data.request.point.PointAddHandler;
import org.zenvevex.neshan.data.request.point.PointDeleteHandler;
import org.zenvevex.neshan.data.request.point.PointRemoveHandler;
import org.zenvevex.neshan.data.request.point.PointValidationHandler;
import org.zenvevex.neshan.data.request.metadata.PoiAddHandler;
import org.zenvevex.neshan.data.request.metadata.PoiRemoveHandler;
import org.zenvevex.neshan.data.request.metadata.PoiUpdateHandler;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.zenvevex.neshan.tools.net.ApiClient;

public class PackManager
{

    /**
     * Process-wide singleton, created on the first getInstance call with that call's Context;
     * contexts passed later are ignored.
     */
    private static PackManager instance;
    private final Context context;
    /**
     * Replaced by the 'last' value of playersNotKnow and persisted under key dontknow.
     */
    private int notKnowLastId=0;
    /**
     * Replaced by the 'last' value of playersvalidated, persisted under key validation and sent as
     * the id parameter.
     */
    private int validatedLastId=0;
    /**
     * Pack cursors sent as user and player in getPacks; each response overwrites them, and they
     * are persisted under keys user and player. playerId starts at -1, which clampPlayerId lifts
     * to 0 for profiles with a level above 0.
     */
    private int userId = 0;
    private int playerId = -1;
    /**
     * Finished flag from the most recent applied pack response; the validation callbacks read it
     * when writing pack_finished.
     */
    private boolean finished = false;


    /**
     * Cursor pair of the last getPacks request actually sent, used to suppress a repeat with
     * identical cursors; starting at -1 lets the first request out unless both stored cursors are
     * also -1.
     */
    private int lastSavedUserId = -1;
    private int lastSavedPlayerId=-1;

    /**
     * Settings load before the clamp, so a stored player of -1 can still be raised to 0 for a
     * profile with a level.
     */
    private PackManager(Context context)
    {
        this.context = context;
        loadSettings();
        clampPlayerId();
    }



    /**
     * The clamp runs on every call, so if the profile level rose after creation, playerId is at
     * least 0 before the next request.
     */
    public static synchronized PackManager getInstance(Context context)
    {
        if (instance == null)
            instance = new PackManager(context);

        instance.clampPlayerId();
        return instance;
    }

    /**
     * Delete then insert keeps one validation row. SQL errors are only logged, so the in-memory
     * cursor can be newer than the stored one.
     */
    private synchronized static void saveValidation(Context context,int id){
        try
        {
            Connection dbConn = ServiceFactory.getConnection(context);
            Statement statement = dbConn.createStatement();
            statement.execute("DELETE FROM settings WHERE `key` ='validation' ");
            // With no column list, the two values fill the table's columns in declared order: the
            // key string, then the number.
            PreparedStatement pStat = dbConn.prepareStatement("INSERT INTO SETTINGS VALUES (?,?)");
            pStat.setString(1, "validation");
            pStat.setInt(2, id);
            pStat.execute();
            statement.close();
            pStat.close();
            Log.e("packs" , "validation:"+id);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same delete-then-insert as saveValidation, applied to the dontknow cursor.
     */
    private synchronized static void saveDontKnow(Context context,int id){
        try
        {
            Connection dbConn = ServiceFactory.getConnection(context);
            Statement statement = dbConn.createStatement();
            statement.execute("DELETE FROM settings WHERE `key` ='dontknow' ");
            PreparedStatement pStat = dbConn.prepareStatement("INSERT INTO SETTINGS VALUES (?,?)");
            pStat.setString(1, "dontknow");
            pStat.setInt(2, id);
            pStat.execute();
            statement.close();
            pStat.close();
            Log.e("packs" , "dontknow:"+id);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

    }
    /**
     * A single delete clears both rows first, and the prepared insert is reused by rebinding both
     * parameters for the second row.
     */
    private synchronized static void saveUserAndPlayer(Context context, int user, int player)
    {
        try
        {
            Connection dbConn = ServiceFactory.getConnection(context);
            Statement statement = dbConn.createStatement();
            statement.execute("DELETE FROM settings WHERE `key`='user' or `key`='player'");
            PreparedStatement pStat = dbConn.prepareStatement("INSERT INTO SETTINGS VALUES (?,?)");
            pStat.setString(1, "user");
            pStat.setInt(2, user);
            pStat.execute();
            pStat.setString(1, "player");
            pStat.setInt(2, player);
            pStat.execute();
            statement.close();
            pStat.close();
            Log.e("packs" , "user-player:"+user+"**"+player);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Picks out the four known keys from every row; other keys are ignored, and missing keys keep
     * the defaults (0 for user, dontknow and validation, -1 for player). On an SQL failure,
     * defaults or partly read values remain.
     */
    private void loadSettings()
    {
        try
        {
            Connection dbConn = ServiceFactory.getConnection(context);
            Statement statement = dbConn.createStatement();
            ResultSet resultSet = statement.executeQuery("SELECT * FROM SETTINGS");

            while (resultSet.next())
            {
                if (resultSet.getString("key").equals("user"))
                    userId = resultSet.getInt("value");
                else if (resultSet.getString("key").equals("player"))
                    playerId = resultSet.getInt("value");
                else if (resultSet.getString("key").equals("dontknow"))
                    notKnowLastId = resultSet.getInt("value");
                else if (resultSet.getString("key").equals("validation"))
                    validatedLastId = resultSet.getInt("value");
            }
            resultSet.close();
            statement.close();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Raises a negative playerId to 0 when the profile level is above 0: with level 2, -1 becomes
     * 0 while 7 stays 7. With level 0 nothing changes.
     */
    @Deprecated
    private void clampPlayerId()
    {
        if (UserProfile.getInstance(context).getLevel() > 0)
            playerId = Math.max(playerId, 0);
    }

    /**
     * Returns without a request when the cursors match the last pair sent. Each page is applied
     * and its cursors saved. If the server is not finished, pack_finished is cleared and the next
     * page is requested with the new cursors. If the server returns unchanged cursors with
     * finished false, buildPacksParams yields null and the loop stops there.
     */
    @SuppressWarnings({"deprecation"})
    public synchronized void requestPacks()
    {
        Map<String, String> packsParams = buildPacksParams();
        if(packsParams==null) return;
        ApiClient.getJson(packsParams, new ApiClient.ResponseListener()
                {
                    @Override
                    public void onResponse(Object jsonObject)
                    {
                        handleResponse((JSONObject) jsonObject);
                    }

                    public void handleResponse(JSONObject jsonObject)
                    {
                        // applyPacks also returns true after an unexpected exception, which moves
                        // on to validation instead of requesting another page.
                        finished = applyPacks(jsonObject);
                        // Saved even when the page failed, keeping whatever values applyPacks last
                        // assigned.
                        saveUserAndPlayer(context, userId, playerId);
                        if (!finished)
                        {
                            setPackFinished(false);
                            requestPacks();
                        }
                        else{
                            requestValidation();
                        }
                    }
                }, new ApiClient.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(Exception e)
                    {
                        // Resets the last-sent pair so a later requestPacks is not suppressed. It
                        // is still skipped when userId is 0 and playerId matches the reset: user 0
                        // with player -1 gives 0 and -1, an exact match. With player 5 the reset
                        // gives 0, so the retry goes out.
                        lastSavedPlayerId = playerId > 0 ? 0 : -1;
                        lastSavedUserId = 0;
                        Log.e("req","err:"+e.getMessage());
                    }
                }
        );
    }

    /**
     * Sends the validation cursors; whether the call succeeds or fails, pack_finished is then
     * written from finished, which is true on the path from requestPacks.
     */
    private void requestValidation()
    {

        try {
            if(false) throw new UnsupportedEncodingException();
            ApiClient.getJson(buildValidationParams(), new ApiClient.ResponseListener() {
                @Override
                public void onResponse(Object jsonObject) {
                    handleResponse((JSONObject) jsonObject);
                }

                public void handleResponse(JSONObject jsonObject) {
                    try {
                        // Parse or apply errors are only logged, so pack_finished is still written
                        // below.
                        applySyncResponse(jsonObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    setPackFinished(finished);
                }
            }, new ApiClient.ErrorListener() {
                @Override
                public void onErrorResponse(Exception e) {
                    setPackFinished(finished);
                    e.printStackTrace();
                }
            }
            );

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Order matters: validated ids are applied and their cursor saved before the not-known part is
     * read, so a missing playersNotKnow object leaves the new validation cursor already stored.
     */
    private void applySyncResponse(JSONObject response) throws JSONException {
        JSONObject data = response.getJSONObject("res").getJSONObject("data");
        applyValidatedPlayers(data.getJSONObject("playersvalidated"));
        saveValidation(context,validatedLastId);
        applyNotKnowPlayers(data.getJSONObject("playersNotKnow"));
        saveDontKnow(context,notKnowLastId);

    }

    /**
     * Sets is_validate to -1 for each listed server_id. A failure on one id is swallowed so the
     * rest still run. If preparing the statement fails, no updates happen, but the cursor still
     * advances to 'last'.
     */
    private void applyNotKnowPlayers(JSONObject playerNotNow) throws JSONException {
        Connection dbConn;
        try {
            dbConn = ServiceFactory.getConnection(context);
            PreparedStatement pStat = dbConn.prepareStatement("UPDATE points set is_validate=-1 where server_id=?");
            JSONArray ids = playerNotNow.getJSONArray("ids");
            for(int i=0;i<ids.length();i++){
                try{
                    pStat.setInt(1,ids.getInt(i));
                    pStat.execute();
                }catch (Exception ignored){

                }
            }
            pStat.close();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        notKnowLastId= playerNotNow.getInt("last");

    }

    /**
     * Like applyNotKnowPlayers but sets is_validate to 1, and one failing id stops the loop. A
     * JSONException propagates and leaves the cursor unchanged; an SQLException skips the
     * remaining ids but still advances the cursor.
     */
    private void applyValidatedPlayers(JSONObject playerValidated) throws JSONException {
        Connection dbConn;
        try {
            dbConn = ServiceFactory.getConnection(context);
            PreparedStatement pStat = dbConn.prepareStatement("UPDATE points set is_validate=1 where server_id=?");
            JSONArray ids = playerValidated.getJSONArray("ids");
            for(int i=0;i<ids.length();i++){
                pStat.setInt(1,ids.getInt(i));
                pStat.execute();
            }
            pStat.close();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        validatedLastId= playerValidated.getInt("last");


    }

    /**
     * Stored in the NESHAN preferences under pack_finished; apply writes asynchronously.
     */
    private void setPackFinished(boolean finished){
        context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().putBoolean("pack_finished", finished).apply();
    }

    private synchronized Map<String, String> buildValidationParams()
    {
        Map<String, String> map = new HashMap<>();
        map.put("module", "ZurichMobileV10");
        map.put("method", "playerValidateAndNotKnow");
        // The response is wrapped under 'res', which applySyncResponse reads first.
        map.put("resName","res");


        map.put("uuid", AppHelper.getLoginToken(context));
        map.put("notknow_id", String.valueOf(notKnowLastId));
        map.put("validate_id", String.valueOf(notKnowLastId));
        map.put("id", String.valueOf(validatedLastId));

        return map;
    }
    private synchronized Map<String, String> buildPacksParams()
    {
        // Clamp first so the suppression check and the sent player value both see the adjusted id.
        clampPlayerId();
        // Nothing to request when user and player have not changed since the last request
        if (lastSavedUserId == userId && lastSavedPlayerId==playerId)
            return null;

        Map<String, String> map = new HashMap<>();
        map.put("module", "ZurichMobileV10");
        map.put("method", "getPacks");

        map.put("uuid", AppHelper.getLoginToken(context));
        map.put("user", String.valueOf(userId));
        map.put("player", String.valueOf(playerId));

        // Recorded before the request is sent; the error callback resets it so a failed request
        // can be retried.
        lastSavedUserId=userId; lastSavedPlayerId=playerId;

        return map;
    }

    /**
     * Holds the index writer for the whole batch; finally releases it on every path. Each job is
     * handled alone: a null job is skipped, and an unknown action code, a missing data object or a
     * handler error is logged before the next job runs. A null or absent packs value applies
     * nothing, but the cursors are still read.
     */
    private synchronized boolean applyPacks(JSONObject response)
    {
        try
        {
            IndexManager.instance.acquireWriter(context);

            if (!response.isNull("packs"))
            {
                PointDao pointDao = new PointDao(context);
                LayerDao layerDao = new LayerDao(context);
                CategoryDao categoryDao = new CategoryDao(context);
                LayerCategoryDao layerCategoryDao = new LayerCategoryDao(context);
                MetadataDao metadataDao = new MetadataDao(context);
                MetroLineDao metroLineDao = new MetroLineDao(context);
                MetroStationDao metroStationDao = new MetroStationDao(context);


                JSONArray packs = response.getJSONArray("packs");
                for (int i = 0; i < packs.length(); i++)
                {
                    JSONArray jobs = packs.getJSONObject(i).getJSONArray("jobs");
                    for (int j = 0; j < jobs.length(); j++)
                    {
                        if (jobs.isNull(j))
                            continue;
                        JSONObject jsonObject = jobs.getJSONObject(j);
                        PackAction packAction = null;
                        try
                        {
                            // Action strings must equal an enum constant name exactly, case
                            // included, or valueOf throws and the job is skipped.
                            ActionType type = ActionType.valueOf(jsonObject.getString("action"));
                            switch (type)
                            {
                                case A:
                                    packAction = new PointAddHandler(context);
                                    break;
                                case AT:
                                    packAction = new PointValidationHandler(context);
                                    break;
                                case D:
                                    packAction = new PointDeleteHandler(context);
                                    break;
                                case DT:
                                    packAction = new PointRemoveHandler(context);
                                    break;
                                case AL:
                                    packAction = new IconFetchHandler(context);
                                    break;
                                case EL:
                                    packAction = new IconRefreshHandler(context);
                                    break;
                                case DL:
                                    packAction = new IconRemoveHandler(context);
                                    break;
                                case AC:
                                    packAction = new MenuAddHandler(context);
                                    break;
                                case EC:
                                    packAction = new MenuUpdateHandler(context);
                                    break;
                                case DC:
                                    packAction = new MenuRemoveHandler(context);
                                    break;
                                case ALC:
                                    packAction = new LayerAddHandler(context);
                                    break;
                                case DLC:
                                    packAction = new LayerCategoryHandler(context);
                                    break;
                                case AM:
                                    packAction = new PoiAddHandler(context);
                                    break;
                                case EM:
                                    packAction = new PoiUpdateHandler(context);
                                    break;
                                case DM:
                                    packAction = new PoiRemoveHandler(context);
                                    break;
                                case AML:
                                    packAction = new NoticeAddHandler(context);
                                    break;
                                case DML:
                                    packAction = new NoticeRemoveHandler(context);
                                    break;
                                case AMS:
                                    packAction = new BookmarkAddHandler(context);
                                    break;
                                case DMS:
                                    packAction = new BookmarkRemoveHandler(context);
                                    break;
                            }
                            // Picks the Dao by action group. Both switches cover every ActionType
                            // constant, so packAction is set here; a new constant needs a case in
                            // both.
                            switch (type)
                            {
                                case A:
                                case AT:
                                case D:
                                case DT:
                                    packAction.apply(jsonObject.getJSONObject("data"), pointDao);
                                    break;
                                case AL:
                                case EL:
                                case DL:
                                    packAction.apply(jsonObject.getJSONObject("data"), layerDao);
                                    break;
                                case AC:
                                case EC:
                                case DC:
                                    packAction.apply(jsonObject.getJSONObject("data"), categoryDao);
                                    break;
                                case ALC:
                                case DLC:
                                    packAction.apply(jsonObject.getJSONObject("data"), layerCategoryDao);
                                    break;
                                case AM:
                                case EM:
                                case DM:
                                    packAction.apply(jsonObject.getJSONObject("data"), metadataDao);
                                    break;
                                case AML:
                                case DML:
                                    packAction.apply(jsonObject.getJSONObject("data"), metroLineDao);
                                    break;
                                case AMS:
                                case DMS:
                                    packAction.apply(jsonObject.getJSONObject("data"), metroStationDao);
                                    break;
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Read after the jobs; if user is present but player is missing, userId advances alone
            // and the method returns true.
            userId = response.getInt("user");
            playerId = response.getInt("player");

            return response.getBoolean("finished");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure outside a single job ends the paging loop by reporting finished.
            return true;
        }
        finally
        {
            IndexManager.instance.release();
        }
    }

    /**
     * In-memory cursors; these may be ahead of the stored values if a save failed.
     */
    public int getUserId()
    {
        return userId;
    }
    public int getPlayerId()
    {
        return playerId;
    }
}
