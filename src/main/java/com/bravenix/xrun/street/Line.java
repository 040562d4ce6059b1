/*
 * Finds the shortest distance from a point to a segment between two LatLng points, and the point
 * on the segment where it is reached. Latitude is kept as x and longitude as y. getMinDistance
 * either compares the endpoints with a perpendicular foot, or, when the point lies inside one
 * coordinate range, draws axis-parallel lines through it with makeLineX/makeLineY. It then crosses
 * those lines with the segment in getIntersection and clips the crossings to the segment's box
 * with valid. Distances come from AMapUtils.calculateLineDistance, in meters.
 */
package com.bravenix.xrun.street;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.bravenix.applib.utils.OtzLog;

/**
 * 经纬度转换的规律：纬度的一度在地球上的距离为111千米；经度则不同，在赤道上的一度为111公里，离赤道越远，所跨纬度越远，
 * 度小于111公里，在极点为0公里，中间的纬度距离就需要转转换了。
 */
public class Line {
    /**
     * Result of getMinDistance: the distance and the point it is measured to. intersection can be
     * null in the no-crossing case described below.
     */
    public static class MinResult {
        public double minDistance;
        public LatLng intersection;

        @Override
        public String toString() {
            return String.format("%f %s", minDistance, intersection);
        }
    }

    /**
     * Set only when getMinDistance takes the two-crossing branch; nothing in this class clears it
     * except the setter.
     */
    private boolean isIntersection = false;

    /**
     * x_* hold the latitudes and y_* the longitudes of start and end.
     */
    private double x_start;
    private double x_end;
    private double y_start;
    private double y_end;
    private LatLng mStart;
    private LatLng mEnd;

    /**
     * Returns null for a null endpoint or a zero-length segment.
     */
    public static Line makeLine(LatLng start, LatLng end) {
        if (start == null || end == null || start.equals(end)) {
            return null;
        }
        return new Line(start, end);
    }

    private Line(LatLng start, LatLng end) {
        x_start = start.latitude;
        y_start = start.longitude;
        x_end = end.latitude;
        y_end = end.longitude;
        mStart = start;
        mEnd = end;
    }

    public double getStartX() {
        return x_start;
    }

    public double getEndX() {
        return x_end;
    }

    public double getStartY() {
        return y_start;
    }

    public double getEndY() {
        return y_end;
    }

    /**
     * Inclusive test that x lies between the two latitudes, in either order.
     */
    private boolean isRangeX(double x) {
        boolean inRange = true;
        if (x_start > x_end) {
            if (x >= x_end && x <= x_start) {
                inRange = true;
            } else {
                inRange = false;
            }
        } else {
            if (x <= x_end && x >= x_start) {
                inRange = true;
            } else {
                inRange = false;
            }
        }
        return inRange;
    }

    private boolean isRangeY(double y) {
        boolean inRange = true;
        if (y_start > y_end) {
            if (y >= y_end && y <= y_start) {
                inRange = true;
            } else {
                inRange = false;
            }
        } else {
            if (y <= y_end && y >= y_start) {
                inRange = true;
            } else {
                inRange = false;
            }
        }
        return inRange;
    }

    /**
     * Builds a line of constant longitude y spanning the segment's latitude range. When the
     * segment has a single latitude, the span runs from that latitude to x instead.
     */
    private Line makeLineX(double x, double y) {
        double x_min;
        double x_max;
        if (x_start == x_end) {
            x_min = Math.min(x, x_start);
            x_max = Math.max(x, x_start);
        } else {
            x_min = Math.min(x_start, x_end);
            x_max = Math.max(x_start, x_end);
        }
        return new Line(new LatLng(x_min, y), new LatLng(x_max, y));
    }

    /**
     * Builds a line of constant latitude x spanning the segment's longitude range, or from its
     * single longitude to y.
     */
    private Line makeLineY(double x, double y) {
        double y_min;
        double y_max;
        if (y_start == y_end) {
            y_min = Math.min(y_start, y);
            y_max = Math.max(y_start, y);
        } else {
            y_min = Math.min(y_start, y_end);
            y_max = Math.max(y_start, y_end);
        }
        return new Line(new LatLng(x, y_min), new LatLng(x, y_max));
    }

    /**
     * Keeps a crossing only inside the segment's bounding box. Since the crossing lies on the
     * segment's line, this confines it to the segment itself.
     */
    private LatLng valid(LatLng point) {
        if (point == null) {
            return null;
        }
        if (!isRangeX(point.latitude) || !isRangeY(point.longitude)) {
            return null;
        }
        return point;
    }

    /**
     * Projects p onto the segment with longitude differences scaled by the cosine of the mean
     * latitude, so both axes have roughly equal length per degree. t is the fraction of the way
     * from start to the foot.
     */
    private LatLng perpendicularFoot(LatLng p) {
        double k = Math.cos(Math.toRadians((x_start + x_end) / 2));
        double dx = x_end - x_start;
        double dy = (y_end - y_start) * k;
        double t = ((p.latitude - x_start) * dx + (p.longitude - y_start) * k * dy) / (dx * dx + dy * dy);
        // A foot at or past either end (t not strictly between 0 and 1) gives null, so the
        // endpoint result stays.
        if (!(t > 0 && t < 1)) {
            return null;
        }
        return new LatLng(x_start + (x_end - x_start) * t, y_start + (y_end - y_start) * t);
    }

    public MinResult getMinDistance(LatLng p) {
    	OtzLog.d("line", String.format("%s:%s:%s", mStart.toString(), mEnd.toString(), p.toString()));
    	
        final double x = p.latitude;
        final double y = p.longitude;
        MinResult r = new MinResult();
        // Meters allowed between the formula distance and a recomputed distance before an error is
        // logged.
        final float limitError = 0.5f;
        // With p outside both coordinate ranges, the nearer endpoint is taken unless the
        // perpendicular foot on the segment is nearer.
        if (!isRangeX(x) && !isRangeY(y)) {
            double d_start = AMapUtils.calculateLineDistance(p, mStart);
            double d_end = AMapUtils.calculateLineDistance(p, mEnd);
            // A tie goes to the start.
            if (d_start > d_end) {
                r.minDistance = d_end;
                r.intersection = mEnd;
            } else {
                r.minDistance = d_start;
                r.intersection = mStart;
            }
            LatLng foot = perpendicularFoot(p);
            if (foot != null) {
                double d_foot = AMapUtils.calculateLineDistance(p, foot);
                if (d_foot < r.minDistance) {
                    r.minDistance = d_foot;
                    r.intersection = foot;
                }
            }
        } else {
        	// p lies inside at least one range, so a line through p parallel to an axis can hit
        	// the segment.
        	Line linex = makeLineX(x, y);
        	Line liney = makeLineY(x, y);
        	
        	LatLng interX = valid(getIntersection(linex));
            LatLng interY = valid(getIntersection(liney));

            if (interX != null && interY != null) {
                // The two crossings coincide only when p itself lies on the segment.
                if (interX.equals(interY)) {
                    r.minDistance = 0;
                    r.intersection = p;
                } else {
                    isIntersection = true;
                    // The two crossings and p form a right triangle with its right angle at p, and
                    // legs x_distance and y_distance.
                    double y_distance = AMapUtils.calculateLineDistance(p, interY);
                    double x_distance = AMapUtils.calculateLineDistance(p, interX);
                    LatLng startP;
                    if (interX.latitude == p.latitude) {
                        startP = interX;
                    } else {
                        startP = interY;
                    }
                    // After this step, interY holds whichever crossing is not startP, so total is
                    // the hypotenuse between the two crossings.
                    if (!interX.equals(startP)) {
                        interY = interX;
                    }
                    double total = AMapUtils.calculateLineDistance(startP, interY);
                    double sin_alpha = x_distance / total;
                    double alpha = Math.asin(sin_alpha);
                    // This is the height onto the hypotenuse: leg times leg over hypotenuse. Legs
                    // 30 and 40 with hypotenuse 50 give 24.
                    r.minDistance = y_distance * x_distance / total;

                    // cot α/(cot α + tan α) equals cos²α. That is the foot's fraction of the way
                    // from startP when x_distance is the leg opposite startP. Example: legs 30 to
                    // startP and 40, so sin α = 0.8, ratio 0.36, and the foot lies 18 of 50 along
                    // (30²/50).
                    double ratio = Math.tan(Math.PI / 2 - alpha) / (Math.tan(Math.PI / 2 - alpha) + Math.tan(alpha));
                    LatLng inter = new LatLng(startP.latitude + (interY.latitude-startP.latitude) * ratio,
                    		startP.longitude + (interY.longitude - startP.longitude) * ratio);
                    r.intersection = inter;
                    final double checkDistance = AMapUtils.calculateLineDistance(r.intersection, p);
                    // Logs when the foot found by ratio is more than limitError meters off the
                    // formula distance; the result is kept either way.
                    if (Math.abs(checkDistance - r.minDistance) > limitError) {
                        OtzLog.e("line error", String.format("%f %f", r.minDistance, checkDistance));
                    }
                }
            } else {
            	// At most one crossing is non-null here.
            	LatLng inte = null;
                double d_start = AMapUtils.calculateLineDistance(p, mStart);
                double d_end = AMapUtils.calculateLineDistance(p, mEnd);
                if (interX != null) {
                	inte = interX;
                }
                if (interY != null) {
                	inte = interY;
                }
                // With no crossing, d_inter stays 100. So when both endpoints are farther than 100
                // m, the result is 100 with a null intersection.
                double d_inter = 100;
                if (inte != null) {
                	d_inter = AMapUtils.calculateLineDistance(p, inte);
                }
                r.minDistance = Math.min(Math.min(d_start, d_end), d_inter);
                // On a tie the end is picked first, then the start, otherwise the crossing.
                if (r.minDistance == d_end) {
                    r.intersection = mEnd;
                } else if (r.minDistance == d_start) {
                    r.intersection = mStart;
                } else {
                    r.intersection = inte;
                }
            }
        }
        OtzLog.d("liner", r.toString());
        return r;
    }

    /**
     * Crosses the full line through this segment with the line through xLine, with latitude as x.
     * a and b are slopes in longitude per latitude, and state bit 1 or 2 is set when this line or
     * xLine has a slope. The result is not clipped to either segment.
     */
    public LatLng getIntersection(Line xLine) {
        LatLng lng = null;
        if (xLine == null) {
            return lng;
        }
        double a = 0;
        double b = 0;
        int state = 0;
        if (x_start != x_end) {
            a = (y_end - y_start) / (x_end - x_start);
            state |= 0x01;
        }
        if (xLine.getStartX() != xLine.getEndX()) {
            b = (xLine.getEndY() - xLine.getStartY()) / (xLine.getEndX() - xLine.getStartX());
            state |= 0x02;
        }
        // Case 0: both lines have a single latitude, so they are parallel and null is returned.
        // Case 1: xLine has a single latitude, and y is read off this line there. Case 2: the
        // reverse. Case 3: equal slopes are parallel; otherwise the two line equations are solved.
        switch (state) {
            case 0:
                if (x_start == x_end) {
                    return null;
                }
                break;
            case 1: {
                double x = xLine.getStartX();
                double y = -a * (getStartX() - x) + getStartY();
                lng = new LatLng(x, y);
            }
            break;
            case 2: {
                double x = getStartX();
                double y = -b * (xLine.getStartX() - x) + xLine.getStartY();
                lng = new LatLng(x, y);
            }
            break;
            case 3: {
                if (a == b) {
                    return null;
                }
                // Solves a(x - x1) + y1 = b(x - x2) + y2 for x.
                double x = (a * getStartX() - b * xLine.getStartX() - getStartY() + xLine.getStartY()) / (a - b);
                double y = a * x - a * getStartX() + getStartY();
                lng = new LatLng(x, y);
            }
            break;
        }
        return lng;
    }

    @Override
    public String toString() {
        return String.format("start: %s, end:%s", mStart.toString(), mEnd.toString());
    }

    public boolean isIntersection() {
        return isIntersection;
    }

    public void setIntersection(boolean isIntersection) {
        this.isIntersection = isIntersection;
    }
}
