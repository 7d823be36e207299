package com.elviza.androidstreamer.service

import android.content.Context
import com.elviza.androidstreamer.streaming.StreamerState

/** The streamer's last state, as the streaming service published it, for code that holds only a Context. */
object StreamingStateBridge {
    private const val PREFERENCES = "streamon_streaming_state"
    private const val KEY = "state"

    fun publish(context: Context, state: StreamerState) =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY, state.name).apply()

    /** READY when nothing was published yet. */
    fun lastState(context: Context): StreamerState =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY, null)
            ?.let { name -> StreamerState.entries.firstOrNull { it.name == name } } ?: StreamerState.READY
}
