/*
 * Static helpers for AMap map and route types. They convert between the service LatLonPoint, the
 * map LatLng and the panorama LatLng, and read a stream into bytes. They also scale bitmaps, fit
 * the camera around a set of points, interpolate points along a straight segment, compute a
 * heading, and read the first or last point of a DrivePath. The methods keep no state of their own
 * except BUFFER_SIZE, the chunk size for stream reads.
 */
package com.bravenix.xrun.map;

import android.graphics.Bitmap;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;
import com.bravenix.applib.utils.OtzLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AMapServicesUtil {

    /**
     * Public and non-final, so a change here affects every later inputStreamToByte call; it must
     * stay positive for read to make progress.
     */
    public static int BUFFER_SIZE = 2048;

    /**
     * Blocks until read returns -1, appending each chunk in order; the stream is left open, so
     * closing it stays with the caller.
     */
    public static byte[] inputStreamToByte(InputStream in) throws IOException {

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] data = new byte[BUFFER_SIZE];
        int count = -1;
        while ((count = in.read(data, 0, BUFFER_SIZE)) != -1){
            outStream.write(data, 0, count);
        }

        return (outStream.toByteArray());
    }

    /**
     * Unlike convertToLatLng, a null argument throws NullPointerException here.
     */
    public static LatLonPoint convertToLatLonPoint(LatLng latlon) {
        return new LatLonPoint(latlon.latitude, latlon.longitude);
    }

    public static LatLng convertToLatLng(LatLonPoint latLonPoint) {

        // Null maps to null, so convertArrList turns null entries into null list elements rather
        // than skipping them.
        return latLonPoint == null ? null :new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
    }
   public static com.amap.panorama.api.LatLng convert2LatLng(LatLonPoint l)
   {
       return new com.amap.panorama.api.LatLng(l.getLatitude(),l.getLongitude());
   }
    public static com.amap.panorama.api.LatLng convert2LatLng(LatLng l)
    {
        return new com.amap.panorama.api.LatLng(l.latitude, l.longitude);
    }

    /**
     * Shifts by a fixed 0.01 degrees of longitude with no wrap past 180.
     */
    public static LatLng latLngMoveEast(LatLng l)
    {
        return new LatLng(l.latitude,l.longitude + 0.01);
    }

    public static LatLng latLngMoveEast(LatLng l, double v)
    {
        return new LatLng(l.latitude,l.longitude + v);
    }

    public static LatLng latLngMoveEast(LatLng l, AMap map)
    {
        return new LatLng(l.latitude, l.longitude + getOffsetByZoom(map));
    }
    /**
     * The offset grows linearly with zoom: zoom 10 gives 0.06 degrees, zoom 18 gives 0.108. The
     * zoom is logged on each call.
     */
    public static double getOffsetByZoom(AMap map)
    {
        OtzLog.i("zoom",String.valueOf(map.getCameraPosition().zoom));
        return (double) map.getCameraPosition().zoom * 0.006;
    }

    /**
     * A null list throws; the result keeps the input order and size.
     */
    public static ArrayList<LatLng> convertArrList(List<LatLonPoint> shapes) {
        ArrayList<LatLng> lineShapes = new ArrayList<LatLng>();
        for (LatLonPoint point : shapes) {
            LatLng latLngTemp = AMapServicesUtil.convertToLatLng(point);
            lineShapes.add(latLngTemp);
        }
        return lineShapes;
    }
    public static Bitmap zoomBitmap(Bitmap bitmap, float res) {
        // 获得图片的宽高
        Bitmap bitmap1 = null;
        int width = 0;
        int height = 0;
        if (bitmap == null) {
            return null;
        } else {
            // Both sides scale by res and are truncated by the cast, e.g. 200x100 at 0.5 gives
            // 100x50; a side that truncates to 0 is rejected by createScaledBitmap.
            width = (int) (bitmap.getWidth() * res);
            height = (int) (bitmap.getHeight() * res);
            bitmap1= Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        return bitmap1;
    }


    public static void zoomToSpan(AMap aMap, List<LatLng> points)
    {
        // Uses a default padding of 50 pixels.
        zoomToSpan(aMap,points,50);
    }
    public static void zoomToSpan(AMap aMap, List<LatLng> points, int padding) {

        if (aMap == null)
            return;
        // Null or single-point lists leave the camera where it is, since bounds need at least two
        // points.
        if(points != null && points.size() >= 2){
            LatLngBounds.Builder b = LatLngBounds.builder();
            for(LatLng p : points) {
                b.include(p);
            }
            LatLngBounds bounds = b.build();

            aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,padding));
        }
    }

    /**
     * 在起点与终点之间按固定步长插值出中间点
     * @param start
     * @param end
     * @return
     */
    public static List<LatLng> calculatePoints(LatLng start, LatLng end){
        List<LatLng> r = new ArrayList<LatLng>();
        r.add(start);
        // Steps along whichever axis differs more, 0.00003 degrees at a time, and derives the
        // other coordinate from slope k. Example: start (0,0), end (0.0001,0.00005) gives k=0.5
        // and latitudes 0, 0.00003, 0.00006, 0.00009 with longitudes 0, 0.000015, 0.00003,
        // 0.000045, then end.
        if (Math.abs(start.latitude - end.latitude) > Math.abs(start.longitude - end.longitude)) {
            double latOffset = (start.latitude - end.latitude) > 0 ? -0.00003 : 0.00003;
            boolean isLatBigger = (start.latitude - end.latitude) > 0;
            boolean isLonSub = (start.longitude - end.longitude) < 0;
            double lat = start.latitude;
            // The first pass runs at the start latitude, so start appears twice in the result; the
            // loop stops before passing end, which is appended afterwards.
            while ((isLatBigger ? lat > end.latitude : lat < end.latitude))
            {
                // The divisor is the larger difference and is nonzero inside the loop, so no
                // division by zero happens here.
                double k = Math.abs((start.longitude - end.longitude) / (start.latitude - end.latitude));
                double lon = start.longitude + Math.abs(lat - start.latitude) * k * (isLonSub ? 1 : -1);
                LatLng p = new LatLng(lat, lon);
                r.add(p);
                lat += latOffset;
            }
        } else {
            double lonOffset = (start.longitude - end.longitude) > 0 ? -0.00003 : 0.00003;
            boolean isLonBigger = (start.longitude - end.longitude) > 0;
            boolean isLatSub = (start.latitude - end.latitude) < 0;
            double lon = start.longitude;
            // Equal start and end points fail this test at once and yield just [start, end].
            while ((isLonBigger ? lon > end.longitude : lon < end.longitude))
            {
                double k = Math.abs((start.latitude - end.latitude) / (start.longitude - end.longitude));
                double lat = start.latitude + Math.abs(lon - start.longitude) * k * (isLatSub ? 1 : -1);
                LatLng p = new LatLng(lat, lon);
                r.add(p);
                lon += lonOffset;
            }
        }
        r.add(end);
        return r;
    }

    public static double getHeading(LatLng start, LatLng end)
    {
        double x1 = start.longitude;
        double x2 = end.longitude;

        double y1 = end.latitude;
        double y2 = start.latitude;

        // Treats longitude and latitude as plane coordinates and measures the angle from north:
        // acos gives 0..π, and moving west mirrors it, so due east is 90 and due west is 270
        // degrees. Identical points give 0/0, so the result is NaN.
        double alpha = Math.acos((y1 - y2) / Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2)));
        if (x1 - x2 > 0) alpha = 2 * Math.PI - alpha;
        return (alpha / Math.PI * 180);
    }

    // 斜线的斜率
    public static double getAlpha(LatLng start, LatLng end)
    {
        double x1 = start.longitude, x2 = end.longitude, y1 = end.latitude, y2 = start.latitude;
        // Equal latitudes make the double division yield Infinity or NaN instead of throwing.
        return  (end.longitude - start.longitude) / (end.latitude - start.latitude);
    }

    public static LatLonPoint getStart(DrivePath p)
    {
        LatLonPoint point = null;
        List<DriveStep> step = p.getSteps();
        if (step.size() > 0)
        {
            // Null when there are no steps; the first step's polyline is assumed non-empty.
            point = step.get(0).getPolyline().get(0);
        }
        return point;
    }
    public static LatLonPoint getEnd(DrivePath p)
    {
        LatLonPoint point = null;
        List<DriveStep> step = p.getSteps();
        if (step.size() > 0)
        {
            // Last point of the last step's polyline, the counterpart of getStart.
            List<LatLonPoint> line = step.get(step.size() - 1).getPolyline();
            point = line.get(line.size() - 1);
        }
        return point;
    }
    public static boolean isEqual(LatLng l1, LatLng l2)
    {
        // Exact double comparison; a null on either side, including both, gives false.
        return l1 != null && l2 != null && l1.latitude == l2.latitude &&
               l1.longitude == l2.longitude;
    }
}
