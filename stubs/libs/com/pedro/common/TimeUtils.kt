// Stand-in for RootEncoder's TimeUtils: the monotonic microsecond clock that sources and encoder stamp frames with.
package com.pedro.common

import android.os.SystemClock

object TimeUtils {
    @JvmStatic
    fun getCurrentTimeMicro(): Long = SystemClock.elapsedRealtimeNanos() / 1000
}
