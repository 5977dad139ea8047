package es.zaltaren.sdk.model.cartography;

import java.io.Serializable;

/**
 * A building's size in metres: width along its x axis, height along its y axis.
 */
public class Dimensions implements Serializable {

    private final double width;
    private final double height;

    public Dimensions(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }
}
