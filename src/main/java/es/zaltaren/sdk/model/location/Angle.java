/*
 * Holds an angle in radians. Degrees are converted on the way in and out with Math.toRadians and
 * Math.toDegrees.
 */
package es.zaltaren.sdk.model.location;

import java.io.Serializable;

/**
 * An angle, kept in radians.
 */
public class Angle implements Serializable {

    private final double radians;

    private Angle(double radians) {
        this.radians = radians;
    }

    public static Angle fromRadians(double radians) {
        return new Angle(radians);
    }

    public static Angle fromDegrees(double degrees) {
        // fromDegrees(180) stores π, and degrees() converts it back to 180, give or take
        // floating-point rounding.
        return new Angle(Math.toRadians(degrees));
    }

    public double radians() {
        return radians;
    }

    public double degrees() {
        return Math.toDegrees(radians);
    }

    @Override
    public String toString() {
        // Shows degrees followed by a degree sign, so an angle of π radians prints as 180.0°.
        return degrees() + "°";
    }
}
