/*
 * Persists navigation state as one JSON object in the file NavData under the app cache directory.
 * Every getter first reloads the file and then returns its field. Every setter goes through
 * update, which loads, changes one field and saves under a static lock shared by all instances, so
 * separate instances stay in step through the file. save writes every field, clean keeps only
 * activeSound and speaker, and read or write errors are swallowed.
 */
package org.zenvevex.neshan.handler;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;

import org.json.JSONObject;
import org.talsario.core.MapPos;

@Deprecated
public class NavigatorDataSaverHandler {
    /**
     * These initial values hold until load finds the matching key in the file.
     */
    public String speaker = "Omid";
    public float degree = 0;
    public float markerDegree = 0;
    public int distance;
    public long remainingTime;
    public long time;
    public int maxSpeed;
    public double remainingDistance;
    public int speed;
    public String location;
    public String srcTitle;
    public String dscTitle;
    public int currentLineNumber;

    /**
     * -1 marks that no index has been set, as it does for icon; clean sets both back to -1.
     */
    public int index = -1;
    public String route = null;
    public String nextLocation = null;
    public int icon = -1;
    public boolean activeSound = true;
    public MapPos pos = null;
    public MapPos src = null;
    public MapPos dsc = null;
    /**
     * One file shared by every instance created with the same cache directory.
     */
    private final File file;
    /**
     * Static, so update and clean are serialized across all instances, not only within one.
     */
    private static final Object LOCK = new Object();


    public NavigatorDataSaverHandler(Context context) {
        this.currentLineNumber = 0;
        // The cache directory can be cleared by Android, so every field has a default that load
        // leaves in place when the file is gone.
        this.file = new File(context.getCacheDir() + "/NavData");
    }

    /**
     * if load is not called, all data in file will be overwritten by default data
     */
    private synchronized void save() {
        try {
            // Every field is written, so whatever this instance holds in memory replaces the file
            // contents; update loads first for that reason.
            JSONObject loc = new JSONObject();
            loc.put("index", index);
            // org.json's put removes the key when the value is null, so null strings such as
            // nextLocation, location or the titles are left out of the file.
            loc.put("nextLocation", nextLocation);
            loc.put("icon", icon);
            loc.put("activeSound", activeSound);
            // Positions are split into _x/_y pairs and left out when null; load rebuilds a
            // position only when both halves are present.
            if (pos != null) {
                loc.put("pos_x", pos.getX());
                loc.put("pos_y", pos.getY());
            }
            if (src != null) {
                loc.put("src_x", src.getX());
                loc.put("src_y", src.getY());
            }
            if (dsc != null) {
                loc.put("dsc_x", dsc.getX());
                loc.put("dsc_y", dsc.getY());
            }
            loc.put("degree", degree);
            loc.put("markerDegree", markerDegree);
            loc.put("distance", distance);
            loc.put("remainingTime", remainingTime);
            loc.put("remainingDistance", remainingDistance);
            loc.put("maxSpeed", maxSpeed);
            loc.put("speed", speed);
            loc.put("location", location);
            loc.put("time", time);
            loc.put("currentLineNumber", currentLineNumber);
            if (route != null) {
                // The route is Base64-encoded from the platform default charset, and load decodes
                // it the same way.
                loc.put("route", new String(Base64.encode(route.getBytes(), Base64.DEFAULT)));
            }
            loc.put("srcTitle", srcTitle);
            loc.put("dscTitle", dscTitle);
            loc.put("speaker", speaker);
            // A FileOutputStream opened without append truncates the file, so it ends up holding
            // exactly this one JSON object.
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(loc.toString().getBytes());
            outputStream.close();
        } catch (Exception e) {
        }
    }


    /**
     * loads every value that is present in the file.
     */
    public synchronized void load() {
        // Without the file, every field keeps its current value, so a fresh instance reports its
        // defaults.
        if (file.exists()) {
            try {
                StringBuilder sb = new StringBuilder();
                BufferedReader reader = new BufferedReader(new FileReader(file));

                String line;
                // readLine drops line breaks; save and clean write the JSON on one line, so the
                // joined text parses the same.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                JSONObject json = new JSONObject(sb.toString());

                // Each key is optional, and a missing key leaves its field untouched. If parsing
                // fails partway, fields read before the failure keep their new values and the rest
                // keep their old ones.
                if (json.has("index")) {
                    this.index = json.getInt("index");
                }
                if (json.has("nextLocation")) {
                    this.nextLocation = json.getString("nextLocation");
                }
                if (json.has("icon")) {
                    this.icon = json.getInt("icon");
                }
                if (json.has("activeSound")) {
                    this.activeSound = json.getBoolean("activeSound");
                }
                if (json.has("route")) {
                    this.route = new String(Base64.decode(json.getString("route").getBytes(), Base64.DEFAULT));
                }
                if (json.has("pos_x") && json.has("pos_y")) {
                    this.pos = new MapPos(json.getDouble("pos_x"), json.getDouble("pos_y"));
                }
                if (json.has("src_x") && json.has("src_y")) {
                    this.src = new MapPos(json.getDouble("src_x"), json.getDouble("src_y"));
                }
                if (json.has("dsc_x") && json.has("dsc_y")) {
                    this.dsc = new MapPos(json.getDouble("dsc_x"), json.getDouble("dsc_y"));
                }
                if (json.has("degree")) {
                    // The value is read as a double and narrowed back to the float the field
                    // holds.
                    this.degree = (float) json.getDouble("degree");
                }
                if (json.has("markerDegree")) {
                    this.markerDegree = (float) json.getDouble("markerDegree");
                }
                if (json.has("distance")) {
                    this.distance = json.getInt("distance");
                }
                if (json.has("remainingTime")) {
                    this.remainingTime = json.getLong("remainingTime");
                }
                if (json.has("remainingDistance")) {
                    this.remainingDistance = json.getDouble("remainingDistance");
                }
                if (json.has("maxSpeed")) {
                    this.maxSpeed = json.getInt("maxSpeed");
                }
                if (json.has("speed")) {
                    this.speed = json.getInt("speed");
                }
                if (json.has("location")) {
                    this.location = json.getString("location");
                }
                if (json.has("srcTitle")) {
                    this.srcTitle = json.getString("srcTitle");
                }
                if (json.has("dscTitle")) {
                    this.dscTitle = json.getString("dscTitle");
                }
                if (json.has("speaker")) {
                    this.speaker = json.getString("speaker");
                }
                if (json.has("time")) {
                    this.time = json.getLong("time");
                }
                if (json.has("currentLineNumber")) {
                    this.currentLineNumber = json.getInt("currentLineNumber");
                }
            } catch (Exception ignored) {
            }
        }
    }


    /**
     * clean up all data in file but active sound and speaker are kept in file
     */
    public void clean() {
        // Holding LOCK keeps update calls from any instance from interleaving with this rewrite.
        synchronized (LOCK) {
            try {
                // Loading first makes the activeSound and speaker written below the stored values,
                // not this instance's defaults.
                load();
                // The other in-memory fields go back to their initial values, because later loads
                // find only these two keys and would leave the old values in place.
                index = -1;
                route = null;
                nextLocation = null;
                icon = -1;
                pos = null;
                src = null;
                dsc = null;
                degree = 0;
                markerDegree = 0;
                distance = 0;
                remainingTime = 0;
                time = 0;
                maxSpeed = 0;
                remainingDistance = 0;
                speed = 0;
                location = null;
                srcTitle = null;
                dscTitle = null;
                currentLineNumber = 0;
                // Afterwards the file holds only activeSound and speaker, so any later load
                // restores just those two.
                JSONObject loc = new JSONObject();
                loc.put("activeSound", activeSound);
                loc.put("speaker", speaker);

                FileOutputStream outputStream = new FileOutputStream(file);
                outputStream.write(loc.toString().getBytes());
                outputStream.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Loads, changes one field and saves, under one lock for all instances. The load comes first
     * because save writes every field and would otherwise overwrite values other instances stored.
     */
    private void update(Runnable change) {
        synchronized (LOCK) {
            load();
            change.run();
            save();
        }
    }

    public int getIndex() {
        // Every getter rereads the file and so sees values saved by other instances; load
        // synchronizes on this instance only, not on LOCK.
        load();
        return index;
    }

    public void setIndex(int index) {
        // The lambda assigns the captured parameter to the field between update's load and save;
        // every setter below follows this pattern.
        update(() -> this.index = index);
    }

    public String getRoute() {
        load();
        return route;
    }

    public void setRoute(String route) {
        // The route is held as plain text in memory; Base64 is used only inside the file.
        update(() -> this.route = route);
    }

    public String getNextLocation() {
        load();
        return nextLocation;
    }

    public void setNextLocation(String nextLocation) {
        update(() -> this.nextLocation = nextLocation);
    }

    public int getIcon() {
        load();
        return icon;
    }

    public void setIcon(int icon) {
        update(() -> this.icon = icon);
    }

    public boolean isActiveSound() {
        load();
        return activeSound;
    }

    public void setActiveSound(boolean activeSound) {
        // activeSound and speaker, set here and in setSpeaker, are the two values that clean
        // writes back.
        update(() -> this.activeSound = activeSound);
    }

    public MapPos getPos() {
        load();
        return pos;
    }

    public void setPos(MapPos pos) {
        // Setting null drops pos_x and pos_y from the file. Another instance that already loaded a
        // position keeps it, because load assigns only the keys that are present.
        update(() -> this.pos = pos);
    }

    public MapPos getSrc() {
        load();
        return src;
    }

    public void setSrc(MapPos src) {
        update(() -> this.src = src);
    }

    public String getSrcTitle() {
        load();
        return srcTitle;
    }

    public void setSrcTitle(String srcTitle) {
        update(() -> this.srcTitle = srcTitle);
    }

    public MapPos getDsc() {
        load();
        return dsc;
    }

    public void setDsc(MapPos dsc) {
        update(() -> this.dsc = dsc);
    }

    public String getDscTitle() {
        load();
        return dscTitle;
    }

    public void setDscTitle(String dscTitle) {
        update(() -> this.dscTitle = dscTitle);
    }

    public float getDegree() {
        load();
        return degree;
    }

    public void setDegree(float degree) {
        update(() -> this.degree = degree);
    }

    public float getMarkerDegree() {
        load();
        return markerDegree;
    }

    public void setMarkerDegree(float markerDegree) {
        update(() -> this.markerDegree = markerDegree);
    }

    /**
     * distance is an int, while remainingDistance is a double; clean sets both back to 0.
     */
    public void setDistance(int distance) {
        update(() -> this.distance = distance);
    }

    public int getDistance() {
        load();
        return distance;
    }

    public void setRemainingTime(long remainingTime) {
        update(() -> this.remainingTime = remainingTime);
    }

    public long getRemainingTime() {
        load();
        return remainingTime;
    }

    public void setRemainingDistance(double remainingDistance) {
        update(() -> this.remainingDistance = remainingDistance);
    }

    public double getRemainingDistance() {
        load();
        return remainingDistance;
    }

    public void setMaxSpeed(int maxSpeed) {
        update(() -> this.maxSpeed = maxSpeed);
    }

    public int getMaxSpeed() {
        load();
        return maxSpeed;
    }

    public void setSpeed(int speed) {
        update(() -> this.speed = speed);
    }

    public int getSpeed() {
        load();
        return speed;
    }

    public void setLocation(String location) {
        update(() -> this.location = location);
    }

    public String getLocation() {
        load();
        return location;
    }

    public void setSpeaker(String speaker) {
        update(() -> this.speaker = speaker);
    }

    public String getSpeaker() {
        load();
        return speaker;
    }

    public void setTime(long time) {
        update(() -> this.time = time);
    }

    public long getTime() {
        load();
        return time;
    }

    public void setCurrentLineNumber(int currentLineNumber) {
        // The constructor sets this to 0 before any load, and clean sets it back to 0.
        update(() -> this.currentLineNumber = currentLineNumber);
    }

    public int getCurrentLineNumber() {
        load();
        return currentLineNumber;
    }
}
