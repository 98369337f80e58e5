/*
 * Stand-in for RootEncoder's ImageObjectFilterRender (the library is not served here): an image
 * laid over the picture. Nothing is rendered; the filter keeps its image.
 */
package com.pedro.encoder.input.gl.render.filters.object;

import android.graphics.Bitmap;

/**
 * setScale and setPosition keep nothing here; the library's filter applies them.
 */
public class ImageObjectFilterRender {

    private Bitmap image;

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public Bitmap getImage() {
        return image;
    }

    /** Size in percent of the frame. */
    public void setScale(float scaleX, float scaleY) {
    }

    /** Top left corner in percent of the frame. */
    public void setPosition(float x, float y) {
    }
}
