// Stand-in for the AMap SDK: a marker kept by the AMap stand-in (no real AMap code).
package com.amap.api.maps.model;

import java.util.List;

public class Marker {
    private final List<Marker> owner;
    private final boolean draggable;
    private LatLng position;
    private BitmapDescriptor icon;
    private Object object;
    private float anchorU = 0.5f, anchorV = 1f;

    /**
     * owner is the map's marker list, which remove() and setToTop() change.
     */
    public Marker(MarkerOptions options, List<Marker> owner) {
        this.owner = owner;
        draggable = options.draggable;
        position = options.position;
        icon = options.icon;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    public void setAnchor(float u, float v) {
        // Only stored; neither drawing nor the touch hit test uses it, whereas AMap places the
        // icon by it.
        anchorU = u;
        anchorV = v;
    }

    public void remove() {
        owner.remove(this);
    }

    public void setToTop() {
        if (owner.remove(this)) {
            owner.add(this);
        }
    }
}
