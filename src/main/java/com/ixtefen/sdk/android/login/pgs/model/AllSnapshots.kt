package com.ixtefen.sdk.android.login.pgs.model

import com.google.android.gms.games.snapshot.SnapshotMetadata

/**
 * Represents all snapshots loading result.
 */
public class AllSnapshots(

        /**
         * The snapshot values in this buffer may be out of date.
         */
        public val isStale: Boolean,

        /**
         * The snapshot values returned from PlayGames.
         */
        public val data: List<SnapshotMetadata>
)
