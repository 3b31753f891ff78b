/*
 * Turns the launching intent's action into a ReclaimLauncher case and launches it on
 * AppHolder.instance rather than on anything tied to this activity.
 */
package com.mivario.clash

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import kotlinx.coroutines.launch
import service.AppHolder
import service.Components
import service.ServiceAction
import snapshot.LaunchAction
import snapshot.ReclaimLauncher
import util.AppUtils

/** No-UI activity for the tile's (and notification's) actions: runs START, STOP or TOGGLE, then finishes. */
class TempActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ReclaimLauncher's cases: 0 start, 1 stop, 2 toggle.
        val caseId = when (intent?.action) {
            AppUtils.actionName(ServiceAction.START) -> 0
            AppUtils.actionName(ServiceAction.STOP) -> 1
            AppUtils.actionName(ServiceAction.TOGGLE) -> 2
            else -> return finish()
        }
        // Reached only for the three known actions; a null intent or any other action has already
        // finished the activity.
        AppHolder.instance.launch(block = ReclaimLauncher(this, caseId))
    }

    companion object {
        /** Runs [block]; opens MainActivity when it answers OpenApp; finishes [activity] either way. */
        @JvmStatic
        suspend fun runAction(activity: TempActivity, block: suspend () -> Any?) {
            try {
                // Any result but OpenApp, null included, only finishes the activity.
                if (block() == LaunchAction.OpenApp) {
                    activity.startActivity(Intent().setComponent(Components.mainActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            } finally {
                // finally finishes the activity even when the block throws or is cancelled.
                activity.finish()
            }
        }
    }
}
