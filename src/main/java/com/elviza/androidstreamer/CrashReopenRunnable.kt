/*
 * Counts down once per second on the activity's recovery handler and shows the remaining seconds.
 * At zero it clears the stored crash reports, counts one automatic reopen and recreates the
 * activity.
 */
package com.elviza.androidstreamer

import android.widget.TextView
import com.elviza.androidstreamer.diagnostics.CrashReportStore
import kotlin.jvm.internal.Ref

class CrashReopenRunnable(
    private val activity: MainActivity,
    private val remaining: Ref.IntRef,
    private val countdown: TextView
) : Runnable {
    override fun run() {
        if (activity.isFinishing || activity.isDestroyed) return
        // Starting from 3, the label shows 3, 2 and 1, and the fourth run recreates the activity.
        if (remaining.element <= 0) {
            MainActivity.automaticCrashReopens += 1
            CrashReportStore(activity).clear()
            activity.recreate()
            return
        }
        countdown.text = activity.getString(R.string.crash_reopen_countdown, remaining.element)
        remaining.element -= 1
        activity.recoveryHandler.postDelayed(this, 1000L)
    }

}
