/*
 * Holds a position in a building's metric frame and measures straight-line distance between two
 * such positions. Equality and hashing use the exact bits of x and y.
 */
package es.zaltaren.sdk.model.location;

import java.io.Serializable;

/**
 * A position in metres in a building's frame: origin at a corner, x along its width, y along its
 * height.
 */
public class CartesianCoordinate implements Serializable {

    private final double x;
    private final double y;

    public CartesianCoordinate(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double distanceTo(CartesianCoordinate other) {
        // Euclidean distance in metres. For example, from (0, 0) to (3, 4) it is 5. Math.hypot
        // avoids overflow in the intermediate squares.
        return Math.hypot(x - other.x, y - other.y);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CartesianCoordinate)) return false;
        CartesianCoordinate that = (CartesianCoordinate) o;
        // Double.compare makes NaN equal to NaN and makes 0.0 differ from -0.0, which keeps equals
        // consistent with hashCode.
        return Double.compare(x, that.x) == 0 && Double.compare(y, that.y) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(x) + Double.hashCode(y);
    }

    @Override
    public String toString() {
        return "CartesianCoordinate{x=" + x + ", y=" + y + '}';
    }
}
