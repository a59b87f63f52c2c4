/*
 * Row of the tiles table, keyed by tile key and provider together, so each provider can store its
 * own tile under one key.
 */
package red.lilu.app.locus.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;

@Entity(tableName = "tiles", primaryKeys = {"key", "provider"})
public class OsmdroidTiles {
    @NonNull
    public Long key;
    @NonNull
    public String provider;
    public byte[] tile;

    public OsmdroidTiles(@NonNull Long key, @NonNull String provider, byte[] tile) {
        this.key = key;
        this.provider = provider;
        this.tile = tile;
    }
}
