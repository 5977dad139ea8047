package es.zaltaren.sdk.internal;

/**
 * The last pose given by an external AR session: position, rotation about the vertical axis and
 * time; valid is false until one was read.
 */
public class ArDataSample {
    public float x;
    public float y;
    public float z;
    public float eulerY;
    public long timestamp;
    public boolean valid;
}
