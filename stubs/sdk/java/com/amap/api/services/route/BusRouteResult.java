// Stand-in for the AMap SDK: a bus route answer; the app never asks for one (no real AMap code).
package com.amap.api.services.route;

public class BusRouteResult {
}
