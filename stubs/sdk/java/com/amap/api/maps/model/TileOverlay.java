// Stand-in for the AMap SDK: a tile overlay kept by the AMap stand-in (no real AMap code).
package com.amap.api.maps.model;

import java.util.List;

public class TileOverlay {
    private final List<TileOverlay> owner;
    private final TileProvider provider;

    /**
     * owner is the map's tile overlay list, which remove() changes.
     */
    public TileOverlay(TileOverlayOptions options, List<TileOverlay> owner) {
        this.owner = owner;
        // The provider is only kept and is never asked for tiles, while AMap draws the tiles it
        // supplies.
        provider = options.tileProvider;
    }

    public void remove() {
        owner.remove(this);
    }
}
