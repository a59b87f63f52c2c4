/*
 * Holds one recorded GPS fix, which Version1Task fills from JSON through Gson.
 */
package red.lilu.app.locus.compatible;

public class TrackPointInfo {
    public double longitude;
    public double latitude;
    public double altitude;
    public long timestamp;
    public double speed;
    public double bearing;
    public double accuracy;
}
