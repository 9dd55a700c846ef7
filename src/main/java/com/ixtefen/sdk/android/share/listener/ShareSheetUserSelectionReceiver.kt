package com.ixtefen.sdk.android.share.listener

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.log.Logger

/**
 * The share sheet tells this receiver which target the user picked. It only records the choice;
 * the share result comes back through the chooser's activity result.
 */
class ShareSheetUserSelectionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val component = if (BuildEnv.Version.isAndroid13orAbove()) {
            intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT)
        }
        Logger.d("Share sheet target: ${component?.flattenToShortString()}")
    }
}
