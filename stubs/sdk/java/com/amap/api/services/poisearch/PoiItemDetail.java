// Stand-in for the AMap SDK: POI details; the stand-in never sends any (no real AMap code).
package com.amap.api.services.poisearch;

public class PoiItemDetail {
}
