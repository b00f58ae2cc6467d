/*
 * Carries the outcome of one routing request: distance and summary strings, a duration, nested
 * lists of instruction segments, optional price rows, an error flag, a navigator flag and a
 * free-form tag. Every field except the travel mode is set after construction. parseRouteResponse
 * in RoutingUtils hands a RouteDetails to its caller only when isError is false.
 */
package org.zenvevex.neshan.routing.cache;

import java.util.Arrays;
import java.util.List;

import org.zenvevex.neshan.routing.instruction.RouteSegment;

/**
 * Container class for route information result.
 */
public class RouteDetails {
    private String[] distances;
    private int duration;
    private String[] summaries;
    /**
     * Both flags start false. setError(true) makes parseRouteResponse discard the whole object and
     * return null.
     */
    private boolean error = false;
    private boolean navigator = false;
    /**
     * Fixed at construction and the only field without a setter.
     */
    private final TravelMode routingType;
    private List<List<RouteSegment>> routeInstructions;
    /**
     * Stays null until setPrices is called, so readers see null rather than an empty list when no
     * prices were set.
     */
    private List<List<String[]>> prices = null;
    private Object tag;


    public RouteDetails(TravelMode routingType) {
        this.routingType = routingType;
    }

    public void setDistances(String[] distances) {
        this.distances = distances;
    }

    public void setSummaries(String[] summaries) {
        this.summaries = summaries;
    }


    public TravelMode getRoutingType() {
        return routingType;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public boolean isNavigator() {
        return navigator;
    }

    public void setNavigator(boolean navigator) {
        this.navigator = navigator;
    }

    public List<List<RouteSegment>> getRouteInstructions() {
        return routeInstructions;
    }

    public void setRouteInstructions(List<List<RouteSegment>> routeInstructions) {
        this.routeInstructions = routeInstructions;
    }

    public List<List<String[]>> getPrices() {
        return prices;
    }

    public void setPrices(List<List<String[]>> prices) {
        this.prices = prices;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        return "RouteDetails{" +
                "distance=" + Arrays.toString(distances) +
                ", duration=" + duration +
                ", summery=" + Arrays.toString(summaries) +
                ", routingType=" + routingType +
                ", routeInstructions=" + routeInstructions +
                ", error=" + error +
                ", navigator=" + navigator +
                ", prices=" + prices +
                ", tag=" + tag +
                '}';
    }

    /**
     * Modes a RouteDetails can carry. There is no walking entry here, unlike
     * RoutingUtils.RoutingType.
     */
    public enum TravelMode {
        Car,
        Bus,
        Bicycle,
        Taxi,
        Hybrid
    }



}
