// Stand-in for the AMap SDK: a forward geocode answer; the app never asks for one (no real AMap code).
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
