/*
 * Holds a track's name and description, as read from JSON by Gson.
 */
package red.lilu.app.locus.compatible;

public class TrackInfo {
    public String name;
    public String description;
}
