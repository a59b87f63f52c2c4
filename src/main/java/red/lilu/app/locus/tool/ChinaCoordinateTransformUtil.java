/*
 * Converts between WGS-84 and GCJ-02 positions. The forward direction adds an offset built from
 * polynomial and sine terms, in metres, and turns it into degrees with the ellipsoid's radii of
 * curvature at the point's latitude. The reverse direction undoes it by repeated correction, and
 * both directions start with the same rectangle test.
 */
package red.lilu.app.locus.tool;

/**
 * WGS-84 <-> GCJ-02 (the offset coordinates of Chinese maps). Points outside China pass unchanged.
 * Every array is {longitude, latitude}.
 */
public class ChinaCoordinateTransformUtil {
    private static final double PI = Math.PI;
    // Krasovsky 1940 ellipsoid
    private static final double A = 6378245.0;
    /**
     * This is the squared eccentricity of that ellipsoid, as it is used in 1 - EE·sin²φ below.
     */
    private static final double EE = 0.00669342162296594323;

    public static double[] wgs84ToGcj02(double lng, double lat) {
        if (outOfChina(lng, lat)) {
            return new double[]{lng, lat};
        }
        // Both series take the point's offsets from one fixed reference position; transformLat
        // yields the latitude shift and transformLng the longitude shift.
        double dLat = transformLat(lng - 105.0, lat - 35.0);
        double dLng = transformLng(lng - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // Converts metres to degrees: latitude divides by the meridian radius
        // a(1-e²)/(1-e²sin²φ)^1.5 and longitude by the parallel radius a·cosφ/√(1-e²sin²φ), each
        // scaled by 180/π.
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * PI);
        dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * PI);
        return new double[]{lng + dLng, lat + dLat};
    }

    /**
     * The usual inverse: the offset found at the estimate is taken back off the GCJ-02 point, a few
     * times over, so that the round trip lands within centimetres.
     */
    public static double[] gcj02ToWgs84(double lng, double lat) {
        if (outOfChina(lng, lat)) {
            return new double[]{lng, lat};
        }
        double[] wgs = {lng, lat};
        // The five passes are fixed, with no convergence test, and each pass calls the forward
        // transform once.
        for (int i = 0; i < 5; i++) {
            double[] gcj = wgs84ToGcj02(wgs[0], wgs[1]);
            wgs[0] -= gcj[0] - lng;
            wgs[1] -= gcj[1] - lat;
        }
        return wgs;
    }

    private static double transformLat(double lng, double lat) {
        double ret = -100.0 + 2.0 * lng + 3.0 * lat + 0.2 * lat * lat + 0.1 * lng * lat + 0.2 * Math.sqrt(Math.abs(lng));
        ret += (20.0 * Math.sin(6.0 * lng * PI) + 20.0 * Math.sin(2.0 * lng * PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(lat * PI) + 40.0 * Math.sin(lat / 3.0 * PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(lat / 12.0 * PI) + 320 * Math.sin(lat * PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLng(double lng, double lat) {
        double ret = 300.0 + lng + 2.0 * lat + 0.1 * lng * lng + 0.1 * lng * lat + 0.1 * Math.sqrt(Math.abs(lng));
        ret += (20.0 * Math.sin(6.0 * lng * PI) + 20.0 * Math.sin(2.0 * lng * PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(lng * PI) + 40.0 * Math.sin(lng / 3.0 * PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(lng / 12.0 * PI) + 300.0 * Math.sin(lng / 30.0 * PI)) * 2.0 / 3.0;
        return ret;
    }

    private static boolean outOfChina(double lng, double lat) {
        // A coordinate lying exactly on an edge counts as inside.
        return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }
}
