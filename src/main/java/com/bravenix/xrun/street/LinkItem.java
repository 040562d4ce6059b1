/*
 * One link from a panorama to a neighbouring panorama id, with a heading. QQLinker sets
 * headingInitialize once that link's own lookup answers, and stores that panorama's position in
 * target.
 */
package com.bravenix.xrun.street;

import com.amap.api.maps.model.LatLng;

class LinkItem {
    String link;
    double heading;
    boolean headingInitialize;
    LatLng target;

    public LinkItem(String link, double heading) {
        this.link = link;
        this.heading = heading;
    }

    public LinkItem(String link, double heading, boolean b) {
        this.link = link;
        this.heading = heading;
        this.headingInitialize = b;
    }

    public LinkItem(String link, double heading, boolean b, LatLng t) {
        this.link = link;
        this.heading = heading;
        this.headingInitialize = b;
        this.target = t;
    }
}
