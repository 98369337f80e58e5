/*
 * Stand-in for RootEncoder's CameraHelper (the library is not served here): which side a camera
 * faces.
 */
package com.pedro.encoder.input.video;

public final class CameraHelper {

    private CameraHelper() {}

    public enum Facing {
        BACK, FRONT
    }
}
