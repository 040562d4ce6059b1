// Stand-in for the AMap SDK: a source of map tiles (no real AMap code).
package com.amap.api.maps.model;

public interface TileProvider {
}
