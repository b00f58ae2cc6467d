/*
 * Holds the signed-in player's profile as one shared object. It is filled from the "NESHAN"
 * preferences on first access and can be refreshed from a server JSON object. updateFromJson
 * copies the server fields through the setters, then saveProfile writes them to preferences,
 * stamps the save time and reloads the fields from what was written. Badges are kept apart: the
 * profile preferences hold only their ids, while each badge's full JSON is cached under its id in
 * the "BADGECACHE" preferences and rebuilt on demand by getBadges.
 */
package org.zenvevex.neshan.data.profile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.karaj.R;

/**
 * Extra data for connected profile
 */
public class UserProfile {

    public enum Gender { MALE, FEMALE }

    /**
     * Used for every preferences and resources lookup; the shared instance keeps the context
     * passed to the first getInstance call that created it.
     */
    private final Context context;

    /**
     * -1 means no player: isLoggedIn tests against it, and loadFromPrefs falls back to it when
     * nothing is saved.
     */
    private int playerId = -1;
    private String fullName;
    private String email;
    private Gender gender;
    private String birthday;
    private int level;
    private int score;
    private int impact;
    private int validPoint;
    /**
     * Not filled by loadFromPrefs; getBadges loads it lazily from the saved id list.
     */
    private List<Badge> badges;
    private boolean hasWarning;
    private boolean canLogout;

    /**
     * Shared object returned by getInstance; null until first access and again after
     * clearInstance.
     */
    private static UserProfile instance;

    /**
     * Private constructor
     *
     * @param context Application context
     */
    private UserProfile(Context context) {
        this.context = context;
    }

    /**
     * Creates a new instance of UserProfile
     *
     * @param context Application context
     * @return A new instance of UserProfile class
     */
    public static UserProfile create(Context context) {
        // The returned object is neither loaded from preferences nor stored as the shared
        // instance, so its fields keep their defaults until set.
        return new UserProfile(context);
    }

    /**
     * Ensures that current profile is loaded and returns current active instance of UserProfile
     *
     * @param context Application context
     * @return Current active instance of UserProfile class
     */
    public static UserProfile getInstance(Context context) {
        // Later calls ignore their context argument and return the same object, which is already
        // loaded from preferences.
        if (instance == null) {
            instance = UserProfile.create(context);
            instance.loadFromPrefs();
        }
        return instance;
    }

    /**
     * Clears current active instance of UserProfile
     */
    public void clearInstance() {
        // Works through any instance. The next getInstance builds a new object and reloads it from
        // preferences, while references already handed out keep their old values.
        instance = null;
    }

    public void setImpact(int impact) {
        this.impact = impact;
    }

    public int getValidPoint() {
        return validPoint;
    }

    public void setValidPoint(int validPoint) {
        this.validPoint = validPoint;
    }

    private void loadFromPrefs() {
        SharedPreferences preferences = context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
        fullName = preferences.getString("full_name", "");
        email = preferences.getString("email", "");
        // The stored text is upper-cased and must match an enum name, which holds for values
        // written by saveToPrefs through Gender.toString; MALE is used when nothing is saved.
        gender = Gender.valueOf(preferences.getString("gender", Gender.MALE.toString()).toUpperCase());
        birthday = preferences.getString("birthday", "");
        playerId = preferences.getInt("player_id", -1);
        level = preferences.getInt("user_lvl", 0);
        score = preferences.getInt("score", 0);
        impact = preferences.getInt("impact", 0);
        validPoint = preferences.getInt("validPoint", 0);
        hasWarning = preferences.getBoolean("hasWarning", false);
        canLogout = preferences.getBoolean("canLogout", false);
    }

    /**
     * hasWarning and canLogout are written from the fields, not from parameters. gender must be
     * non-null, since its toString is stored.
     */
    private void saveToPrefs(int playerId, String fullName, String email, Gender gender, String birthday, int level, int score, int impact, int validPoint, List<Badge> badges) {
        SharedPreferences.Editor editor = context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit();
        editor.putString("full_name", fullName);
        editor.putString("email", email);
        editor.putString("gender", gender.toString());
        editor.putString("birthday", birthday);
        editor.putInt("player_id", playerId);
        editor.putInt("user_lvl", level);
        editor.putInt("score", score);
        editor.putInt("impact", impact);
        editor.putInt("validPoint", validPoint);
        editor.putString("badges", joinBadgeIds(badges));
        editor.putBoolean("hasWarning",hasWarning);
        editor.putBoolean("canLogout",canLogout);
        editor.apply();
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // this reload reads back the values just written.
        loadFromPrefs();
    }

    /**
     * Badges with ids 3, 7 and 12 give "3,7,12"; a null or empty list gives "".
     */
    private String joinBadgeIds(List<Badge> badges) {
        String badgeList = "";
        if (badges != null && badges.size() > 0) {
            badgeList = String.valueOf(badges.get(0).getId());
            for (int i = 1; i < badges.size(); i++) {
                badgeList += "," + String.valueOf(badges.get(i).getId());
            }

        }
        return badgeList;
    }

    /**
     * "3,7" becomes two badges looked up through loadById, and an empty or null string gives an
     * empty list. Any exception, such as an uncached id that is not a number, discards the partial
     * result and returns an empty list.
     */
    private ArrayList<Badge> parseBadges(String saveBadges) {
        ArrayList<Badge> badges;
        try {
            badges = new ArrayList<>();
            if (saveBadges != null && saveBadges.length() != 0) {
                String[] split = saveBadges.split(",");
                for (String id : split) {
                    badges.add(Badge.loadById(context, id));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            badges = new ArrayList<>();
        }
        return badges;
    }

    /**
     * Returns active profile playerId if present or -1 on failure
     *
     * @return Active profile playerId
     */
    public int getPlayerId() {
        return playerId;
    }

    public void setPlayerId(int playerId) {
        this.playerId = playerId;
    }

    /**
     * Returns active profile fullName
     *
     * @return Active profile fullName
     */
    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmail() {
        return email;
    }

    private void setEmail(String email) {
        this.email = email;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    private void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public int getLevel() {
        return level;
    }
    public void setLevel(int level) {
        this.level = level;
    }

    public String getLevelName(){
        // level is used as an index into the user_level string array, so it must lie between 0 and
        // the array length minus one.
        return context.getResources().getStringArray(R.array.user_level)[level];
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public List<Badge> getBadges() {
        // An empty list counts the same as an unloaded one, so a profile whose server list was
        // empty re-reads the saved ids on each call.
        if (badges == null || badges.size() == 0) {
            badges = parseBadges(context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getString("badges", ""));
        }
        return badges;
    }

    public void setBadges(List<Badge> badges) {
        this.badges = badges;
    }

    public void saveProfile() {
        // The save time is written with a separate editor after the profile fields, and
        // updateFromJson compares against it.
        saveToPrefs(playerId, fullName, email, gender, birthday, level, score, impact, validPoint, badges);
        context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE)
                .edit()
                .putLong("last_update_profile", System.currentTimeMillis())
                .apply();
    }

    /**
     * Updates profile params using json responded from server
     *
     * @param profile JSONObject representing profile params
     */
    public void updateFromJson(JSONObject profile) {
        try {
            // Without an id the update is ignored, and nothing is changed or saved.
            if (!profile.has("id")){
                return;
            }
            int serverId = profile.getInt("id");
            long lastUpdate = context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE)
                    .getLong("last_update_profile", 0);

            // 2 * 60 * 1000 is 120000 ms, two minutes. A non-positive id is skipped when now
            // minus the stored update time is below that.
            if ((serverId <= 0) && ((System.currentTimeMillis() - lastUpdate) < 2 * 60 * 1000)) {
                // For example, an id of 0 that arrives 60000 ms after the last save returns here.
                // The same id arriving 300000 ms after continues and is stored as the player id,
                // which makes isLoggedIn true.
                return;
            }

            // Each field is set before the next key is read. A missing or mistyped key throws
            // partway, leaving the earlier fields changed in memory but not saved, because
            // saveProfile is not reached.
            setPlayerId(profile.getInt("id"));
            setFullName(profile.getString("name"));
            setScore(profile.getInt("score"));
            setLevel(profile.getInt("user_level"));
            setImpact(profile.getInt("impact"));
            setEmail(profile.getString("email"));
            setHasWarning(profile.getBoolean("hasWarning"));
            setCanLogout(profile.getBoolean("canLogout"));
            setBirthday(profile.getString("birthDate"));
            // The validated point count comes from the nested "points" object, so that object must
            // be present.
            setValidPoint(profile.getJSONObject("points").getInt("Validated"));
            List<UserProfile.Badge> list = new ArrayList<>();
            JSONArray additional = profile.getJSONArray("additional");
            if (additional != null) {
                for (int i1 = 0; i1 < additional.length(); i1++) {
                    // Each badge is cached with cache set to true, so getBadges can later rebuild
                    // it from its id alone.
                    UserProfile.Badge badge = UserProfile.Badge.fromJson(context, additional.getJSONObject(i1), true);
                    list.add(badge);
                }
            }
            setBadges(list);
            // Any value other than "m", including an empty string, maps to FEMALE.
            if ("m".equals(profile.getString("gender"))) {
                setGender(Gender.MALE);
            } else {
                setGender(Gender.FEMALE);
            }

            saveProfile();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isLoggedIn() {
        // True for any stored id other than -1, including 0.
        return playerId != -1;
    }

    public void setHasWarning(boolean hasWarning) {
        this.hasWarning = hasWarning;
    }

    public boolean hasWarning(){
        return this.hasWarning;
    }
    public void setCanLogout(boolean canLogout) {
        this.canLogout = canLogout;
    }

    public boolean canLogout(){
        return this.canLogout;
    }

    /**
     * Badge which user achieved
     */
    public static class Badge {
        int id;
        String title;
        String description;
        String url;

        /**
         * Build a new {@link UserProfile.Badge} using provided json object and caches it in preferences if needed
         * @param context Application context
         * @param data JSONObject representing badge properties
         * @param cache Save new {@link UserProfile.Badge} to preferences
         * @return newly created {@link UserProfile.Badge} with provided properties
         */
        public static Badge fromJson(Context context, JSONObject data, boolean cache) {
            // The badge is created before parsing, so a missing key still returns a badge holding
            // the fields read up to that point.
            Badge badge = new Badge();
            try {
                badge.setId(data.getInt("id"));
                badge.setTitle(data.getString("title"));
                badge.setDescription(data.getString("description"));
                badge.setUrl(data.getString("url"));

                // Caching runs only after all four fields parse. It stores the raw JSON text under
                // the id as a string key, for example "7".
                if (cache) {
                    SharedPreferences.Editor editor = context.getSharedPreferences("BADGECACHE", Context.MODE_PRIVATE).edit();
                    editor.putString(String.valueOf(badge.getId()), data.toString());
                    editor.apply();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return badge;
        }

        /**
         * Load {@link UserProfile.Badge} from preferences using badge id
         * @param context Application context
         * @param id Requested {@link UserProfile.Badge} id
         * @return Loaded {@link UserProfile.Badge} from preferences
         */
        public static Badge loadById(Context context, String id) {
            Badge badge = null;

            String build = context.getSharedPreferences("BADGECACHE", Context.MODE_PRIVATE).getString(id, "");
            if (build.length() > 0) {
                try {
                    // A cached entry is rebuilt through fromJson with caching off, so it is not
                    // written again.
                    badge = fromJson(context, new JSONObject(build), false);
                } catch (Exception e) {
                    // If the cached text is not valid JSON, the exception is printed and null is
                    // returned.
                    e.printStackTrace();
                }
            } else {
                // With no cache entry only the id is set, and title, description and url stay
                // null. A non-numeric id makes Integer.parseInt throw NumberFormatException, which
                // parseBadges catches.
                badge = new Badge();
                badge.setId(Integer.parseInt(id));
            }

            return badge;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

    }
}
