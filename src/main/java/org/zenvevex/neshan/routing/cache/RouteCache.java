/*
 * Records one route by name, type, start and end names, and start and end positions, converting to
 * and from a flat JSON object whose coordinates are split into separate X and Y keys. isSameRoute
 * compares type and positions only, so two entries with different names but the same type and
 * endpoints match.
 */
package org.zenvevex.neshan.routing.cache;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.util.MapLayers;
import org.talsario.core.MapPos;

public class RouteCache {
    /**
     * storeId is neither written by toJson nor read by fromJson; it appears only in toString.
     */
    public long storeId;
    public String routeName;
    public String routeType;
    public String fromName;
    public MapPos posFrom;
    public String toName;
    public MapPos posTo;

    public RouteCache(){}

    public RouteCache(String routeName, String routeType, String fromName, MapPos posFrom, String toName, MapPos posTo) {
        this.routeName = routeName;
        this.routeType = routeType;
        this.fromName = fromName;
        this.posFrom = posFrom;
        this.toName = toName;
        this.posTo = posTo;
    }

    /**
     * Returns null instead of throwing when anything fails, for example a null posFrom or posTo,
     * since the catch covers every Exception.
     */
    public JSONObject toJson(){
        try {
            JSONObject obj = new JSONObject();
            obj.put("route", routeName);
            obj.put("type", routeType);
            obj.put("from", fromName);
            obj.put("posFromX", posFrom.getX());
            obj.put("posFromY", posFrom.getY());
            obj.put("to", toName);
            obj.put("posToX", posTo.getX());
            obj.put("posToY", posTo.getY());
            return obj;
        } catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Overwrites this instance's fields and returns it. On a JSONException it returns null, but
     * fields assigned before the failing key keep their new values; for example, a missing
     * "posToX" leaves the names and posFrom already replaced.
     */
    public RouteCache fromJson(String json){
        try {
            JSONObject obj = new JSONObject(json);
            routeName = obj.getString("route");
            routeType = obj.getString("type");
            this.fromName = obj.getString("from");
            this.toName = obj.getString("to");
            this.posFrom = new MapPos(obj.getDouble("posFromX"), obj.getDouble("posFromY"));
            this.posTo = new MapPos(obj.getDouble("posToX"), obj.getDouble("posToY"));
            return this;
        } catch (JSONException e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Names are ignored. routeType must be non-null on this instance, and the position comparison
     * is left to MapLayers.samePosition.
     */
    public boolean isSameRoute(RouteCache routeCache){
        return routeType.equals(routeCache.routeType) && MapLayers.samePosition(posFrom, routeCache.posFrom) && MapLayers.samePosition(posTo, routeCache.posTo);
    }

    @Override
    public String toString() {
        return "RouteCache{" +
                "storeId=" + storeId +
                ", route='" + routeName + '\'' +
                ", type='" + routeType + '\'' +
                ", from='" + fromName + '\'' +
                ", posFrom=" + posFrom +
                ", to='" + toName + '\'' +
                ", posTo=" + posTo +
                '}';
    }
}
