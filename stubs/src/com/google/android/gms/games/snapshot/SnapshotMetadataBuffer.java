// Stand-in for Google Play Games Services v2 (com.google.android.gms.games.snapshot.SnapshotMetadataBuffer).
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.ArrayList;
import java.util.List;

public class SnapshotMetadataBuffer extends AbstractDataBuffer<SnapshotMetadata> {
    private final List<SnapshotMetadata> items;

    public SnapshotMetadataBuffer(List<SnapshotMetadata> items) {
        // The buffer is a plain copy of the list with no data holder behind it, unlike the real
        // buffer.
        super(null);
        this.items = new ArrayList<>(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SnapshotMetadata get(int position) {
        return items.get(position);
    }
}
