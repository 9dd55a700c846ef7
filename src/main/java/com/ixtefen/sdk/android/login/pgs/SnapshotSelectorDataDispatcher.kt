/*
 * Binds ActivityDataDispatcher to results carrying PlayGamesCloudSaveManager's saved-games
 * activity result, and adds no members.
 */
package com.ixtefen.sdk.android.login.pgs

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.activity.ActivityDataDispatcher

internal class SnapshotSelectorDataDispatcher :
    ActivityDataDispatcher<Result<PlayGamesCloudSaveManager.SavedGamesActivityResult>>()
