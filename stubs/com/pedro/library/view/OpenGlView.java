/*
 * Stand-in for RootEncoder's OpenGlView (the library is not served here): the surface the camera
 * preview is drawn on, and the GL interface that keeps the filters drawn over the picture.
 * Nothing is rendered.
 */
package com.pedro.library.view;

import android.content.Context;
import android.view.SurfaceView;

import com.pedro.encoder.input.gl.render.filters.object.ImageObjectFilterRender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OpenGlView extends SurfaceView {

    private final List<ImageObjectFilterRender> filters = new ArrayList<>();

    public OpenGlView(Context context) {
        super(context);
    }

    /** Draws the filter over the picture, on top of those added before. */
    public void addFilter(ImageObjectFilterRender filter) {
        filters.add(filter);
    }

    /** The filters drawn over the picture, bottom first. */
    public List<ImageObjectFilterRender> getFilters() {
        return Collections.unmodifiableList(filters);
    }
}
