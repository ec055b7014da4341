/*
 * Keeps the last marker and camera update and writes them as text into a TextView, where Google
 * Maps' GoogleMap draws a map instead.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

/**
 * Stand-in for Google Maps' GoogleMap: it keeps its marker and camera and shows them as text.
 */
public class GoogleMap {

    private final TextView view;
    private Marker marker;
    private CameraUpdate camera;

    GoogleMap(TextView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        marker = new Marker(options, new Runnable() {
            @Override
            public void run() {
                show();
            }
        });
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
        show();
    }

    /**
     * There are no buildings to draw.
     */
    public void setBuildingsEnabled(boolean enabled) {
    }

    private void show() {
        StringBuilder text = new StringBuilder();
        if (marker != null && marker.isInfoWindowShown())
            text.append(marker.getTitle()).append('\n').append(marker.getSnippet()).append('\n');
        if (camera != null)
            text.append(String.format(Locale.US, "%.5f, %.5f (zoom %.0f)",
                    camera.target.latitude, camera.target.longitude, camera.zoom));
        view.setText(text);
    }
}
