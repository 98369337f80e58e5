/*
 * Stand-in for RootEncoder's ImageObjectFilterRender (the library is not served here): an image
 * laid over the picture. Nothing is rendered; the filter keeps its image, scale and position.
 */
package com.pedro.encoder.input.gl.render.filters.object;

import android.graphics.Bitmap;
import android.graphics.PointF;

public class ImageObjectFilterRender {

    private Bitmap image;
    private final PointF scale = new PointF(100f, 100f);
    private final PointF position = new PointF(0f, 0f);

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public Bitmap getImage() {
        return image;
    }

    /** Size in percent of the frame. */
    public void setScale(float scaleX, float scaleY) {
        scale.set(scaleX, scaleY);
    }

    /** Top left corner in percent of the frame. */
    public void setPosition(float x, float y) {
        position.set(x, y);
    }
}
