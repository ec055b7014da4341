package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' Marker. Its map, told when the info window shows, draws it.
 */
public final class Marker {

    private final MarkerOptions options;
    private final Runnable onChanged;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, Runnable onChanged) {
        this.options = options;
        this.onChanged = onChanged;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        onChanged.run();
    }
}
