package org.zenvevex.neshan.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One speed camera of a route step ("sp" of the route reply), in map coordinates. Keys other
 * than x and y are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SpeedCameraDetails {

    private double x;
    private double y;

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }
}
