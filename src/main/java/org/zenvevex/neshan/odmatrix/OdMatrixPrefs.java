/*
 * Keeps the origin-destination tracking state in a SharedPreferences file named "OD_MATRIX": the
 * last and stop locations, stop and move timestamps, the detection state, stop duration, previous
 * stop time and a queue of Travel records. Callers share one lazily created instance obtained
 * through getInstance. A location is spread over five keys that start with a title, and its
 * coordinates are stored as raw long bits so no precision is lost. Travels are kept as one Base64
 * string of a Java-serialized list: addTravel and addTravels append to it by reading and rewriting
 * it, and drainTravels hands the list back and stores an empty one. These three are synchronized
 * on the instance, so their read-and-rewrite steps do not interleave with each other.
 */
package org.zenvevex.neshan.odmatrix;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class OdMatrixPrefs {

    /**
     * Created on the first getInstance call and reused afterwards; the Context passed on later
     * calls is not used.
     */
    private static OdMatrixPrefs instance;

    private DateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US);

    public static OdMatrixPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new OdMatrixPrefs(context);
        }
        return instance;
    }

    private final SharedPreferences prefs;

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private OdMatrixPrefs(Context context) {
        prefs = context.getSharedPreferences("OD_MATRIX", Context.MODE_APPEND);
    }

    public void saveLastLocation(Location location) {
        saveLocation("last", location);
    }

    public Location getLastLocation() {
        return loadLocation("last");
    }

    /**
     * Keys are the title followed by a field name, e.g. title "stop" gives "stopLatitude",
     * "stopLongitude", "stopAccuracy", "stopTime" and "stopProvider".
     */
    private void saveLocation(String title, Location location) {

        SharedPreferences.Editor editor = prefs.edit();

        // SharedPreferences has no double type, so the coordinate's exact bit pattern is stored as
        // a long and restored with longBitsToDouble in loadLocation.
        editor.putLong(title + "Latitude", Double.doubleToLongBits(location.getLatitude()));
        editor.putLong(title + "Longitude", Double.doubleToLongBits(location.getLongitude()));
        editor.putFloat(title + "Accuracy", location.getAccuracy());
        editor.putLong(title + "Time", location.getTime());
        editor.putString(title + "Provider", location.getProvider());

        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * Loads a saved location
     */
    private Location loadLocation(String title) {

        // Never returns null: when nothing was saved under the title, the provider falls back to
        // "MJ" and every numeric field reads 0, so the location comes back at latitude 0.0,
        // longitude 0.0 with time 0.
        Location location = new Location(prefs.getString(title + "Provider", "MJ"));

        location.setLatitude(Double.longBitsToDouble(prefs.getLong(title + "Latitude", 0)));
        location.setLongitude(Double.longBitsToDouble(prefs.getLong(title + "Longitude", 0)));
        location.setAccuracy(prefs.getFloat(title + "Accuracy", 0));
        location.setTime(prefs.getLong(title + "Time", 0));

        return location;
    }

    public long getStopTime() {
        // With no saved stop time this returns the current time, so an elapsed time measured from
        // it comes out near zero.
        return prefs.getLong("stop_time", System.currentTimeMillis());
    }

    public void setStopTimeNow() {
        setStopTime(System.currentTimeMillis());
    }


    /**
     * Only the prefs edit below changes stored data; putValue has an empty body.
     */
    public void setStopTime(long time) {

        putValue("stop_time", System.currentTimeMillis());

        prefs.edit()
                .putLong("stop_time", time)
                .apply();
    }

    public long getMoveTime() {
        // Like getStopTime, a missing value reads as the current time.
        return prefs.getLong("move_time", System.currentTimeMillis());
    }

    public void setMoveTimeNow() {

        putValue("move_time", System.currentTimeMillis());

        prefs.edit()
                .putLong("move_time", System.currentTimeMillis())
                .apply();
    }

    public void saveStopLocation(Location location) {
        putValue("stop", location);
        saveLocation("stop", location);
    }

    public Location getStopLocation() {
        return loadLocation("stop");
    }


    /**
     * The enum's toString text is stored, and getState turns it back with valueOf.
     */
    public void setState(ODLocationService.DetectionState state) {
        putValue("state", state.toString());
        prefs.edit()
                .putString("state", state.toString())
                .apply();
    }

    public ODLocationService.DetectionState getState() {
        // A missing key reads as UNKNOW; a stored name that matches no constant makes valueOf
        // throw, which is caught and also mapped to UNKNOW.
        String str_state = prefs.getString("state", ODLocationService.DetectionState.UNKNOW.toString());
        try {
            return ODLocationService.DetectionState.valueOf(str_state);
        } catch (Exception e) {
            return ODLocationService.DetectionState.UNKNOW;
        }
    }

    public void setStopDuration(int duration) {
        putValue("stop_duration", duration);
        prefs.edit()
                .putInt("stop_duration", duration)
                .apply();
    }

    public int getStopDuration() {
        // Reads 0 when no duration has been saved.
        return prefs.getInt("stop_duration", 0);
    }


    public void setPrevStopTime(long location) {
        putValue("prev_stop_time", location);
        prefs.edit()
                .putLong("prev_stop_time", location)
                .apply();
    }

    public long getPrevStopTime() {
        // Reads 0 when no previous stop time has been saved.
        return prefs.getLong("prev_stop_time", 0);
    }

    public synchronized void addTravel(Travel travel) {
        Log.e("travel", "------------------------ adding travel");

        // A missing entry leaves str null and ends in the caught NullPointerException; that case,
        // an unreadable stream and an unknown class all start from a new empty list, which then
        // replaces what was stored.
        String str = prefs.getString("travels-list", null);
        List<Travel> travelsList;
        try {
            ObjectInputStream ois = new ObjectInputStream(
                    new ByteArrayInputStream(
                            Base64.decode(str, Base64.DEFAULT)));
            Object obj = ois.readObject();
            if (obj instanceof List<?>) {
                // Unchecked cast: only the container is tested, not its elements.
                travelsList = (List<Travel>) obj;
            } else {
                travelsList = new ArrayList<>();
            }
        } catch (IOException | ClassNotFoundException | NullPointerException e) {
            e.printStackTrace();
            travelsList = new ArrayList<>();
        }

        // The whole list, old entries plus the new one, is serialized again and written back under
        // the same key.
        travelsList.add(travel);

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(travelsList);
            prefs.edit().putString("travels-list", new String(Base64.encode(baos
                    .toByteArray(), Base64.DEFAULT))).apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void addTravels(Collection<Travel> newTravels) {

        String str = prefs.getString("travels-list", null);
        List<Travel> travelsList;
        try {
            ObjectInputStream ois = new ObjectInputStream(
                    new ByteArrayInputStream(
                            Base64.decode(str, Base64.DEFAULT)));
            Object obj = ois.readObject();
            if (obj instanceof List<?>) {
                travelsList = (List<Travel>) obj;
            } else {
                travelsList = new ArrayList<>();
            }
        } catch (IOException | ClassNotFoundException | NullPointerException e) {
            e.printStackTrace();
            travelsList = new ArrayList<>();
        }

        // Same read-and-rewrite as addTravel, appending every element of newTravels in their
        // iteration order.
        travelsList.addAll(newTravels);

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(travelsList);
            prefs.edit().putString("travels-list", new String(Base64.encode(baos
                    .toByteArray(), Base64.DEFAULT))).apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized List<Travel> drainTravels() {
        String str = prefs.getString("travels-list", null);
        List<Travel> travelsList;
        try {
            ObjectInputStream ois = new ObjectInputStream(
                    new ByteArrayInputStream(
                            Base64.decode(str, Base64.DEFAULT)));
            // Read failures here return an empty list and are not printed.
            Object obj = ois.readObject();
            if (obj instanceof List<?>) {
                travelsList = (List<Travel>) obj;
            } else {
                travelsList = new ArrayList<>();
            }
        } catch (IOException | ClassNotFoundException | NullPointerException e) {
            travelsList = new ArrayList<>();
        }

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            // An empty list is written back instead of removing the key, so the next read finds a
            // valid list. If this write fails, the old list stays stored and is returned again by
            // the next call.
            oos.writeObject(new ArrayList<>());
            prefs.edit().putString("travels-list", new String(Base64.encode(baos
                    .toByteArray(), Base64.DEFAULT))).apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return travelsList;
    }

    /**
     * Has an empty body, so the calls to it in the setters store nothing; each setter persists
     * through its own editor.
     */
    public synchronized void putValue(String key, Object o) {
    }

    public long getDismissApproveTransparentTime() {
        // Reads 0 when no time has been saved.
        return prefs.getLong("DismissApproveTransparentTime", 0);
    }

    public void setDismissApproveTransparentTime(long time) {

        putValue("DismissApproveTransparentTime", System.currentTimeMillis());

        prefs.edit()
                .putLong("DismissApproveTransparentTime", time)
                .apply();
    }
}
