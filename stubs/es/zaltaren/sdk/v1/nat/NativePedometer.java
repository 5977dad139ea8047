// Stand-in for the product's native positioning engine (es.zaltaren.sdk.v1), which can't be had:
// its dead-reckoning pedometer. It keeps the last pose the server gave, until dead reckoning is
// stopped; it counts no steps, so the reckoned pose is the server's.
package es.zaltaren.sdk.v1.nat;

public class NativePedometer {

    private float x;
    private float y;
    private float yaw;
    private boolean hasPose;

    public synchronized void setServerPose(float x, float y, float yaw) {
        this.x = x;
        this.y = y;
        this.yaw = yaw;
        hasPose = true;
    }

    public synchronized void stopDeadReckoning() {
        hasPose = false;
    }

    public synchronized boolean hasPose() {
        return hasPose;
    }

    /**
     * x, y and yaw of the reckoned pose.
     */
    public synchronized float[] getPose() {
        return new float[]{x, y, yaw};
    }
}
