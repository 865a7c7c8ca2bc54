/*
 * Shifts coordinates between map datums. gcj_encrypt offsets a WGS-84 point by two
 * polynomial-and-sine terms, scaled to degrees at its latitude. bd_encrypt turns a GCJ-02 point
 * into BD-09 by nudging its polar length and angle, then adding fixed offsets. Both are static and
 * keep no state.
 */
package com.lordara.lordara.utils;

import com.amap.api.maps.model.LatLng;

import java.util.HashMap;
import java.util.Map;

/**
 * Map coordinate conversions: GPS (WGS-84) to the Chinese map datum (GCJ-02), and GCJ-02 to the
 * datum of Baidu maps (BD-09).
 */
public class Converter {

    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    /**
     * Points outside the box come back unchanged. At lat 35, lon 105, x and y are 0, so every sine
     * and root term vanishes and the raw offsets are dLat -100 and dLon 300 before scaling.
     */
    public static LatLng gcj_encrypt(double lat, double lon) {
        if (lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            // outside China both datums agree
            return new LatLng(lat, lon);
        }
        double x = lon - 105.0, y = lat - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = lat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // Each raw offset is divided by a curvature radius built from A and EE at this latitude,
        // which turns a length into degrees; the longitude divisor also shrinks with cos(radLat).
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new LatLng(lat + dLat, lon + dLon);
    }

    /**
     * @return "lat" and "lon" of the point in BD-09
     */
    public static Map<String, Double> bd_encrypt(double lat, double lon) {
        // The point is treated as the vector (lon, lat): z is its length and theta its angle. Each
        // is perturbed slightly, then converted back and shifted.
        double z = Math.sqrt(lon * lon + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
        double theta = Math.atan2(lat, lon) + 0.000003 * Math.cos(lon * X_PI);
        Map<String, Double> result = new HashMap<String, Double>();
        result.put("lat", z * Math.sin(theta) + 0.006);
        result.put("lon", z * Math.cos(theta) + 0.0065);
        return result;
    }
}
