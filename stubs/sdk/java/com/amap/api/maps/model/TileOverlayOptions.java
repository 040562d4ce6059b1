// Stand-in for the AMap SDK: what a new tile overlay uses (no real AMap code).
package com.amap.api.maps.model;

public class TileOverlayOptions {
    TileProvider tileProvider;
    float zIndex;
    String diskCacheDir;
    boolean diskCacheEnabled;
    int diskCacheSize;

    public TileOverlayOptions tileProvider(TileProvider provider) {
        tileProvider = provider;
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public TileOverlayOptions diskCacheDir(String dir) {
        diskCacheDir = dir;
        return this;
    }

    public TileOverlayOptions diskCacheEnabled(boolean enabled) {
        diskCacheEnabled = enabled;
        return this;
    }

    public TileOverlayOptions diskCacheSize(int size) {
        diskCacheSize = size;
        return this;
    }
}
