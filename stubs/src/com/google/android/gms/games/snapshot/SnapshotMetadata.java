// Stand-in for Google Play Games Services v2 (com.google.android.gms.games.snapshot.SnapshotMetadata):
// the description of one saved-game version.
package com.google.android.gms.games.snapshot;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.data.Freezable;

/**
 * This metadata carries only a name, an id, a description and a time. The real metadata also has a
 * cover image, played time, a progress value and more.
 */
public class SnapshotMetadata implements Parcelable, Freezable<SnapshotMetadata> {
    private final String uniqueName;
    private final String snapshotId;
    private final String description;
    private final long lastModifiedTimestamp;

    public SnapshotMetadata(String uniqueName, String snapshotId, String description, long lastModifiedTimestamp) {
        this.uniqueName = uniqueName;
        this.snapshotId = snapshotId;
        this.description = description;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getSnapshotId() {
        return snapshotId;
    }

    public String getDescription() {
        return description;
    }

    public long getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }

    @Override
    public SnapshotMetadata freeze() {
        return new SnapshotMetadata(uniqueName, snapshotId, description, lastModifiedTimestamp);
    }

    @Override
    public boolean isDataValid() {
        // This is always true here, while real data objects stop being valid once the buffer
        // behind them is closed.
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uniqueName);
        dest.writeString(snapshotId);
        dest.writeString(description);
        dest.writeLong(lastModifiedTimestamp);
    }

    public static final Creator<SnapshotMetadata> CREATOR = new Creator<SnapshotMetadata>() {
        @Override
        public SnapshotMetadata createFromParcel(Parcel source) {
            return new SnapshotMetadata(source.readString(), source.readString(), source.readString(), source.readLong());
        }

        @Override
        public SnapshotMetadata[] newArray(int size) {
            return new SnapshotMetadata[size];
        }
    };

    @Override
    public String toString() {
        return "SnapshotMetadata(" + uniqueName + ", " + snapshotId + ")";
    }
}
